/*
 * Reads the metadata of an encrypted file on its own thread. It opens a translation handle on the
 * file with the key, asks the Linphone core for the SecureFileInfo, closes the handle and calls
 * onComplete on this same thread.
 */
package com.selreto.network;

import com.selreto.SecureFileInfo;

import java.io.File;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

public abstract class FetchFileInfo extends Thread {
    private File mFile;
    private String mKey;

    public FetchFileInfo(File file, String key) {
        mFile = file;
        mKey = key;
    }

    public abstract void onComplete(SecureFileInfo fileInfo);

    @Override
    public void run() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        SecureFileInfo fileInfo = null;
        // With no live core or an empty key, onComplete gets null; exceptions are printed and
        // onComplete still runs.
        if (linphoneCore != null && !mKey.isEmpty()) {
            try {
                long handle = linphoneCore.initializeTranslationStream(mFile.getPath(), mKey);
                try {
                    fileInfo = linphoneCore.getTranslatedFileInfo(handle);
                } finally {
                    // Reached whether or not getTranslatedFileInfo throws, so the handle is
                    // always closed.
                    linphoneCore.closeSecureHandle(handle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onComplete(fileInfo);
    }
}
