/*
 * Creates an encrypted-with-password backup of the app's files directory on a background thread.
 * It first checks that free space exceeds the total size of the files being backed up. It then
 * delegates to BackupUtils.createBackup(), keeping either the resulting file or a user-facing
 * failure reason. Both are handed to the listener on the main thread.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.linphone.R;

public class CreateBackupTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final BackupRestoreListener mBackupRestoreListener;
    private final String mPassword;
    private final File mFilesDirectory;
    private final File mBackupDirectory;
    private final File mCacheDirectory;
    /**
     * Stays null on success; set to a localized message on each failure path.
     */
    private String mReason;
    private File mBackupFile;

    public CreateBackupTask(Context context, BackupRestoreListener backupRestoreListener, String password, File filesDirectory, File backupDirectory, File cacheDirectory) {
        mContext = context;
        mBackupRestoreListener = backupRestoreListener;
        mPassword = password;
        mFilesDirectory = filesDirectory;
        mBackupDirectory = backupDirectory;
        mCacheDirectory = cacheDirectory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mBackupRestoreListener.onStartBackupRestore(true);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Check for storage space before creating backup
            long sourceDirFileSize = getContentSize(mFilesDirectory);
            long freeSpace = mFilesDirectory.getFreeSpace();

            // Free space must be strictly greater than the content size: 500 MB of files with
            // exactly 500 MB free is refused.
            if (freeSpace <= sourceDirFileSize) {
                mReason = mContext.getString(R.string.backup_restore_storage_error_message);
                return false;
            }

            File backupFile = BackupUtils.createBackup(mFilesDirectory.getPath(), mBackupDirectory.getPath(), mCacheDirectory.getPath(), mPassword, mContext, mBackupRestoreListener);
            // A null result from createBackup() is treated as failure with the generic creation
            // error.
            if (backupFile == null) {
                mReason = mContext.getString(R.string.backup_restore_error_creating);
                return false;
            }

            mBackupFile = backupFile;
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            // Report error
            FirebaseCrashlytics.getInstance().recordException(e);
            mReason = mContext.getString(R.string.backup_restore_error_creating);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // mBackupFile is null unless the backup succeeded; the final argument is always 0 here.
        mBackupRestoreListener.onFinishBackupRestore(true, result, mReason, mBackupFile, 0);
    }

    /**
     * Regular files give their length and directories give the recursive sum of their children. An
     * unreadable directory, for which listFiles() returns null, counts as 0.
     */
    private static long getContentSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getContentSize(child);
            }
        }
        return size;
    }
}
