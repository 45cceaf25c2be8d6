/*
 * Callbacks for a file encryption or decryption job: start, progress percentage, result, or error.
 */
package com.selreto.helpers;

import android.net.Uri;

import java.io.File;

public interface FileEncryptDecryptListener {
    void onStart();
    void onStartWithMessage(String message);
    void onProgressUpdate(int percentage);
    void onFinishWithFile(File file);
    void onFinishWithUri(Uri uri);
    void onError(String msg);
}
