package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.selreto.activities.CreatePasswordActivity;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.activities.LoginActivity;
import com.selreto.activities.RootDetectedActivity;
import com.selreto.fragments.SettingsFragment;
import com.selreto.helpers.xmpp.QXMPPExtensions;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * After log-in the app prepares its crypto manager and connects to the XMPP server with its client
 * certificate, and the connection panel says so (needs the stand-in servers).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionTest {

    @Test
    public void connectsAfterLogInAndThePanelSaysSo() {
        AppHost host = startApp();
        DialerActivity dialer = logIn(host, "carol", "carol-pass-3");
        assertEquals(QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED,
                QCryptoManager.getInstance(dialer, null).getState());
        // The members of the user's groups (qmunicate:user:disco:1) parse as disco items.
        assertNotNull(QXMPPExtensions.discoverAllGroupsMembers(XMPPConnection.mConnection));

        shadowOf(dialer).clickMenuItem(R.id.dialer_activity_options_registration_info);
        assertTrue(host.waitUntil(() -> dialer.findViewById(R.id.xmpp_ping_ms) != null, 10));
        assertEquals(dialer.getString(R.string.alert_status_connected), text(dialer, R.id.sip_registration_state));
        assertEquals(dialer.getString(R.string.status_initialised), text(dialer, R.id.qcrypto_registration_state));
        assertEquals(dialer.getString(R.string.alert_status_connected), text(dialer, R.id.xmpp_registration_state));
        // Over loopback the panel's own ping is answered before the panel listens; ping as it does.
        new XMPPConnection(dialer).xmppPing();
        assertTrue(host.waitUntil(() -> text(dialer, R.id.xmpp_ping_ms).endsWith(" ms"), 10));
    }

    /**
     * A new install on this machine: the app's server host is set, the permissions the main screen
     * asks for are granted and the launcher opens.
     */
    public static AppHost startApp() {
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.USE_FULL_SCREEN_INTENT);
        host.start(LauncherActivity.class, null);
        return host;
    }

    /**
     * From the launcher to the log-in screen; the account is provisioned, the app password set and
     * the launcher leads to the main screen. Returns it once the XMPP connection is up and set up.
     */
    public static DialerActivity logIn(AppHost host, String user, String password) {
        Activity login = followTo(host, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_activity_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_activity_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Activity create = followTo(host, CreatePasswordActivity.class);
        ((EditText) create.findViewById(R.id.create_passwordBox)).setText("app-pass-" + user);
        ((EditText) create.findViewById(R.id.confirm_create_passwordBox)).setText("app-pass-" + user);
        create.findViewById(R.id.create_password_confirm).performClick();
        DialerActivity dialer = followTo(host, DialerActivity.class);
        assertTrue(host.waitUntil(() -> MessagingService.getState() == XMPPConnection.ConnectionState.CONNECTED
                && MessagingService.getXMPPState() == XMPPConnection.XMPPState.DONE, 60));
        return dialer;
    }

    /** Settings, log out: the app disconnects and goes back to the launcher. */
    public static void logOut(AppHost host, DialerActivity dialer) {
        dialer.findViewById(R.id.dialer_activity_navigation_settings).performClick();
        assertTrue(host.waitUntil(() -> settings(dialer) != null && settings(dialer).isResumed(), 10));
        settings(dialer).findPreference(dialer.getString(R.string.pref_key_logout)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitUntil(() -> MessagingService.getState() == XMPPConnection.ConnectionState.DISCONNECTED, 30));
    }

    /** Follows the activities the app starts to one of cls; this host looks rooted, the user goes on. */
    static <T extends Activity> T followTo(AppHost host, Class<T> cls) {
        Activity activity;
        do {
            activity = host.follow(120);
            assertNotNull("no " + cls.getSimpleName(), activity);
            if (activity instanceof RootDetectedActivity) {
                activity.findViewById(R.id.compromised_device_btn_proceed).performClick();
            }
        } while (!cls.isInstance(activity) || activity.isFinishing());
        return cls.cast(activity);
    }

    private static SettingsFragment settings(DialerActivity dialer) {
        return (SettingsFragment) dialer.getSupportFragmentManager().findFragmentById(R.id.dialer_activity_fragment_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
