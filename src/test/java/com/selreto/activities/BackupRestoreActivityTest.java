/*
 * Exercises the backup screen with Robolectric, from making a backup to restoring it. Each test
 * brings the app up as a user through startAppAs, which writes the account into the core
 * configuration and waits for MasterService. It then works the screen through createBackup,
 * restore, clickPositive and messageOf. The first test stores a chat message, an encrypted file
 * and a call log, backs them up, wipes the user data, and checks that a wrong password is refused
 * and that the right one brings all three back after the app restarts. The second checks that
 * another user's backup is refused on import.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.services.MasterService;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LpConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Backups from the settings screen, with the app as log-in leaves it: a provisioned account and
 * MasterService (and so the core) running.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    /**
     * Used both to make the backup and as the correct restore password; any other string must give
     * the password error.
     */
    private static final String PASSWORD = "backup-pass-1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Used to start activities, run the services the app started, and poll a condition up to a
     * limit, returning whether it came true.
     */
    private final AppHost mHost = new AppHost();

    @After
    public void stopApp() {
        // The stop is followed by runStartedServices on the host, so the next test begins with
        // MasterService stopped. Its startAppAs then waits for a fresh service rather than finding
        // this one ready.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void backupWithMessagesFileAndCallRestoresThemAfterWipe() throws Exception {
        startAppAs("alice");
        // Kept so it can be compared with the core after the restart, which must be a different
        // object.
        LinphoneCore lc = LinphoneManager.getLc();
        PasswordStore store = PasswordStore.getInstance(mApp);
        // The body is stored encrypted by the PasswordStore and is later decrypted with that
        // store, so the message only reads back if the store's keys come through the restore.
        new XMPPDBHelper(mApp).insertNewMessage("alice@localhost", "bob@localhost", 1, "alice", "1700000000100",
                "1700000000100", store.encryptMessage("hello bob"), null, "m1", 1, 1);
        // A secure file in a storage folder, written as EncryptTask writes it.
        File doc = new File(mApp.getFilesDir(), "secure_storage/documents/note.txt");
        doc.getParentFile().mkdirs();
        // The stream is keyed with the secure-storage key. After the restore the file is decrypted
        // with the key the store then returns, so it only reads back if that key came through
        // unchanged.
        long handle = lc.initializeEncryptionStream(doc.getPath(), store.getSecureStorageKey(), doc.getName(), "alice", 0);
        byte[] text = "secret note".getBytes(StandardCharsets.UTF_8);
        lc.encryptAndWriteBuffer(handle, text, text.length);
        lc.closeSecureHandle(handle);
        // The error callback is empty; a failed call shows up instead as the StreamsRunning wait
        // timing out. Ending the call leaves the single log entry checked at the end.
        LinphoneManager.getInstance().newOutgoingCall("bob", "Bob", error -> { });
        assertTrue(mHost.waitUntil(() -> lc.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning, 10));
        lc.terminateCall(lc.getCurrentCall());

        BackupRestoreActivity activity = mHost.start(BackupRestoreActivity.class, null);
        createBackup(activity);

        // The user keeps the backup outside the app's data while the data is wiped.
        File backups = new File(mApp.getFilesDir().getParent() + Utils.BACKUPS_FOLDER_NAME);
        // The backups folder sits under the app's data directory. Moving it out to the external
        // files directory keeps it apart from the wipe, and renameTo's boolean result is asserted
        // so that a move that silently failed stops the test.
        File kept = new File(mApp.getExternalFilesDir(null), "kept");
        assertTrue(backups.renameTo(kept));
        Utils.purgeUserData(mApp.getFilesDir().getPath());
        // The file being gone proves the wipe ran, so its later presence can only come from the
        // backup.
        assertFalse(doc.exists());
        assertTrue(kept.renameTo(backups));

        // A wrong password must leave the backup listed, since the next restore taps the first row
        // again.
        assertEquals(activity.getString(R.string.backup_restore_password_error), restore(activity, "wrong-password"));
        assertEquals(activity.getString(R.string.backup_restore_success_msg), restore(activity, PASSWORD));
        // Confirming the success dialog starts the restart. The launcher intent is polled with
        // peek, which does not consume it, and only then taken with getNextStartedActivity.
        clickPositive(ShadowDialog.getLatestDialog());
        // The app stops its service and starts again at the launcher, which starts the service anew.
        assertTrue(mHost.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 5));
        assertEquals(LauncherActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // isReady being false shows the old service was stopped; startAppAs then starts a new one,
        // and the core it creates must differ from lc.
        assertFalse(MasterService.isReady());
        startAppAs("alice");
        assertTrue(LinphoneManager.getLc() != lc);

        // try-with-resources closes the cursor. The chat is queried by the peer's address, and its
        // first row must hold the message.
        try (Cursor chat = new XMPPDBHelper(mApp).getData("bob@localhost")) {
            assertTrue(chat.moveToFirst());
            assertEquals("hello bob", store.decryptMessage(chat.getString(chat.getColumnIndexOrThrow(XMPPDBHelper.TABLE_COLUMN_MESSAGE))));
        }
        File plain = new File(mApp.getCacheDir(), "note.txt");
        LinphoneCore restarted = LinphoneManager.getLc();
        // decryptFileToPath returns 0 on success. The plain text goes to the cache directory, so
        // the restored file itself stays encrypted.
        assertEquals(0, restarted.decryptFileToPath(doc.getPath(), plain.getPath(), store.getSecureStorageKey()));
        assertEquals("secret note", Files.asCharSource(plain, StandardCharsets.UTF_8).read());
        assertEquals(1, restarted.getCallLogs().length);
        assertEquals("bob", restarted.getCallLogs()[0].getTo().getUserName());
    }

    @Test
    public void importOfAnotherUsersBackupIsRefused() throws Exception {
        startAppAs("bob");
        createBackup(mHost.start(BackupRestoreActivity.class, null));
        // Only one backup has been made, so the listing holds just that file, at index 0.
        File[] backups = new File(mApp.getDataDir(), "backups").listFiles();
        // Bob hands his backup over; on this device alice is now the user.
        File handedOver = new File(mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), backups[0].getName());
        // Moving the file empties the backups folder; the final check that it is still empty shows
        // that a refused import copies nothing into it.
        Files.move(backups[0], handedOver);
        // The first user's service must stop first, or startAppAs would find MasterService already
        // ready and return before the new account is in use.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
        startAppAs("alice");

        BackupRestoreActivity activity = mHost.start(BackupRestoreActivity.class, null);
        activity.findViewById(R.id.backuprestore_import_file).performClick();
        // The import button starts a document picker for a result. The test answers it with a
        // FileProvider Uri, whose authority must match a provider declared in the manifest or
        // getUriForFile throws.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picked = FileProvider.getUriForFile(mApp, "com.selreto.H10P.FileProvider", handedOver);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The refusal appears only as a toast, so the toast text is polled.
        assertTrue(mHost.waitUntil(() -> activity.getString(R.string.backup_restore_invalid_user).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(0, new File(mApp.getDataDir(), "backups").listFiles().length);
    }

    /**
     * The account is written into the proxy_0 and auth_info_0 sections before the service starts,
     * so the core reads this user at start-up; the wait ends when MasterService reports ready.
     */
    private void startAppAs(String user) {
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(mApp);
        LpConfig config = prefs.getConfig();
        config.setString("proxy_0", "reg_identity", "sip:" + user + "@localhost");
        config.setString("auth_info_0", "username", user);
        config.setString("auth_info_0", "domain", "localhost");
        // LauncherActivity starts it.
        mApp.startService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        assertTrue(mHost.waitUntil(MasterService::isReady, 10));
    }

    /**
     * The click opens the password dialog; both boxes get PASSWORD and its positive button starts
     * the backup. Success is polled through the latest dialog's message, which messageOf gives as
     * null until a dialog with a message shows.
     */
    private void createBackup(BackupRestoreActivity activity) {
        activity.findViewById(R.id.backuprestore_cancel_backup_button).performClick();
        // Runs pending main-looper work so the dialog is showing before getLatestDialog looks it
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backuprestore_passwordbox)).setText(PASSWORD);
        ((EditText) dialog.findViewById(R.id.backuprestore_passwordbox_confirm)).setText(PASSWORD);
        clickPositive(dialog);
        assertTrue(mHost.waitUntil(() -> activity.getString(R.string.backup_create_successful).equals(messageOf(ShadowDialog.getLatestDialog())), 30));
    }

    // Taps the first backup in the list, confirms, enters the password; returns the result dialog's message.
    private String restore(BackupRestoreActivity activity, String password) {
        RecyclerView list = activity.findViewById(R.id.backuprestore_all_backups_list);
        // Rows are bound asynchronously, so row 0 is null until the list has laid it out.
        assertTrue(mHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 5));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog asks to confirm the restore; its positive button opens the password
        // dialog.
        clickPositive(ShadowDialog.getLatestDialog());
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.backuprestore_passwordbox)).setText(password);
        clickPositive(passwordDialog);
        // The password dialog is itself an AlertDialog, so the identity check is what makes this
        // wait for the result dialog that follows it.
        assertTrue(mHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != passwordDialog, 30));
        return messageOf(ShadowDialog.getLatestDialog());
    }

    /**
     * Casts to the AppCompat AlertDialog, so any other dialog type throws ClassCastException. The
     * idle lets the click's posted work run before the caller looks for the next dialog.
     */
    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null-safe for both a missing dialog and a missing message view, so callers can poll on it.
     */
    private static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
