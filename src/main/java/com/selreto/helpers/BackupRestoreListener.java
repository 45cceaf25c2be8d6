/*
 * Callbacks through which a backup or restore process reports its start, each step's progress
 * against the total, and its outcome.
 */
package com.selreto.helpers;

import java.io.File;

public interface BackupRestoreListener {
    void onProgressUpdate(String indeterminateText, int backupRestoreStep, int overallSteps);

    void onStartBackupRestore(boolean isBackup);

    void onFinishBackupRestore(boolean success, boolean isRestore, String message, File backupLocation, int buildVersion);
}
