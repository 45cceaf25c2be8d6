/*
 * Copies a backup file chosen through a content URI into the app's cache directory and checks that
 * it belongs to the current user before handing it on. doInBackground reads the document's display
 * name, builds a cache path from it and streams the content there. It then opens the copy as a zip
 * and compares the text after the first "]" in the zip comment with the user address. Errors go to
 * the listener's onError directly from doInBackground, and the task is cancelled. Only a verified
 * file reaches onFinish in onPostExecute.
 */
package com.selreto.network;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.activities.BackupRestoreActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;

import org.linphone.R;

public class ImportBackupTask extends AsyncTask<Uri, Double, File> {
    private BackupRestoreActivity.ImportBackupListener mListener;
    private Context mActivityContext;
    private ContentResolver mContentResolver;
    private File mCacheDirectory;
    private String mUserAddress;

    public ImportBackupTask(BackupRestoreActivity.ImportBackupListener listener, Context activityContext, String userAddress) {
        this.mListener = listener;
        this.mActivityContext = activityContext;
        this.mCacheDirectory = activityContext.getCacheDir();
        this.mContentResolver = activityContext.getContentResolver();
        this.mUserAddress = userAddress;
    }

    @Override
    protected void onPreExecute() {
        mListener.onStart();
    }

    @Override
    protected File doInBackground(Uri... params) {
        // With no URI given nothing happens and the result is null, so onPostExecute reports
        // nothing.
        if (params.length > 0) {
            Uri fileUri = params[0];
            try {
                String[] filename = new String[] {
                        OpenableColumns.DISPLAY_NAME
                };
                Cursor cursor = mContentResolver.query(fileUri, filename, null, null, null);

                if (cursor == null) {
                    cancel(true);
                    return null;
                }

                cursor.moveToFirst();
                // getName() strips any path segments from the display name, and the result is
                // lower-cased, so "Backup.ZIP" is stored as "backup.zip".
                String uriFileName = new File(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))).getName().toLowerCase();
                File fileName = new File(mCacheDirectory, uriFileName);
                File parentDirectory = fileName.getCanonicalFile().getParentFile();
                // Comparing canonical parents rejects names such as ".." that would place the file
                // outside the cache directory. The exception is reported by the catch below as an
                // invalid import.
                if (parentDirectory == null || !parentDirectory.equals(mCacheDirectory.getCanonicalFile())) {
                    cursor.close();
                    throw new IllegalArgumentException("Invalid file name: " + uriFileName);
                }
                InputStream stream = mContentResolver.openInputStream(fileUri);
                if (stream != null) {
                    FileOutputStream outputStream = new FileOutputStream(fileName);
                    byte[] buff = new byte[1024];
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
                    while (true) {
                        int length = bufferedInputStream.read(buff, 0, 1024);
                        if (length == -1) {
                            break;
                        }
                        outputStream.write(buff, 0, length);
                    }

                    outputStream.flush();
                    outputStream.close();
                }

                cursor.close();

                //Verify that the file belongs to this user
                ZipFile fileToExtract = new ZipFile(fileName);
                String comment = fileToExtract.getComment();
                // Takes everything after the first "]". For a comment "[abc]xyz" the address is
                // "xyz", and a comment with no "]" is compared whole. A null comment throws and
                // lands in the catch as an invalid import.
                final String fileAddress = comment.substring(comment.indexOf("]") + 1, comment.length());
                if (!mUserAddress.equals(fileAddress)) {
                    // The wrong file was added
                    mListener.onError(mActivityContext.getString(R.string.backup_restore_invalid_user));
                    // Removes the copied file so that another user's backup is not left in the
                    // cache.
                    if (fileName.exists())
                        fileName.delete();
                    cancel(true);
                    return null;
                }
                return fileName;

            } catch (Exception e) {
                // Any failure, including a missing display-name row or an unreadable zip, is
                // reported as an invalid backup.
                mListener.onError(mActivityContext.getString(R.string.backup_restore_import_invalid));
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(true);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        mListener.progressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(File importedFile) {
        // Cancelled runs have already reported their error, so only a successful, existing file is
        // passed to onFinish.
        if (importedFile != null && importedFile.exists() && !isCancelled()) {
            mListener.onFinish(importedFile);
        }
    }
}
