package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.services.MasterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LpConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Unlocking the app (needs the stand-in servers): a provisioned account with an app password and
 * the app lock on, as login, password creation and the lock setting leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void unlocksWithTheAppPasswordOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                .putString("server", "127.0.0.1").putString("username", "alice").commit();
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(app);
        LpConfig config = prefs.getConfig();
        config.setString("proxy_0", "reg_identity", "sip:alice@localhost");
        config.setString("auth_info_0", "username", "alice");
        config.setString("auth_info_0", "domain", "localhost");
        PasswordStore.getInstance(app).savePassword("alice-pass-1");
        PasswordStore.getInstance(app).storeLocalPassword("app-pass-1");
        prefs.firstLaunchSuccessful();
        prefs.firstRemoteProvisioningSuccessful();
        prefs.setAppLocked(true);

        AppHost host = new AppHost();
        host.start(LauncherActivity.class, null);
        // The update check finds a newer configuration: the app provisions the account again and
        // restarts the launcher, which then asks for the password.
        // This machine looks rooted to the app's check (it has su): the user goes on past the warning.
        Activity next;
        do {
            next = host.follow(60);
            if (next instanceof RootDetectedActivity) {
                next.findViewById(R.id.compromised_device_btn_proceed).performClick();
            }
        } while (!(next instanceof LauncherActivity) || !MasterService.sProceedOverride);
        Activity launcher = next;
        assertTrue(host.waitUntil(() -> launcher.findViewById(R.id.splash_password_root).isShown(), 60));

        EditText password = launcher.findViewById(R.id.splash_password_submit);
        Button submit = launcher.findViewById(R.id.splash_password_submit_button);
        // The account password is not the app password.
        password.setText("alice-pass-1");
        submit.performClick();
        assertEquals(launcher.getString(R.string.splash_screen_incorrect_password_error), String.valueOf(password.getError()));
        password.setText(" ");
        submit.performClick();
        assertEquals(launcher.getString(R.string.splash_screen_empty_password_error), String.valueOf(password.getError()));
        // The third wrong password locks the box for 10 s.
        password.setText("wrong");
        submit.performClick();
        submit.performClick();
        View box = launcher.findViewById(R.id.splash_password_root);
        assertFalse(box.isShown());
        assertTrue(launcher.findViewById(R.id.splash_password_delay_timer).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(box.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(box.isShown());

        password.setText("app-pass-1");
        submit.performClick();
        Activity dialer = host.follow(10);
        assertTrue(dialer instanceof DialerActivity);
        BottomNavigationView tabs = dialer.findViewById(R.id.dialer_activity_navigation_bar);
        assertTrue(host.waitUntil(tabs::isShown, 10));
        assertEquals(5, tabs.getMenu().size());
        assertFalse(dialer.isFinishing());
    }
}
