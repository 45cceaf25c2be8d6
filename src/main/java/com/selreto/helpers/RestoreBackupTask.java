/*
 * Restores a password-protected zip backup off the main thread and reports its start and finish to
 * a BackupRestoreListener. The background step opens the archive with the password, reads its
 * metadata, and checks free space against the total uncompressed size. It then hands the restore
 * to BackupUtils. A failure is reported either as a text reason or as a numeric code from
 * restoreBackup, and onPostExecute passes both to the listener.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.models.BackupFileWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.linphone.R;

public class RestoreBackupTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final BackupRestoreListener mBackupRestoreListener;
    private final BackupFileWrapper mArchive;
    private final String mPassword;
    private final File mFilesDirectory;
    private final File mCacheDirectory;
    /**
     * The failure text for the listener, which stays null on success and when a restore code is
     * reported instead.
     */
    private String mReason;
    /**
     * Non-zero only when BackupUtils.restoreBackup returned a failing code, which is passed on
     * unchanged; it stays 0 otherwise.
     */
    private int mErrorStringId;

    public RestoreBackupTask(
            Context context,
            BackupRestoreListener backupRestoreListener,
            BackupFileWrapper archive,
            String password,
            File filesDirectory,
            File cacheDirectory
    ) {
        mContext = context;
        mBackupRestoreListener = backupRestoreListener;
        mArchive = archive;
        mPassword = password;
        mFilesDirectory = filesDirectory;
        mCacheDirectory = cacheDirectory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs on the main thread before doInBackground, so the listener hears of the start
        // first.
        mBackupRestoreListener.onStartBackupRestore(false);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            File archiveFile = mArchive.mFile;
            // Free space on the target directory is read before the archive is examined.
            long availableSize = mFilesDirectory.getFreeSpace();

            ZipFile zipFile = new ZipFile(archiveFile);
            // The password is set on the zip object, and the same string also goes to BackupUtils
            // for the metadata and the restore.
            zipFile.setPassword(mPassword.toCharArray());

            BackupUtils.BackupMetadata metadata = BackupUtils
                    .fetchArchiveMetaInfo(archiveFile, mPassword, mCacheDirectory.getPath());

            // Ensure that the metadata object contains the required info
            if (metadata == null) {
                mReason = mContext.getString(R.string.backup_restore_invalid_backup_file);
                return false;
            }

            // Check if there is enough space to restore the backup
            if (availableSize <= getUncompressedSize(zipFile)) {
                // Insufficient storage space
                mReason = mContext.getString(R.string.backup_restore_insufficient_space);
                return false;
            }

            // May now restore the backup
            int code = BackupUtils.restoreBackup(
                    archiveFile,
                    metadata,
                    mFilesDirectory.getPath(),
                    mCacheDirectory.getPath(),
                    mPassword,
                    mContext,
                    mBackupRestoreListener
            );

            // Any non-zero code is a failure. The code is stored and the reason cleared, so the
            // listener gets the code instead of text.
            if (code != 0) {
                mReason = null;
                mErrorStringId = code;
                return false;
            }

            return true;

        } catch (ZipException e) {
            // Zip errors whose message contains "Password" become the wrong-password string, and
            // other zip errors pass on their own localized message.
            if (e.getMessage() != null && e.getMessage().contains("Password")) {
                mReason = mContext.getString(R.string.backup_restore_password_error);
            } else {
                mReason = e.getLocalizedMessage();
            }
            return false;
        } catch (Exception e) {
            // Any other exception is logged, recorded to Crashlytics and reported by its localized
            // message, which may be null.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            mReason = e.getLocalizedMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // This runs on the main thread with the background result, and reads the reason and the
        // code that doInBackground set.
        mBackupRestoreListener.onFinishBackupRestore(false, success, mReason, null, mErrorStringId);
    }

    /**
     * Sums the declared uncompressed size of every entry header, so an empty archive gives 0.
     */
    private long getUncompressedSize(ZipFile zipFile) throws ZipException {
        long size = 0;
        List<FileHeader> fileHeaders = new ArrayList<>(zipFile.getFileHeaders());
        for (FileHeader fileHeader : fileHeaders) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                size += fileHeader.getUncompressedSize();
            } else {
                //noinspection deprecation
                size += fileHeader.getUncompressedSize();
            }
        }
        return size;
    }
}
