/*
 * Wraps a file as an OkHttp request body that streams it in fixed segments. After each segment it
 * calls the abstract onProgressUpdate with the running byte total, which lets callers turn an
 * upload into progress reports. The file length is read once at construction and reported as the
 * content length.
 */
package com.selreto.network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public abstract class SelretoRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;
    private MediaType mMediaType;
    private File mFileToUpload;
    private final long mContentLength;

    public SelretoRequestBody(MediaType mediaType, File file) throws NullFileException {
        this.mMediaType = mediaType;
        this.mFileToUpload = file;
        // A missing file fails at construction with NullFileException, which callers must handle
        // because it is a checked exception.
        if (this.mFileToUpload == null || !this.mFileToUpload.exists())
            throw new NullFileException("SelretoRequestBody -> File cannot be null");
        this.mContentLength = mFileToUpload.length();
    }

    public abstract void onProgressUpdate(long writtenBytes, long expectedFileSize);

    @Override
    public long contentLength() {
        return mContentLength;
    }

    @Override public MediaType contentType() {
        return mMediaType;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mFileToUpload);
            long totalBytesRead = 0;

            // Each pass moves up to 2048 bytes into the sink's buffer and flushes it before
            // reporting; for a 5000-byte file the callback sees 2048, 4096 and then 5000.
            for (long readCount; (readCount = source.read(sink.buffer(), SEGMENT_SIZE)) != -1;) {
                totalBytesRead += readCount;
                sink.flush();
                onProgressUpdate(totalBytesRead, mContentLength);
            }
        } finally {
            // Closes the file source even when the write fails.
            Util.closeQuietly(source);
        }
    }

    public class NullFileException extends Exception {
        public NullFileException(String errorMessage) {
            super(errorMessage);
        }
    }
}
