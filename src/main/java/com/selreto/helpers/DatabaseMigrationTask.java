/*
 * Migrates the xmpp-history database on a background thread and reports start and result to a
 * DatabaseMigrationListener. XMPPDBHelper writes the migrated database into a fresh temporary
 * directory under the cache. The file is then moved into the files directory, replacing any
 * existing copy, and the temporary directory is deleted.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

public class DatabaseMigrationTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private DatabaseMigrationListener mMigrationListener;

    public DatabaseMigrationTask(Context context, DatabaseMigrationListener migrationListener) {
        mContext = context;
        mMigrationListener = migrationListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mMigrationListener.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        XMPPDBHelper xmppdbHelper = new XMPPDBHelper(mContext);
        // A failed mkdirs() for this cache folder skips migration and reports false.
        File tmpDir = new File(mContext.getCacheDir()+ "/cache_storage/");

        if (tmpDir.exists() || tmpDir.mkdirs()) {
            // The millisecond timestamp gives each run its own temporary folder, and an existing
            // folder of that name makes mkdirs() fail and the task return false.
            long timestamp = Calendar.getInstance().getTimeInMillis();
            String backupTempPath = tmpDir + "/backup_tmp_" + timestamp;

            File backupDirectory = new File(backupTempPath);

            if (!backupDirectory.mkdirs()) {
                return false;
            }

            // Migrate xmpp-history database
            if (xmppdbHelper.xmppDatabaseMigration(backupTempPath)) {
                // Move migrated database file to expected path under `files` directory
                File filesDirectory = mContext.getFilesDir();
                try {
                    // Java's NIO Files exists only from API 26, so older devices use Guava's move.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Files.move(Paths.get(backupTempPath + "/xmpp-history.db"), Paths.get(filesDirectory + "/xmpp-history.db"), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        com.google.common.io.Files.move(new File(backupTempPath + "/xmpp-history.db"), new File(filesDirectory + "/xmpp-history.db"));
                    }

                    // The finally block still deletes the temporary folder after this return.
                    return true;
                } catch (IOException e) {
                    // A failed move falls through to return false.
                    e.printStackTrace();
                } finally {
                    Utils.deleteRecursive(new File(backupTempPath));
                }
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mMigrationListener.onFinish(result);
    }
}
