/*
 * Decides which files Glide sends to EncryptedImageFetcher and builds that fetcher. handles
 * accepts a file only when a key is set, the file is non-empty and the core can open it and read
 * its file info; every other file is left to Glide's other loaders.
 */
package com.selreto.helpers

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.io.File
import java.nio.ByteBuffer
import org.linphone.LinphoneManager

class EncryptedImageModelLoader(private val mKey: String = "") : ModelLoader<File, ByteBuffer> {
    /**
     * Read once when the loader is built; if no core existed at that moment, this loader handles
     * and loads nothing.
     */
    private val mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull()

    override fun buildLoadData(model: File, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer>? {
        val sig = ObjectKey(model)
        val core = mLinphoneCore ?: return null
        val fetcher = EncryptedImageFetcher(core, mKey, model)
        return ModelLoader.LoadData(sig, fetcher)
    }

    override fun handles(model: File): Boolean {
        if (mKey.isBlank() || model.length() <= 0) {
            return false
        }

        val core = mLinphoneCore ?: return false
        // The handle is closed right after the info check, so no stream stays open between handles
        // and the later loadData.
        val secureHandle = core.initializeTranslationStream(model.path, mKey)
        if (secureHandle != 0L) {
            val fileInfo = core.getTranslatedFileInfo(secureHandle)
            core.closeSecureHandle(secureHandle)
            return fileInfo != null
        }

        return false
    }
}
