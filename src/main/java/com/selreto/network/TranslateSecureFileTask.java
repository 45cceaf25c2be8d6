/*
 * Decrypts an encrypted file into a destination file through the Linphone core's
 * translation-stream calls, off the main thread, and reports the outcome to a
 * TranslateSecureFileListener. onPreExecute checks the key and the core, then calls onStart.
 * doInBackground opens a stream handle, copies translated chunks to the output, reads the file
 * info and closes the handle. On success, onFinish receives the info and the output file. Each
 * failure it detects calls cancel, so onCancelled reports a fixed error string through onError.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileInfo;
import com.selreto.helpers.TranslateSecureFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

public class TranslateSecureFileTask extends AsyncTask<File, Integer, AbstractMap.SimpleEntry<SecureFileInfo, File>> {

    private static final String FILE_TRANSLATION_ERROR = "Error translating file.";
    private LinphoneCore mLinphoneCore;
    private String mKey;
    private File mEncryptedFile;
    private TranslateSecureFileListener mListener;
    private WeakReference<Context> mContext;

    public TranslateSecureFileTask(String key, File encryptedFile, TranslateSecureFileListener listener, Context context) {
        this.mKey = key;
        this.mListener = listener;
        this.mEncryptedFile = encryptedFile;
        this.mContext = new WeakReference<>(context);
        // This can be null when the manager has been destroyed, and onPreExecute cancels the task
        // in that case.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    @Override
    protected AbstractMap.SimpleEntry<SecureFileInfo, File> doInBackground(File... fileDestination) {
        if (mEncryptedFile != null && mEncryptedFile.exists()) {

            // execute must be given at least one File, and only the first is used as the output.
            File outputFile = fileDestination[0];
            FileOutputStream fos = null;

            if (outputFile != null) {
                try {

                    // The handle ties the later translate, info and close calls to this one
                    // stream.
                    long mHandle = mLinphoneCore.initializeTranslationStream(mEncryptedFile.getPath(), mKey);

                    try {
                        fos = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[1024];
                        int rawLength;
                        // Each call fills up to 1024 bytes and returns how many it wrote, and a
                        // result of zero or less ends the copy.
                        while ((rawLength = mLinphoneCore.translateFileToBuffer(mHandle, buffer, buffer.length)) > 0) {
                            fos.write(buffer, 0, rawLength);
                        }
                        SecureFileInfo info = mLinphoneCore.getTranslatedFileInfo(mHandle);
                        // Returning from here still runs both finally blocks: the handle is closed
                        // first, then the outer block flushes and closes the output stream.
                        return new AbstractMap.SimpleEntry<>(info, outputFile);
                    } finally {
                        // The handle is closed whether the translation succeeds or throws.
                        mLinphoneCore.closeSecureHandle(mHandle);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                    // null returned below never reaches onFinish.
                    cancel(true);
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return null;
            } else {
                cancel(true);
                return null;
            }
        } else {
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // An invalid key or missing core cancels the task, so doInBackground does not run and
        // onCancelled reports the error.
        if (mKey == null || mKey.isEmpty() || mLinphoneCore == null) {
            cancel(true);
        } else {
            mListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(AbstractMap.SimpleEntry<SecureFileInfo, File> simpleEntry) {
        super.onPostExecute(simpleEntry);
        // simpleEntry pairs the file info reported by the core with the output file that was
        // written.
        mListener.onFinish(simpleEntry);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mListener.onError(FILE_TRANSLATION_ERROR);
    }

}
