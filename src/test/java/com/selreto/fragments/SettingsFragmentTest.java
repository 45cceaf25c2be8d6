/*
 * Checks the settings tab and the options menu after a full start through LauncherActivity. Each
 * test writes the logged-in state with LoginActivityTest.loggedIn, follows the launcher to
 * DialerActivity and opens the settings fragment. Preferences are tapped through their adapter
 * positions and dialogs are answered through ShadowDialog. AppHost.waitUntil runs the app until a
 * summary, a file or a connection reaches the expected state. The class uses an account of its own
 * on the shared servers and deletes the published update file after each test; FileProvider's
 * static roots are cleared before each one.
 */
package com.selreto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.google.firebase.messaging.RemoteMessage;
import com.selreto.AppHost;
import com.selreto.XMPPConnection;
import com.selreto.activities.BackupRestoreActivity;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.FragmentContainerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.activities.LoginActivityTest;
import com.selreto.firebase.FirebaseMessaging;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings tab and the options menu of the main screen, reached from the app's start
 * (LauncherActivity, with the account as log-in leaves it) against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {
    // The other job tests log alice, bob and carol in to the shared XMPP server.
    private static final String USER = "dave";
    /**
     * The account's log-in password; APP_PASSWORD is the separate local password that locks and
     * unlocks the app.
     */
    private static final String PASSWORD = "dave-pass-4";
    private static final String APP_PASSWORD = "app-pass-4";
    /** The versions the HTTPS stand-in offers, as an administrator publishes them. */
    private static final Path PUBLISHED = Paths.get("../stubs/server/target/state/update.properties");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One AppHost per test instance, and JUnit creates a new instance for each test.
     */
    private final AppHost mHost = new AppHost();

    @Before
    public void newProcess() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null) before the map is
        // emptied.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopApp() throws Exception {
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
        // Left in place, the published version would make the next test's update check find a
        // newer build.
        java.nio.file.Files.deleteIfExists(PUBLISHED);
    }

    @Test
    public void appLockGoesOnAndOffWithTheAppPassword() {
        DialerActivity dialer = openSettings();
        // Tapping the lock row asks for the app password in a dialog.
        tap(dialer, R.string.pref_key_lock);
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText password = dialog.findViewById(R.id.local_password_box);
        password.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password leaves the same dialog in use and sets the field's error, so the
        // correct password can be entered next.
        assertEquals(dialer.getString(R.string.change_password_incorrect), String.valueOf(password.getError()));
        password.setText(APP_PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LinphonePreferences.instance().isAppLocked());
        // Locking finishes the main screen, so the user has to unlock at the launcher.
        assertTrue(dialer.isFinishing());

        // Unlocked at the launcher (LauncherActivityTest), the app opens the main screen again.
        dialer = mHost.start(DialerActivity.class, new Intent(mApp, DialerActivity.class).putExtra("app_unlocked", true));
        showSettings(dialer);
        // Shown again, the checkbox reflects the stored locked state.
        assertTrue(((CheckBoxPreference) settings(dialer).findPreference(dialer.getString(R.string.pref_key_lock))).isChecked());
        tap(dialer, R.string.pref_key_lock);
        dialog = (AlertDialog) latestDialog();
        password = dialog.findViewById(R.id.local_password_box);
        password.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        password.setText(APP_PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(LinphonePreferences.instance().isAppLocked());
        // Unlocking leaves the main screen open, unlike locking.
        assertFalse(dialer.isFinishing());
        // The row shows the new state.
        assertFalse(((CheckBoxPreference) settings(dialer).findPreference(dialer.getString(R.string.pref_key_lock))).isChecked());
    }

    @Test
    public void updateCheckAsksTheServerAndANewerBuildIsDownloadedForInstall() throws Exception {
        DialerActivity dialer = openSettings();
        // update.xml is the update document that the launcher's check saved in the files
        // directory.
        File updateFile = new File(mApp.getFilesDir(), "update.xml");
        // The launcher's check fetched the document; a tap asks the server again.
        long launcherCheck = System.currentTimeMillis() - 60_000;
        // Backdated by a minute, so a newer modification time proves the tap fetched the document
        // again.
        updateFile.setLastModified(launcherCheck);
        tap(dialer, R.string.pref_key_update);
        await(() -> updateFile.lastModified() > launcherCheck
                && dialer.getString(R.string.pref_summary_update_none).equals(summary(dialer, R.string.pref_key_update)));

        // The server publishes a newer build (README), which the next tap finds.
        Files.asCharSink(PUBLISHED.toFile(), StandardCharsets.UTF_8).write("app_version=3.9.6\n");
        // With 3.9.6 published, the same tap now reports that version as available in the summary.
        tap(dialer, R.string.pref_key_update);
        await(() -> dialer.getString(R.string.pref_summary_update_available, "3.9.6").equals(summary(dialer, R.string.pref_key_update)));
        // The device's shared storage is mounted; the build is saved in the app's own cache, not in its Downloads folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The third tap, with an update available, downloads the build and then finishes the main
        // screen.
        tap(dialer, R.string.pref_key_update);
        await(dialer::isFinishing);
        // The download's progress showed meanwhile.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Intent install = startedActivity(Intent.ACTION_VIEW);
        // The install intent points at the app's FileProvider, so the APK is read through a
        // content URI.
        assertEquals("com.selreto.H10P.FileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.resolveType(mApp));
        // Even with shared storage mounted, nothing is written to the public Downloads folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "H10-3.9.6.apk").exists());
        File apk = new File(mApp.getCacheDir(), "H10-3.9.6.apk");
        // The length served through the content URI equals the cache file's, so the URI maps to
        // that file.
        assertEquals(apk.length(), mApp.getContentResolver().openAssetFileDescriptor(install.getData(), "r").getLength());
        assertTrue(apk.length() > 1_000_000);
    }

    @Test
    public void pushTestJobSeesWhetherAPushCameWithin30Seconds() {
        DialerActivity dialer = openSettings();
        // Collects each pnReceivedSuccessfully broadcast's pnRespTime in arrival order; the final
        // assertion expects three entries.
        List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("pnRespTime"));
            }
        }, new IntentFilter("pnReceivedSuccessfully"));

        // The server accepts the ping (mobileapi.php); no push service reaches this device.
        tap(dialer, R.string.pref_key_check_connectivity);
        await(() -> dialer.getString(R.string.pref_summary_waiting_for_push).equals(summary(dialer, R.string.pref_key_check_connectivity)));
        // Advancing the main looper's clock by 30 s lets the job's window pass without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With no push inside the window, the summary reports failure; the same text is also
        // broadcast and becomes the first entry of results.
        assertEquals(dialer.getString(R.string.pref_summary_push_failed), summary(dialer, R.string.pref_key_check_connectivity));

        // Again, and this time the push arrives (through Firebase) before the job runs.
        tap(dialer, R.string.pref_key_check_connectivity);
        await(() -> dialer.getString(R.string.pref_summary_waiting_for_push).equals(summary(dialer, R.string.pref_key_check_connectivity)));
        long sentTime = System.currentTimeMillis();
        Bundle push = new Bundle();
        // A push carrying only a sent time; that time, formatted by Utils.getDateTimeString, is
        // what the summary and the later broadcasts show.
        push.putLong("google.sent_time", sentTime);
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The expected text is built the same way, from the push's sent time.
        String received = dialer.getString(R.string.generic_success, Utils.getDateTimeString(sentTime));
        assertEquals(received, summary(dialer, R.string.pref_key_check_connectivity));
        // The push itself reported, then the job found the request answered.
        assertEquals(List.of(dialer.getString(R.string.pref_summary_push_failed), received, received), results);
    }

    @Test
    public void backupsRowOpensItsScreenAndTheHiddenDebugSettingsScreenHoldsTheLinphoneSettings() {
        DialerActivity dialer = openSettings();
        tap(dialer, R.string.pref_key_backup);
        // The backup row starts BackupRestoreActivity with the backupFiles action.
        Activity backups = mHost.follow(5);
        assertTrue(backups instanceof BackupRestoreActivity);
        assertEquals("backupFiles", backups.getIntent().getAction());

        // The app hides the row of the debug settings; their screen is FragmentContainerActivity's.
        assertFalse(settings(dialer).findPreference(dialer.getString(R.string.pref_key_debug_settings)).isVisible());
        // Started directly because its row is hidden; the debugSettingsFragment action selects the
        // Linphone settings fragment.
        FragmentContainerActivity debug = mHost.start(FragmentContainerActivity.class,
                new Intent(mApp, FragmentContainerActivity.class).setAction("debugSettingsFragment"));
        assertEquals(debug.getString(R.string.title_fragment_debug_settings), debug.getSupportActionBar().getTitle());
        assertTrue(debug.getSupportFragmentManager().findFragmentById(R.id.fragment_container_root)
                instanceof org.linphone.SettingsFragment);
    }

    @Test
    public void connectionPanelRestartsTheServices() {
        // The connection of an earlier test in this JVM, if any.
        XMPPTCPConnection earlier = XMPPConnection.mConnection;
        DialerActivity dialer = openSettings();
        // Requiring a new, authenticated connection shows that this test's log-in finished, rather
        // than a connection left over from an earlier test.
        await(() -> XMPPConnection.mConnection != earlier && XMPPConnection.mConnection.isAuthenticated()
                && MessagingService.getState() == XMPPConnection.ConnectionState.CONNECTED);
        XMPPTCPConnection connection = XMPPConnection.mConnection;
        // Its states and ping: XmppConnectionTest.
        shadowOf(dialer).clickMenuItem(R.id.dialer_activity_options_registration_info);
        // The registration info panel appears inside the main screen; its reconnect button asks
        // for confirmation first.
        await(() -> dialer.findViewById(R.id.btn_reconnect) != null);
        dialer.findViewById(R.id.btn_reconnect).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The services stop, and 2.5 s later the app starts again from the launcher, and they with it.
        assertTrue(mHost.follow(5) instanceof LauncherActivity);
        assertTrue(dialer.isFinishing());
        // The old connection is closed, and the wait below needs a new one to authenticate after
        // the restart.
        assertFalse(connection.isConnected());
        await(() -> XMPPConnection.mConnection != connection && XMPPConnection.mConnection.isAuthenticated());
    }

    // ---------------------------------------------------------------- the app's start

    /** Starts the app as log-in leaves it (account, passwords) and opens the settings tab. */
    private DialerActivity openSettings() {
        try {
            // Checked exceptions from the log-in setup become assertion failures, so callers need
            // no throws clause.
            LoginActivityTest.loggedIn(mApp, USER, PASSWORD, APP_PASSWORD);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        mHost.start(LauncherActivity.class, null);
        // followTo follows the launcher's activity starts until DialerActivity is shown.
        DialerActivity dialer = LoginActivityTest.followTo(mHost, DialerActivity.class);
        showSettings(dialer);
        return dialer;
    }

    private void showSettings(DialerActivity dialer) {
        dialer.findViewById(R.id.dialer_activity_navigation_settings).performClick();
        // Both the fragment and its preference list must exist before tap can look up positions.
        await(() -> settings(dialer) != null && settings(dialer).getListView() != null);
    }

    private static SettingsFragment settings(DialerActivity dialer) {
        Fragment shown = dialer.getSupportFragmentManager().findFragmentById(R.id.dialer_activity_fragment_container);
        // Null while another fragment fills the container, which the wait in showSettings relies
        // on.
        return shown instanceof SettingsFragment ? (SettingsFragment) shown : null;
    }

    /** Scrolls to the row of the preference with key and taps it. */
    private void tap(DialerActivity dialer, int key) {
        RecyclerView list = settings(dialer).getListView();
        // The preference adapter maps a key to its row, and scrolling first makes sure that row
        // gets bound.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(dialer.getString(key));
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private static String summary(DialerActivity dialer, int key) {
        // String.valueOf turns a null summary into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(settings(dialer).findPreference(dialer.getString(key)).getSummary());
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The intent of the activity the app started with action, skipping others. */
    private Intent startedActivity(String action) {
        Intent intent;
        // Intents started before the wanted one, such as by earlier taps, are consumed and
        // skipped.
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no activity started for " + action);
    }

    private void settle() {
        // The condition holds at once, so the call only lets the app run briefly for the tap's
        // effects.
        mHost.waitUntil(() -> true, 1);
    }

    private void await(BooleanSupplier condition) {
        // A timeout fails the test with a plain assertion error.
        assertTrue(mHost.waitUntil(condition, 30));
    }
}
