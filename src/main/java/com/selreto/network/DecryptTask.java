/*
 * Decrypts a file into a destination file on a background thread through the Linphone core, then
 * hands the caller a URI for the decrypted output. The listener receives a start message on the UI
 * thread, then either a URI on success or a fixed error message. Every failure in the background
 * step calls cancel, which routes to onCancelled and the error callback instead of onPostExecute.
 */
package com.selreto.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.FileEncryptDecryptListener;

import java.io.File;
import java.lang.ref.WeakReference;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

/**
 * Class to forward the encrypted file to the Linphone core for decryption to a path.
 */
public class DecryptTask extends AsyncTask<Object,Integer,File> {

    private LinphoneCore mLinphoneCore;

    private String mKey;

    private final int mBufferSize = 1048576;

    private FileEncryptDecryptListener mListener;

    /**
     * Held weakly so the task does not keep the context reachable; the callbacks read it through
     * get().
     */
    private WeakReference<Context> mContext;

    private File mSourcePath;

    private File mDestinationPath;

    private String DECRYPTION_ERROR = "File decryption failed.";

    /**
     * Class constructor.
     * @param sourcePath   - path to the encrypted file.
     * @param destinationPath - path where the decrypted file should be written to.
     * @param key          - decryption key (to send to linphone).
     * @param listener     - listener to call on different events.
     * @param context      - android context
     */
    public DecryptTask(File sourcePath, File destinationPath, String key, FileEncryptDecryptListener listener, Context context){

        mKey = key;
        mContext = new WeakReference<>(context);
        mListener = listener;
        mSourcePath = sourcePath;
        mDestinationPath = destinationPath;
        // Captured once at construction; if it is null, the background step cancels without
        // touching either file.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    //Begin Async task lifecycle callbacks
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

       //Check if we have a valid key else report an error.
       if(mKey != null && !mKey.isEmpty()) {
           // A missing key cancels the task before the background step runs; the error is then
           // reported once through onCancelled.
           String message = mContext.get().getString(R.string.please_wait_decryption);
           mListener.onStartWithMessage(message);
       }else{
          cancel(true);
       }
    }

    @Override
    protected File doInBackground(Object... objects) {

        if (mLinphoneCore != null) {

            if (!mSourcePath.exists()) {
                cancel(true);
                return null;
            }

            try {

                //if destinationPath exists delete the file
                if(mDestinationPath.exists()){
                    // Removing old output first means the existence check in onPostExecute can
                    // only pass for a file the core has just written.
                    mDestinationPath.delete();
                }


                mLinphoneCore.decryptFileToPath(mSourcePath.getPath(), mDestinationPath.getPath(), mKey);

                return mDestinationPath;

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
                return null;
            }

        } else{
            cancel(true);
            return null;
        }
     }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mListener.onError(DECRYPTION_ERROR);
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        if(result != null && result.exists()){
            Uri byteArrayUri;
                // Files under external storage get a plain file URI built from the path; all
                // others go through the FileProvider so they are exposed as content URIs.
                if (result.getPath().contains(Environment.getExternalStorageDirectory().getPath())) {
                    byteArrayUri = new Uri.Builder().path(result.getPath()).authority("media").scheme("file").build();
                } else {
                    byteArrayUri = FileProvider.getUriForFile(mContext.get(), "com.selreto.H10P.FileProvider", result);
                }
            mListener.onFinishWithUri(byteArrayUri);
        }else {
            cancel(true);
            mListener.onError(DECRYPTION_ERROR);
        }
    }

}
