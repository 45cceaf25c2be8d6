/*
 * Declares a Glide model loader that takes a File as its model and yields File data; Glide calls
 * handles to test a model and buildLoadData to get data for a target width and height.
 */
package com.selreto.models

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoader.LoadData
import java.io.File

class ThumbnailModelLoader : ModelLoader<File, File> {

    override fun buildLoadData(model: File, width: Int, height: Int, options: Options): LoadData<File> {
        TODO("not implemented")
    }

    override fun handles(model: File): Boolean {
        TODO("not implemented")
    }

}
