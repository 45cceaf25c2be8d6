package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

/**
 * Resetting the account with the username and a token (needs the stand-in servers): from the lock
 * screen's link, and when the server no longer takes the account's credentials. Both end at the
 * app password screen with a new strong password.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void stopApp() {
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void resetsWhenTheServerRefusesTheCredentials() throws Exception {
        LoginActivityTest.loggedIn(mApp, "app-pass-6");
        mHost.start(LauncherActivity.class, null);
        LoginActivityTest.followTo(mHost, DialerActivity.class);
        // What the app is told when the server no longer takes the account's password.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("unauthorized"));

        Activity forgot = mHost.follow(5);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        reset(forgot, LoginActivityTest.PASSWORD);
        LpConfig config = LinphonePreferences.instance().getConfig();
        String strongPassword = config.getString("auth_info_0", "passwd", null);
        assertEquals(PasswordStore.getInstance(mApp).calculateHA1(LoginActivityTest.USER, "localhost", strongPassword),
                config.getString("auth_info_0", "ha1", null));
    }

    // Types the token, resets and waits for the app password screen.
    private void reset(Activity forgot, String token) throws Exception {
        ((EditText) forgot.findViewById(R.id.forgot_password_token)).setText(token);
        forgot.findViewById(R.id.forgot_password_reset).performClick();
        Activity create = mHost.follow(60);
        assertTrue(AppHost.describe(forgot), create instanceof CreatePasswordActivity);
        assertTrue(forgot.isFinishing());
        String strongPassword = LinphonePreferences.instance().getStrongPassword();
        assertNotEquals(token, strongPassword);
        assertEquals(strongPassword, LinphonePreferences.instance().getConfig().getString("auth_info_0", "passwd", null));
        assertEquals(strongPassword, PasswordStore.getInstance(mApp).getPassword());
    }
}
