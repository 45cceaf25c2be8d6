/*
 * Decrypts one encrypted file through the Linphone core into memory and hands the whole plaintext
 * to Glide as a single ByteBuffer. The stream handle opened for the file is closed whether loading
 * succeeds or fails, and any exception is reported to Glide as a failed load.
 */
package com.selreto.helpers

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.google.common.io.ByteStreams
import java.io.File
import java.nio.ByteBuffer
import org.linphone.core.LinphoneCore

class EncryptedImageFetcher(private val mCore: LinphoneCore, private val mKey: String, private val mFile: File) : DataFetcher<ByteBuffer> {
    private val BUFFER_SIZE = 1048576 // 1MB

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
        val dataOutput = ByteStreams.newDataOutput()
        var secureHandle = 0L

        try {
            secureHandle = mCore.initializeDecryptionStream(mFile.path, mKey)
            val buf = ByteArray(BUFFER_SIZE)
            // Starting at BUFFER_SIZE only makes the loop run once. After that, each pass reads up
            // to 1 MB until the core returns 0, so a 2.5 MB file takes three reads with data and a
            // fourth that returns 0.
            var bytesRead = BUFFER_SIZE

            while (bytesRead > 0) {
                bytesRead = mCore.decryptFileToBuffer(secureHandle, buf, BUFFER_SIZE)
                dataOutput.write(buf, 0, bytesRead)
            }

            callback.onDataReady(ByteBuffer.wrap(dataOutput.toByteArray()))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onLoadFailed(e)
        } finally {
            // 0 means the stream did not open, so there is no handle to close.
            if (secureHandle != 0L) {
                mCore.closeSecureHandle(secureHandle)
            }
        }
    }

    override fun cleanup() {
    }

    override fun cancel() {
    }

    override fun getDataClass(): Class<ByteBuffer> {
        return ByteBuffer::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }
}
