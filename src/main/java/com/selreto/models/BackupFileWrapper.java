/*
 * Holds a backup file with its date and size, and orders backups by date.
 */
package com.selreto.models;

import java.io.File;
import java.util.Date;

public class BackupFileWrapper implements Comparable<BackupFileWrapper> {
    public File mFile;
    public Date mBackupDate;
    public long mBackupSize;

    public BackupFileWrapper() {

    }

    @Override
    public int compareTo(BackupFileWrapper other) {
        // Both dates must be set; earlier dates sort first.
        return this.mBackupDate.compareTo(other.mBackupDate);
    }
}
