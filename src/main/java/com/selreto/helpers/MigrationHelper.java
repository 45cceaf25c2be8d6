/*
 * Migrates the Linphone message history database and keeps a few related account and preference
 * tasks together. To migrate, it copies linphone-history.db into a timestamped folder under the
 * cache dir and re-encrypts the copy through the LinphoneCore with the stored password and secure
 * storage key. It then moves the copy back over the original and deletes setup files. Static
 * helpers store and read a certificate-refresh string in the "ntqPrefs" preferences and start
 * remote provisioning for the default account.
 */
package com.selreto.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.network.RemoteProvisioningTask;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

public class MigrationHelper {
    private static String TAG = "MigrationHelper";

    private static final String USER_INTERACTION_REQUIRED_PREF_KEY = "user_interaction_required";

    public MigrationHelper() {

    }

    /**
     * Passes the core's migration code through unchanged; when the manager is destroyed or no core
     * exists it returns -21 instead.
     */
    public int requiresMigration() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            return lc.messageDBRequiresMigration();
        } else {
            Timber.tag(TAG).d("Failed to get LC while checking if requiresMigration");
            return -21;
        }
    }

    /**
     * Returns true only when the copy, the re-encryption (result code 0) and the move all succeed,
     * and it deletes the incompatible files only after a successful move. Any failure leaves the
     * original history file in place. Once the work dir is assigned, the finally block removes it
     * on every exit, including the early returns.
     */
    public boolean doMigration(Context context) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            Timber.tag(TAG).d("Failed to get LC while checking if attempting to migrate");
            return false;
        }

        PasswordStore passwordStore;
        boolean moved;
        File workDir = null;

        try {
            PasswordStore s = PasswordStore.getInstance(context);
            passwordStore = s;

            String password = passwordStore.getPassword();
            String dbKey = passwordStore.getSecureStorageKey();

            // Copy historyFile from files dir to a temporary location for manipulation
            File workDirDestDir = new File(context.getCacheDir() + "/cache_storage/");
            // Millisecond timestamps give each attempt its own folder, for example "migration_"
            // followed by the current epoch milliseconds.
            long ts = Calendar.getInstance().getTimeInMillis();
            workDir = new File(workDirDestDir.getPath() + "/migration_" + ts);

            // mkdirs also returns false when the folder already exists, so a name clash aborts the
            // migration as well.
            if (!workDir.mkdirs()) {
                Timber.tag(TAG).d("Failed to create work dir while attempting migration");
                return false;
            }
            
            String historyFile = context.getFilesDir().getPath() + "/linphone-history.db";
            File workHistoryFile;

            Timber.tag(TAG).d("Re-encrypting DBs");

            // Re-encrypt linphone-history.db
            File currHistoryFile = new File(historyFile);
            workHistoryFile = new File(workDir.getPath() + "/linphone-history.db");

            try {
                // Work on a copy so that a failed re-encryption never touches the live database.
                Files.copy(currHistoryFile, workHistoryFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // The core rewrites the file at the given path, which is the copy; a nonzero code
            // stops here and the finally block discards the work dir.
            int rc = lc.reEncryptMessageDB(password, dbKey, workHistoryFile.getPath());
            if (rc != 0) return false;

            // safe move migrated DB over current one and delete incompatible settings files
            moved = BackupUtils.safeMove(workDir.getPath(), context.getFilesDir().getPath(), "linphone-history.db");
            if (moved) {
                deleteIncompatibleFiles(context);
                return true;
            }
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
        } finally {
            // clean up
            if (workDir != null) Utils.deleteRecursive(workDir);
        }

        // Reached when the move fails or the password store throws.
        return false;
    }

    /**
     * Removes the history database if present; the result of delete() is not checked.
     */
    public void deleteMessages(Context context) {
        String historyFilePath = context.getFilesDir().getPath() + "/linphone-history.db";
        File historyFile = new File(historyFilePath);

        // nuke messageDB if it exists
        if(historyFile.exists()) {
            historyFile.delete();
        }
    }

    /**
     * Each entry is joined to the files dir with "/", so "/phonebook/" produces a doubled
     * separator, which java.io.File normalises. Directories are removed recursively.
     */
    public void deleteIncompatibleFiles(Context context) {
        String filesDir = context.getFilesDir().getPath();
        String[] pathList = {"/phonebook/", "association.db", "setup.xml", "update.xml"};

        // nuke setup files and directories
        for(String s : pathList) {
            File itemToDelete = new File(filesDir + "/" + s);
            if (itemToDelete.exists()) {
                Utils.deleteRecursive(itemToDelete);
            }
        }
    }

    /**
     * apply() writes the preference asynchronously, so a read right after this call still sees the
     * new value through the same SharedPreferences instance.
     */
    public static void setUserRefreshCertificatesRequired(Context context, String difference) {
        SharedPreferences ntqPreferences = context.getSharedPreferences("ntqPrefs", 0);
        SharedPreferences.Editor ntqPrefsEditor = ntqPreferences.edit();
        ntqPrefsEditor.putString(USER_INTERACTION_REQUIRED_PREF_KEY, difference);
        ntqPrefsEditor.apply();
    }

    /**
     * Returns null when the key has never been set; otherwise it returns the stored string, which
     * can itself be null.
     */
    public static String isUserRefreshCertificatesRequired(Context context) {
        SharedPreferences ntqPrefs = context.getSharedPreferences("ntqPrefs", 0);

        if (!ntqPrefs.contains(USER_INTERACTION_REQUIRED_PREF_KEY)) return null;

        return ntqPrefs.getString(USER_INTERACTION_REQUIRED_PREF_KEY, null);
    }

    /**
     * Uses the default account's username and domain together with the stored password. If the
     * password store throws, the exception goes to Crashlytics and the password counts as missing.
     * Any missing value is reported through the listener and no task starts.
     */
    public static void reprovisionUser(Context context, RemoteProvisioningTask.ProvisioningListener listener) {
        LinphonePreferences prefs = LinphonePreferences.instance();
        int accIndex = prefs.getDefaultAccountIndex();

        String username = prefs.getAccountUsername(accIndex);
        String domain = prefs.getAccountDomain(accIndex);
        String password = null;
        try {
            PasswordStore pwStore = PasswordStore.getInstance(context);
            password = pwStore.getPassword();
        } catch (PasswordStore.PasswordStoreException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (username == null || domain == null || password == null) {
            listener.onProvisioningError("Failed to get authentication details");
            return;
        }

        RemoteProvisioningTask remoteProvisioningTask =
                new RemoteProvisioningTask(context, username, password, domain, listener);
        remoteProvisioningTask.execute();
    }
}
