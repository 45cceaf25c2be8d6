/*
 * Makes and restores password-protected zip backups of the app's chat data: secure_storage,
 * chatrooms media, the message and XMPP databases, and an unencrypted log database. createBackup
 * gathers these into a temporary folder, re-encrypting them from the device's secure-storage key
 * to a key derived from the password and user@domain, then zips the folder with AES-256 under the
 * same password. On restore, fetchArchiveMetaInfo is called first to get the BackupMetadata that
 * restoreBackup needs to pick the key scheme. restoreBackup then extracts the archive, re-encrypts
 * everything back under the device key in a work folder, and moves the results into the target
 * directory.
 */
package com.selreto.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.zeroturnaround.zip.commons.FileUtils;

import timber.log.Timber;

public class BackupUtils {
    private static final String TAG = "BackupUtils";
    /**
     * Removing the dots from "3.9.5" gives "395", so this value is "com.selreto.H10_BACKUP.395".
     */
    private static final String H10_BACKUP_META = "com.selreto.H10_BACKUP." + "3.9.5".replace(".", "");
    /**
     * Name of the metadata entry in schema-1 archives. createBackup writes it, and
     * fetchArchiveMetaInfo and verifyBackupArchive look it up.
     */
    private static final String H10_BACKUP_IDENTIFIER = "METADATA";

    /**
     * Metadata entry name used by schema-0 archives. It is checked before the schema-1 name when
     * reading metadata.
     */
    private static final String H10_BACKUP_IDENTIFIER_V0 = "h10_backup";
    /**
     * Entry in schema-0 archives holding the encrypted secure-storage key, which restoreBackup
     * reads and decrypts with the passphrase.
     */
    private static final String SECURE_STORE_KEY_FILE_v0 = "secure_store";

    /**
     * Written as BACKUP_SCHEMA in the metadata JSON of every new backup.
     */
    private static final int H10_BACKUP_SCHEMA = 1;

    /**
     * Result of reencryptDatabases. NONE is the only success value, and callers treat any other
     * value as a failure without telling them apart.
     */
    private enum BACKUP_ERROR {
        FILE_IO, NULL_OR_EMPTY_DATA, ENCRYPTION_DECRYPTION, NONE
    }


    /**
     * Only looks at entry names, not at content, so it returns true for any readable zip holding
     * either metadata entry. Any exception, such as a missing or corrupt file, is sent to
     * Crashlytics and gives false.
     */
    public static boolean verifyBackupArchive(File file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            return (zipFile.getFileHeader(H10_BACKUP_IDENTIFIER) != null || zipFile.getFileHeader(H10_BACKUP_IDENTIFIER_V0) != null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the value after the first "passwd=" at the start of any line, for example "abc" from
     * the line "passwd=abc". Returns null when no line matches or the file cannot be read.
     */
    private static String getPasswordFromConfigFile(String script_path) {
        final Pattern pattern = Pattern.compile("^passwd=(.*)");
        String password = null;
        File file = new File(script_path);
        Matcher m;
        try {
            List<String> lines = Files.readLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                m = pattern.matcher(line);
                if (m.find()) {
                    password = m.group(1);
                    return password;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 on success, otherwise the string resource id of an error message to show. A
     * ZipException from extraction propagates to the caller, and the finally block still deletes
     * the temporary folder.
     */
    public static int restoreBackup(File archive, BackupMetadata backupMetadata, String targetDir, String tmpWorkDir, String passphrase, Context ctx, BackupRestoreListener listener) throws ZipException {
        LinphoneCore lcTmp = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        PasswordStore passwordStore = null;

        String username = Utils.getUsername();
        String domain = Utils.getDomain();

        try {
            passwordStore = PasswordStore.getInstance(ctx);
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
        }

        // All four are needed: user@domain feeds key derivation, the core does the crypto, and the
        // password store supplies the device key that restored data is re-encrypted to.
        if (username.isEmpty() || domain.isEmpty() || lcTmp == null || passwordStore == null) {
            Timber.tag(TAG).d("Username and/or domain empty / LC / passwordStore == null/empty");
            return R.string.backup_restore_error_init_fail;
        }

        String oldKey = passwordStore.getSecureStorageKey();

        if (oldKey.isEmpty()) {
            return R.string.backup_restore_error_init_fail;
        }

        String uid = username + "@" + domain;

        // The millisecond timestamp keeps repeated restores from sharing a folder; for example,
        // tmpWorkDir "/c" gives "/c/restore_1234" with "/c/restore_1234/work" below it.
        String backupTmpDir = tmpWorkDir +  "/restore_" + Calendar.getInstance().getTimeInMillis();

        File tmpDirFile = new File(backupTmpDir);
        tmpDirFile.mkdirs();

        // The work folder gets only re-encrypted or copied output, kept apart from the raw
        // extracted files so that only finished data is moved into targetDir.
        String workDir = backupTmpDir + "/work";
        File workDirFile = new File(workDir);
        workDirFile.mkdirs();

        ZipFile zip = new ZipFile(archive);
        zip.setPassword(passphrase);

        String backupKey = null;
        String xmppPassword = null;

        try {
            // Runs before extractAll so that no file is written when any entry would land outside
            // backupTmpDir.
            checkEntriesInsideDir(zip, backupTmpDir);
            zip.extractAll(backupTmpDir);

            // Schema 0 is the layout marked by the h10_backup entry, whose backup key is stored
            // encrypted inside the archive. Schema 1 derives the key directly from the passphrase.
            if (backupMetadata.backupSchemaVersion <= 0) {

                //read key from archive
                StringBuilder b = new StringBuilder();
                // The lines are joined without separators and a single newline is appended
                // afterwards, so the decrypted input is the file's text with inner line breaks
                // removed and one trailing "\n".
                BufferedReader bf = new BufferedReader(new FileReader(backupTmpDir + "/" + SECURE_STORE_KEY_FILE_v0));
                try {
                    String line;
                    while ((line = bf.readLine()) != null) {
                        b.append(line);
                    }
                } finally {
                    bf.close();
                }
                b.append("\n");
                String secureStoreKey = b.toString();
                backupKey = LinphoneManager.getLc().pbkdf2Decryption(secureStoreKey, uid, passphrase);

                String script_path = backupTmpDir + "/.linphonerc";

                // Schema-0 restores need the XMPP password from this config file, so an archive
                // without it is rejected as unsupported.
                if (!new File(script_path).exists()) {
                    return R.string.backup_restore_unsupported_backup;
                }
                String oldXmppPassword = getPasswordFromConfigFile(script_path);
                if (oldXmppPassword != null && !oldXmppPassword. isEmpty()) {
                    xmppPassword = oldXmppPassword;
                }
            } else {
                // The same derivation from passphrase and user@domain that createBackup uses, so a
                // backup only restores for the same account and password. The derived key is also
                // the XMPP database password for schema 1.
                backupKey = lcTmp.deriveKeyFromKey(passphrase, uid);
                xmppPassword = backupKey;
            }

            if (backupKey == null || backupKey.isEmpty() || xmppPassword == null || xmppPassword.isEmpty()) {
                return R.string.backup_restore_error_init_fail;
            }

            List<File> mediaFiles = getMedia(backupTmpDir);

            // Key order is reversed compared to createBackup: files are decrypted with the backup
            // key and written under the device's current key into the work folder.
            boolean reencryptionSuccess = reencryptFiles(mediaFiles, backupTmpDir, workDir, backupKey, oldKey, listener);

            if (!reencryptionSuccess) {
                Timber.tag(TAG).d("Failed to re-encrypt media files");
                return R.string.backup_restore_error_reencryption_failed;
            }

            // Here the databases are read under the XMPP password and written under the device
            // key. The false flag selects the restore branch of reencryptDatabases.
            BACKUP_ERROR reencryptionResult = reencryptDatabases(backupTmpDir, workDir, xmppPassword, oldKey, ctx, false, listener);

            if (reencryptionResult != BACKUP_ERROR.NONE) {
                Timber.tag(TAG).d("Failed to restore databases");
                return R.string.backup_restore_error_reencryption_failed;
            }

            List<String> unencryptedFiles = getUnencryptedFiles(backupTmpDir);

            boolean success = copyFiles(backupTmpDir, workDir, unencryptedFiles);

            if (!success) {
                return R.string.backup_restore_error_processing_backup;
            }

            // The journal is cleared before the new database files arrive, so a leftover journal
            // from the old database is not applied to the restored one.
            XMPPDBHelper xmppdbHelper = new XMPPDBHelper(ctx);
            //zeroise the database journal before moving the restored files in
            xmppdbHelper.zeroiseJournal();

            // Each move replaces any existing directory of the same name under targetDir. A
            // missing source counts as success, so a backup without chatrooms, for example, still
            // restores.
            success = safeMove(workDir, targetDir, "chatrooms");
            if (!success) {
                return R.string.backup_restore_error_processing_backup;
            }
            success = safeMove(workDir, targetDir, "secure_storage");
            if (!success) {
                return R.string.backup_restore_error_processing_backup;
            }

            success = safeMove(workDir, targetDir, "linphone-history.db");
            if (!success) {
                return R.string.backup_restore_error_processing_backup;
            }

            success = safeMove(workDir, targetDir, "linphone-log-history.db");
            if (!success) {
                return R.string.backup_restore_error_processing_backup;
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return R.string.backup_restore_error_processing_backup;
        } finally {
            // Runs on every exit from the try, including the early error returns, so decrypted
            // intermediate files are not left in tmpWorkDir.
            Utils.deleteRecursive(tmpDirFile);
        }

        return 0;
    }

    /**
     * Compares canonical paths, so names such as "../x" or ones reached through a symlink resolve
     * to their real location. The trailing separator on basePath stops a sibling such as
     * "/tmp/restore_1x" from passing as a child of "/tmp/restore_1".
     */
    private static void checkEntriesInsideDir(ZipFile zip, String destDir) throws ZipException {
        try {
            String basePath = new File(destDir).getCanonicalPath() + File.separator;
            for (Object header : zip.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(destDir, name).getCanonicalPath();
                if (!entryPath.startsWith(basePath)) {
                    throw new ZipException("Archive entry outside of extraction folder: " + name);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    /**
     * Moves oldDir/fileOrDir to newDir/fileOrDir. It returns true when the source does not exist,
     * and false only when the move itself throws.
     */
    public static boolean safeMove(String oldDir, String newDir, String fileOrDir) {
        File from = new File(oldDir + "/" + fileOrDir);
        if (from.exists()) {
            File to = new File(newDir + "/" + fileOrDir);
            // Only a directory target is deleted first. A plain-file target is left for Files.move
            // to deal with.
            if (to.exists() && to.isDirectory()) {
                //remove the existing target directory so it is replaced rather than merged into
                Utils.deleteRecursive(to);
            }

            try {
                if (from.isDirectory()) {
                    FileUtils.moveDirectory(from, to);
                } else {
                    Files.move(from, to);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;

        }

        return true;
    }

    /**
     * Returns the finished archive file, or null on any failure. The temporary folder under
     * cacheDirPath is removed in every case that reaches the try block.
     */
    public static File createBackup(@Nonnull String filesDirPath,
                                    @Nonnull String backupDirPath,
                                    @Nonnull String cacheDirPath,
                                    @Nonnull String password,
                                    Context ctx,
                                    BackupRestoreListener listener) {
        Timber.tag(TAG).d("Creating backup...");
        LinphoneCore lcTmp = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        PasswordStore passwordStore = null;

        String username = Utils.getUsername();
        String domain = Utils.getDomain();

        try {
            passwordStore = PasswordStore.getInstance(ctx);
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            return null;
        }

        if (username.isEmpty() || domain.isEmpty() || lcTmp == null || passwordStore == null) {
            Timber.tag(TAG).d("Username and/or domain empty / LC == null / PasswordStore == null");
            return null;
        }

        String oldKey = passwordStore.getSecureStorageKey();

        String uid = username + "@" + domain;

        Long tsLong = Calendar.getInstance().getTimeInMillis();

        // The archive's inner data is encrypted with this derived key, while the zip itself is
        // encrypted with the raw password. Restoring therefore needs the same password and the
        // same user@domain.
        String backup_key = lcTmp.deriveKeyFromKey(password, uid);

        if (backup_key == null) {
            Timber.tag(TAG).d("Failed to derive key from password");
            return null;
        }

        String archiveDirName = cacheDirPath + "/backup_tmp_" + tsLong;

        // One timestamp names both the temp folder and the archive, e.g. 123 gives
        // ".../backup_tmp_123" and "<backupDirPath>/<app name>Backup_123.zip".
        String archivePath = backupDirPath + "/" + ctx.getString(R.string.app_name) + "Backup_" + tsLong + ".zip";
        File archive = new File(archivePath);

        File dir = new File(archiveDirName);
        dir.mkdirs();

        try {
            // The metadata entry is written first. Its presence is what verifyBackupArchive and
            // fetchArchiveMetaInfo use to recognise a backup.
            FileWriter writer = new FileWriter(archiveDirName + '/' + H10_BACKUP_IDENTIFIER);
            String meta = getH10BackupMeta(uid);
            if (meta == null) {
                Timber.tag(TAG).d("Failed to create backup metadata");
                return null;
            }
            writer.write(meta);
            writer.flush();
            writer.close();

            List<String> unencryptedFiles = getUnencryptedFiles(filesDirPath);
            boolean success = copyFiles(filesDirPath, archiveDirName, unencryptedFiles);

            if (!success) {
                return null;
            }

            List<File> media = getMedia(filesDirPath);

            // Media is decrypted with the device key and re-encrypted with the backup key into the
            // temp folder, keeping the relative paths under filesDirPath.
            success = reencryptFiles(media, filesDirPath, archiveDirName, oldKey, backup_key, listener);

            if (!success) {
                Timber.tag(TAG).d("Failed to re-encrypt media files");
                return null;
            }

            BACKUP_ERROR result = reencryptDatabases(filesDirPath, archiveDirName, oldKey, backup_key, ctx, true, listener);

            if (result != BACKUP_ERROR.NONE) {
                return null;
            }

            File[] dirContents = new File(archiveDirName).listFiles();

            Log.d(TAG, "Finished creating backup files. Contents: " + (dirContents == null ? "[<empty>]" : Arrays.asList(dirContents).toString()));

            // An archive path with no parent aborts the backup; a parent that does not exist yet
            // is created.
            File parent = archive.getParentFile();
            if (parent != null) {
                if (!parent.exists())
                    archive.getParentFile().mkdirs();

            } else {
                return null;
            }

            listener.onProgressUpdate(ctx.getString(R.string.backup_creating_archive), -1, -1);
            ZipFile zipFile = new ZipFile(archive);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            // With the root folder excluded, entries sit at the archive root (METADATA,
            // secure_storage/...), which is the layout restoreBackup and checkEntriesInsideDir
            // expect under the extraction folder.
            parameters.setIncludeRootFolder(false);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password.toCharArray());
            zipFile.createZipFileFromFolder(archiveDirName, parameters, false, 0); // compresses and encrypts the folder contents into the archive
            String zipFileComment =  "[" + tsLong + "]" + uid;

            zipFile.setComment(zipFileComment);
            Timber.tag(TAG).d("Backup archive created at %s", archive.getPath());

            return (archive.exists() ? archive : null);
        } catch (IOException | ZipException e) {
            e.printStackTrace();
            return null;
        } finally {
            Utils.deleteRecursive(new File(archiveDirName));
        }
    }

    /**
     * Copies each relative path from from_dir to the same relative path under to_dir, creating
     * parent folders as needed. Missing sources are skipped, and the first copy error stops the
     * loop and returns false.
     */
    private static boolean copyFiles(String from_dir, String to_dir, List<String> filesToCopy) {
        for (String relFilePath : filesToCopy) {
            String to = to_dir + "/" + relFilePath;
            String from = from_dir + "/" + relFilePath;

            File existence = new File(from);

            if (!existence.exists()) {
                continue;
            }

            File toFile_ = new File(to);
            if (!toFile_.getParentFile().exists()) {
                toFile_.getParentFile().mkdirs();
            }

            FileChannel src = null;
            FileChannel dst = null;

            try {
                src = new FileInputStream(from).getChannel();
                dst = new FileOutputStream(to).getChannel();
                dst.transferFrom(src, 0, src.size());
            } catch (IOException ioex) {
                ioex.printStackTrace();
                return false;
            } finally {
                if (src != null) {
                    try {
                        src.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }

                if (dst != null) {
                    try {
                        dst.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Callers pass the key the data is currently under as password and the key to write under as
     * backup_key. The XMPP database is handled by XMPPDBHelper, and the message database by the
     * core.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static BACKUP_ERROR reencryptDatabases(String filesDirPath, String archiveDirName, String password,
                                             String backup_key, Context ctx, boolean forBackup, BackupRestoreListener listener) {

        // Sends -1 for both counts, unlike the per-file counter that reencryptFiles reports.
        listener.onProgressUpdate(ctx.getString(R.string.backup_reencrypting_dbs), -1, -1);

        Timber.tag(TAG).d("Re-encrypting DBs");

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null) {
            return BACKUP_ERROR.NULL_OR_EMPTY_DATA;
        }

        String[] paths = {"linphone-history.db"};
        XMPPDBHelper xmppdbHelper = new XMPPDBHelper(ctx);
        boolean success = true;

        // Backup reads the XMPP database from its live location. Restore reads it from the
        // extracted folder.
        if (forBackup) {
            File f_old = new File(xmppdbHelper.getDatabasePath(ctx));
            if (f_old.exists()) {
                success = xmppdbHelper.backupXMPPDB(archiveDirName, backup_key, listener);
            }
        } else {
            File f_old = new File(filesDirPath + '/' + "xmpp-history.db");
            if (f_old.exists()) {
                // On restore the XMPP database goes straight into the app's files directory. From
                // here on archiveDirName points there, so the message database copy below also
                // lands in the files directory rather than in the work folder.
                archiveDirName = ctx.getFilesDir().getPath();
                success = xmppdbHelper.restoreXMPPDB(filesDirPath, archiveDirName, password, listener);

                // Marks that the restored XMPP database still needs migrating. commit writes
                // synchronously, so the flag is stored before the method returns.
                SharedPreferences ntqPrefs = ctx.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = ntqPrefs.edit();
                editor.putBoolean("databaseMigration", true);
                editor.commit();
            }

        }


        if (!success) {
            return BACKUP_ERROR.FILE_IO;
        }

        listener.onProgressUpdate(ctx.getString(R.string.backup_applying_final_touches), -1, -1);

        // Each database is first copied to the destination, and the copy is then re-encrypted in
        // place, leaving the source file untouched. A missing source is skipped without error.
        for (String relPath : paths) {

            File sourceFile = new File(filesDirPath + "/" + relPath);
            if (sourceFile.exists()) {

                File archiveCopy = new File(archiveDirName + "/" + relPath);

                try {
                    Files.copy(sourceFile, archiveCopy);
                } catch (IOException e) {
                    e.printStackTrace();
                    return BACKUP_ERROR.FILE_IO;
                }

                int result = lc.reEncryptMessageDB(password, backup_key, archiveCopy.getPath());

                if (result != 0) {
                    return BACKUP_ERROR.ENCRYPTION_DECRYPTION;
                }
            }

        }

        return BACKUP_ERROR.NONE;
    }

    /**
     * The names returned are copied as they are, without re-encryption, by both createBackup and
     * restoreBackup.
     */
    private static List<String> getUnencryptedFiles(String filesDirPath) {
        return Arrays.asList("linphone-log-history.db");
    }

    /**
     * Every non-directory file under secure_storage, its folders included, is collected. Under
     * chatrooms, every non-directory file found by walking the listed entries is collected.
     */
    private static List<File> getMedia(String filesDirPath) {
        // Paths are built from filesDirPath, so each returned File's path starts with it;
        // reencryptFiles relies on that prefix to compute relative paths.
        File secureStore = new File(filesDirPath + "/secure_storage");

        List<File> retVal = new ArrayList<>();
        if (secureStore.exists()) {
            for (File file : Files.fileTraverser().breadthFirst(secureStore)) {
                if (!file.isDirectory()) retVal.add(file);
            }
        }

        File chatrooms = new File(filesDirPath + "/chatrooms");

        if (chatrooms.exists()) {
            File[] dirs = chatrooms.listFiles((sdir, s1) -> sdir.isDirectory());
            if (dirs != null) {
                for (File dir : dirs) {
                    Iterable<File> files = Files.fileTraverser().breadthFirst(dir);
                    for (File file : files) {
                        if (file.isDirectory()) {
                            continue;
                        }

                        retVal.add(file);
                    }
                }
            }
        }

        Timber.tag(TAG).d("Media files: %s", retVal);
        return retVal;
    }

    /**
     * Decrypts each file under password and writes it under backup_key at the same relative path
     * below basePathToWriteTo. Any failure stops at that file and returns false, and files already
     * written stay where they are.
     */
    private static boolean reencryptFiles(@Nonnull List<File> filesList,
                                          @Nonnull String basePath,
                                          @Nonnull String basePathToWriteTo,
                                          @Nonnull String password,
                                          @Nonnull String backup_key,
                                          BackupRestoreListener listener) {
        Timber.tag(TAG).d("Re-encrypting files");

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null) return false;

        // A 4 MiB (4 × 1024 × 1024) buffer is reused for every chunk of every file.
        byte[] buf = new byte[4194304];

        int total = filesList.size();
        int counter = 0;

        for (File f : filesList) {
            counter++;
            listener.onProgressUpdate("Re-encrypting files...", counter, total);
            String filePath = f.getPath();
            if (filePath.startsWith(basePath)) {
                // The +1 drops the separator, e.g. basePath "/d" and file "/d/chatrooms/r/a.jpg"
                // give "chatrooms/r/a.jpg".
                String relFilePath = filePath.substring(basePath.length() + 1);

                File writeToFile = new File(basePathToWriteTo + "/" + relFilePath);
                if (!writeToFile.getParentFile().exists()) {
                    writeToFile.getParentFile().mkdirs();
                }

                // This handle is opened only to read the file's stored attributes and is closed at
                // once. The filename, originator and permissions are then carried over into the
                // new encrypted file.
                long handle = lc.initializeTranslationStream(filePath, password);
                if (handle == 0)
                    return false;

                SecureFileInfo fileInfo = lc.getTranslatedFileInfo(handle);
                lc.closeSecureHandle(handle);

                if (fileInfo == null) {
                    return false;
                }
                SecureFileAttributes attributes = fileInfo.mFileAttributes;


                long decryptionStream = lc.initializeDecryptionStream(filePath, password);
                if (decryptionStream == 0) {
                    Timber.tag(TAG).d("Failed to init decryption stream.");
                    return false;
                }

                long encryptionStream = lc.initializeEncryptionStream(writeToFile.getPath(), backup_key, attributes.mFilename, attributes.mOriginator, attributes.mPermissions);

                if (encryptionStream == 0) {
                    Timber.tag(TAG).d("Failed to init encryption stream.");
                    // The decryption handle is closed here because the normal close after the copy
                    // loop is never reached on this path.
                    lc.closeSecureHandle(decryptionStream);
                    return false;
                }

                int read;

                // A positive return is a chunk to re-encrypt. Zero ends the file normally, and a
                // negative value is an error, checked after both handles are closed.
                while ((read = lc.decryptFileToBuffer(decryptionStream, buf, buf.length)) > 0) {
                    lc.encryptAndWriteBuffer(encryptionStream, buf, read);
                }

                lc.closeSecureHandle(decryptionStream);
                lc.closeSecureHandle(encryptionStream);

                if (read < 0) {
                    return false;
                }

            } else {
                Timber.tag(TAG).d("Failed to get path tree for file");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null for a null or empty uid, which makes createBackup abort. Otherwise it returns
     * compact JSON with the app id, platform, schema, version and uid.
     */
    private static String getH10BackupMeta(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("APP_ID", "com.selreto.H10P");
            obj.put("APP_PLATFORM", "ANDROID");
            obj.put("BACKUP_SCHEMA", H10_BACKUP_SCHEMA);
            obj.put("APP_VERSION", "3.9.5");
            obj.put("UID", uid);

        } catch (JSONException e) {
            return null;
        }

        return obj.toString();
    }

    /**
     * Raw metadata text from the archive plus its schema, set to 0 for h10_backup archives and 1
     * for METADATA archives by fetchArchiveMetaInfo.
     */
    public static class BackupMetadata {
        public String metadata;
        public int backupSchemaVersion;

        BackupMetadata(String metadata, int backupSchema) {
            this.metadata = metadata;
            this.backupSchemaVersion = backupSchema;
        }
    }

    /**
     * Returns null when the archive has neither metadata entry or an IOException occurs, while a
     * ZipException propagates. The extracted metadata file is deleted from outputDirPath in every
     * case.
     */
    public static BackupMetadata fetchArchiveMetaInfo(File archive, String passphrase, String outputDirPath) throws ZipException {
        String metadata;
        File localMetadataV1 = null;

        try {
            ZipFile zipFile = new ZipFile(archive);
            zipFile.setPassword(passphrase);
            if (zipFile.getFileHeader(H10_BACKUP_IDENTIFIER_V0) != null) {
                //v0 backup
                localMetadataV1 = new File(outputDirPath + File.separator + H10_BACKUP_IDENTIFIER_V0);
                zipFile.extractFile(H10_BACKUP_IDENTIFIER_V0, outputDirPath);
                // Schema 0 metadata keeps only the first line.
                metadata = Files.readFirstLine(localMetadataV1, Charset.forName("UTF-8"));
                return new BackupMetadata(metadata, 0);
            } else if (zipFile.getFileHeader(H10_BACKUP_IDENTIFIER) != null) {
                localMetadataV1 = new File(outputDirPath + File.separator + H10_BACKUP_IDENTIFIER);
                zipFile.extractFile(H10_BACKUP_IDENTIFIER, outputDirPath);
                BufferedReader bf = new BufferedReader(new FileReader(outputDirPath + File.separator + H10_BACKUP_IDENTIFIER));
                String line;
                StringBuilder b = new StringBuilder();
                try {
                    // Lines are joined without separators, which keeps the JSON written by
                    // getH10BackupMeta intact because it is a single line.
                    while ((line = bf.readLine()) != null) {
                        b.append(line);
                    }
                } finally {
                    bf.close();
                }
                metadata = b.toString();
                return new BackupMetadata(metadata, 1);
            }

        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (localMetadataV1 != null && localMetadataV1.exists()) {
                localMetadataV1.delete();
            }
        }

        return null;
    }

}
