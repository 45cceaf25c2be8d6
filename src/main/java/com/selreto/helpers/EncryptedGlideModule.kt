/*
 * Adds decryption to Glide's image loading. When a File is requested as a ByteBuffer, the loader
 * built by EncryptedModelFactory is tried before Glide's own loaders, using the secure storage key
 * read once at registration.
 */
package com.selreto.helpers

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.module.GlideModule
import com.selreto.PasswordStore
import java.io.File
import java.nio.ByteBuffer

class EncryptedGlideModule : AppGlideModule(), GlideModule {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val key = PasswordStore.getInstance(context).secureStorageKey
        registry.prepend(File::class.java, ByteBuffer::class.java, EncryptedModelFactory(key))
    }

    /**
     * Each build call returns a new loader with the same key, and the factory holds no other
     * state, so teardown has nothing to release.
     */
    class EncryptedModelFactory(val key: String = "") : ModelLoaderFactory<File, ByteBuffer> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<File, ByteBuffer> {
            return EncryptedImageModelLoader(key)
        }

        override fun teardown() {
        }
    }

}
