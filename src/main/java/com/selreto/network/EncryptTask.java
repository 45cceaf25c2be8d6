/*
 * Encrypts one file, given by content URI, into a secure container in a destination directory, off
 * the main thread. doInBackground builds the output name from the display name. It can shrink an
 * image and re-encode it as JPEG in memory, then streams the bytes through a Linphone core
 * encryption handle. The listener gets onStartWithMessage, then onFinishWithFile or onError; a
 * cancelled task goes to onCancelled, which reports the error. The two setters only take effect if
 * called before execute, since doInBackground reads their fields.
 */
package com.selreto.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.FileEncryptDecryptListener;
import com.selreto.helpers.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

public class EncryptTask extends AsyncTask<Uri, Integer, File> {
    /**
     * JPEG quality for Bitmap.compress; at the default of 100 images skip recompression and are
     * streamed as read.
     */
    private int mCompressionFactorPercentage = 100;
    private String mKey, mUsername;
    private File mDestinationDirectory;
    private WeakReference<Context> mContext;
    private ContentResolver mContentResolver;
    private LinphoneCore mLinphoneCore;
    private FileEncryptDecryptListener mListener;
    private String ENCRYPTION_ERROR = "Encryption Failed.";
    /**
     * SAMPLE_SIZE becomes BitmapFactory inSampleSize; RESTRICTIONS is passed unchanged to
     * initializeEncryptionStream.
     */
    private int SAMPLE_SIZE = 1, RESTRICTIONS = 0;

    public EncryptTask(Context context, String username, String key, FileEncryptDecryptListener listener, File destinationDir) {
        mUsername = username;
        mKey = key;
        mListener = listener;
        mContext = new WeakReference<>(context);
        mDestinationDirectory = destinationDir;
        mContentResolver = context.getContentResolver();

        // Captured once; if the manager is already destroyed this is null and doInBackground
        // cancels before opening the file.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /**
     * Sets the compression factor that would be applied if the file selected is an image
     * accepted values: 25, 50, 75, 100
     * @param value percentage when compressing an image
     */
    public void setImageCompressionSettings(int value) {
        // The switch reads the raw value, not the clamped one: 50 gives quality 50 and
        // inSampleSize 2 (half width and height), while 0 gives quality 25 but the default sample
        // size 0.
        mCompressionFactorPercentage = value > 0 ? value : 25;
        switch (value) {
            case 25:
                SAMPLE_SIZE = 4;
                break;
            case 50:
                SAMPLE_SIZE = 2;
                break;
            case 75:
                SAMPLE_SIZE = 1;
                break;
            case 100:
                SAMPLE_SIZE = 0;
                break;
            default:
                SAMPLE_SIZE = 0;
                break;
        }
    }

    public void setFileRestrictions(int restrictions) {
        RESTRICTIONS = restrictions;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A missing key cancels before any work, so the listener hears onError through onCancelled
        // instead of the start message.
        if (mKey ==  null || mKey.isEmpty()){
            cancel(true);
        }else{
            String message = mContext.get().getString(R.string.please_wait_encryption);
            mListener.onStartWithMessage(message);
        }
    }

    @Override
    protected File doInBackground(Uri... params) {
        // Only params[0] is used; with no URI, resolver or live core the task cancels and returns
        // null.
        if (params.length > 0 && mContentResolver != null && mLinphoneCore != null) {
            Cursor returnCursor = null;
            try {
                Uri fileUri = params[0];
                returnCursor = mContentResolver.query(fileUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (returnCursor != null) {
                    returnCursor.moveToFirst();
                    int displayNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // Only the first row is read, and the name is lowercased, so the output name
                    // is lowercase too.
                    String filename = returnCursor.getString(displayNameIndex).toLowerCase();
                    String mimeType = this.mContentResolver.getType(fileUri);
                    File file;
                    String extension = Files.getFileExtension(filename);
                    if (extension.isEmpty()) { // display name has no extension, derive it from the MIME type
                        String extensionToUse = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        filename = filename + "." + extensionToUse;
                    }
                    // The output file comes from Utils.getUniqueFilename; its path and name are
                    // later given to the encryptor.
                    file = Utils.getUniqueFilename(filename, mDestinationDirectory);

                    InputStream inputStream = mContentResolver.openInputStream(fileUri);
                    // Only images with a quality below 100 are recompressed; everything else is
                    // encrypted byte for byte.
                    if (mimeType != null && mimeType.contains("image") && mCompressionFactorPercentage != 100) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = SAMPLE_SIZE;
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, mCompressionFactorPercentage, byteArrayOutputStream);

                        ByteArrayInputStream bs = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                        // From here the loop reads the compressed bytes instead of the original
                        // content.
                        inputStream = bs;
                        try {
                            byteArrayOutputStream.flush();
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    if (inputStream != null) {
                        // A read may fill less than 1024 bytes, and bytesRead limits each write to
                        // the valid part: a 2500-byte file goes in as 1024, 1024 and 452.
                        byte[] buffer = new byte[1024];
                        try {
                            // Every later write and the close use this handle, which ties the
                            // path, key, name, username and restrictions together.
                            long handle = mLinphoneCore.initializeEncryptionStream(file.getPath(), mKey, file.getName(), mUsername, RESTRICTIONS);
                            boolean written = false;
                            try {
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    mLinphoneCore.encryptAndWriteBuffer(handle, buffer, bytesRead);
                                }
                                written = true;
                            } finally {
                                // Closing the handle completes the container, so after a failed
                                // read the truncated file is removed rather than left in storage.
                                mLinphoneCore.closeSecureHandle(handle);
                                if (!written) {
                                    file.delete();
                                }
                            }
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        // openInputStream gave no stream, so nothing was written and the task
                        // cancels.
                        cancel(true);
                        return null;
                    }

                    return file;
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                // Any failure, including one from the encryption calls, is recorded and cancels
                // the task; the finally still closes the cursor.
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        } else {
            cancel(true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // A null file, or one missing from disk, is reported with the generic error text.
        if (file != null && file.exists()) {
            mListener.onFinishWithFile(file);
        } else {
            mListener.onError(ENCRYPTION_ERROR);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mListener.onError(ENCRYPTION_ERROR);
    }

}
