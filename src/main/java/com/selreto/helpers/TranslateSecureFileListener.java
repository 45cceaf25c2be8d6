/*
 * Callbacks that report a secure-file job's start, its percent progress, and then either a
 * file-info and File pair or an error.
 */
package com.selreto.helpers;

import com.selreto.SecureFileInfo;

import java.io.File;
import java.util.AbstractMap;

public interface TranslateSecureFileListener {
    void onStart();
    void onProgressUpdate(int percentFinished);
    void onFinish(AbstractMap.SimpleEntry<SecureFileInfo, File> result);
    void onError(String errorMessage);
}
