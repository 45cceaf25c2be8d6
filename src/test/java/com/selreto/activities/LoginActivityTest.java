package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LpConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Log-in on a new install (needs the stand-in servers): the launcher leads through the main screen
 * to the log-in screen; pre-provisioning, the strong password and the enrolment end at the app
 * password screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static final String USER = "carol";
    static final String PASSWORD = "carol-pass-3";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void stopApp() {
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void logsInAfterAWrongPasswordAndWipesThePreviousUsersData() throws Exception {
        newInstall(mApp);
        // The previous user logged out and left a stored file and a backup behind.
        mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("previousUser", "alice").commit();
        File stored = new File(mApp.getFilesDir(), "secure_storage/documents/alice.txt");
        File backup = new File(mApp.getDataDir(), "backups/alice.zip");
        for (File file : new File[] {stored, backup}) {
            file.getParentFile().mkdirs();
            Files.write(new byte[] {1}, file);
        }

        mHost.start(LauncherActivity.class, null);
        Activity login = followTo(mHost, LoginActivity.class);
        EditText username = login.findViewById(R.id.login_activity_username);
        EditText password = login.findViewById(R.id.login_activity_password);
        View button = login.findViewById(R.id.login_button);
        TextView status = login.findViewById(R.id.login_activity_domain);

        username.setText(USER);
        assertFalse(button.isEnabled());
        password.setText("not-" + PASSWORD);
        button.performClick();
        assertTrue(mHost.waitUntil(() -> button.isShown() && "Incorrect username/password.".contentEquals(status.getText()), 60));
        assertTrue(stored.exists());

        password.setText(PASSWORD);
        button.performClick();
        Activity next = mHost.follow(60);
        assertTrue(AppHost.describe(login), next instanceof CreatePasswordActivity);

        LpConfig config = LinphonePreferences.instance().getConfig();
        assertEquals("sip:" + USER + "@localhost", config.getString("proxy_0", "reg_identity", null));
        String strongPassword = LinphonePreferences.instance().getStrongPassword();
        assertNotNull(strongPassword);
        assertNotEquals(PASSWORD, strongPassword);
        assertEquals(strongPassword, config.getString("auth_info_0", "passwd", null));
        assertEquals(strongPassword, PasswordStore.getInstance(mApp).getPassword());
        assertTrue(new File(mApp.getFilesDir(), "client.pem").exists());
        assertFalse(stored.exists());
        assertFalse(backup.exists());
    }

    /** The app as installed; its server host (see ServerTasksTest) is this machine. */
    static void newInstall(Application app) {
        app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1").commit();
    }

    /**
     * The account as log-in leaves it (with the password from users.txt as the account's password)
     * and, unless null, the app password; the launcher's update check enrols the account again.
     */
    static void loggedIn(Application app, String appPassword) throws PasswordStore.PasswordStoreException {
        loggedIn(app, USER, PASSWORD, appPassword);
    }

    /** The same for another user, with their password from users.txt. */
    public static void loggedIn(Application app, String user, String password, String appPassword)
            throws PasswordStore.PasswordStoreException {
        newInstall(app);
        // Granted when the main screen first asked for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.USE_FULL_SCREEN_INTENT);
        app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", user).putBoolean("isFirstRegistration", false).commit();
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(app);
        LpConfig config = prefs.getConfig();
        config.setString("proxy_0", "reg_identity", "sip:" + user + "@localhost");
        config.setString("auth_info_0", "username", user);
        config.setString("auth_info_0", "domain", "localhost");
        PasswordStore.getInstance(app).savePassword(password);
        if (appPassword != null) {
            PasswordStore.getInstance(app).storeLocalPassword(appPassword);
        }
        prefs.firstLaunchSuccessful();
        prefs.firstRemoteProvisioningSuccessful();
    }

    /**
     * Follows the activities the app starts until one of the class shows. The host running the
     * tests looks rooted to the app's check: the user goes on anyway.
     */
    public static <T extends Activity> T followTo(AppHost host, Class<T> cls) {
        Activity activity = null;
        do {
            Activity last = activity;
            activity = host.follow(60);
            assertNotNull("no " + cls.getSimpleName() + (last != null ? " after " + AppHost.describe(last) : ""), activity);
            if (activity instanceof RootDetectedActivity) {
                activity.findViewById(R.id.compromised_device_btn_proceed).performClick();
            }
        } while (!cls.isInstance(activity) || activity.isFinishing());
        return cls.cast(activity);
    }
}
