/*
 * Runs both account-reset paths in one test. First the app is locked with an app password, and the
 * lock screen's link opens ForgotPasswordActivity with the username filled in and fixed. An empty
 * token is refused, and a good one leads to CreatePasswordActivity, after which the new app
 * password unlocks the app. Then the server's stored credentials are changed, and a contacts
 * refresh brings the reset screen back with the unauthorized action. The lockScreen helper waits
 * for a launcher that actually shows the password prompt, and the reset helper checks that the
 * generated strong password replaced the token everywhere it is stored.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selreto.AppHost;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.selreto.PasswordStore;
import com.selreto.fragments.ContactsFragment;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LpConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
    public void resetsFromTheLockScreenAndWhenTheServerRefusesTheCredentials() throws Exception {
        LoginActivityTest.loggedIn(mApp, "app-pass-5");
        // Locking makes the launcher ask for the app password instead of going to the main screen.
        LinphonePreferences.instance().setAppLocked(true);
        mHost.start(LauncherActivity.class, null);
        lockScreen().findViewById(R.id.forgot_password).performClick();

        Activity forgot = mHost.follow(5);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        EditText username = forgot.findViewById(R.id.forgot_password_username);
        // The username comes from the logged-in account and cannot be edited.
        assertEquals(LoginActivityTest.USER, username.getText().toString());
        assertFalse(username.isEnabled());
        forgot.findViewById(R.id.forgot_password_reset).performClick();
        EditText token = forgot.findViewById(R.id.forgot_password_token);
        assertEquals(forgot.getString(R.string.token_empty), String.valueOf(token.getError()));
        // The account's login password serves as the reset token.
        Activity create = reset(forgot, LoginActivityTest.PASSWORD);
        ((EditText) create.findViewById(R.id.create_passwordBox)).setText("app-pass-6");
        ((EditText) create.findViewById(R.id.confirm_create_passwordBox)).setText("app-pass-6");
        // After confirming, the app is still locked, so a launcher with the prompt comes back.
        create.findViewById(R.id.create_password_confirm).performClick();
        // The app is still locked: it opens with the new app password.
        Activity launcher = lockScreen();
        ((EditText) launcher.findViewById(R.id.splash_password_submit)).setText("app-pass-6");
        launcher.findViewById(R.id.splash_password_submit_button).performClick();
        DialerActivity dialer = LoginActivityTest.followTo(mHost, DialerActivity.class);

        // The server no longer takes the account's strong password: the app's next request (a
        // phonebook refresh) is refused, and the reset screen opens.
        Files.writeString(Paths.get("../stubs/server/target/state/users", LoginActivityTest.USER, "strong_ha1"), "0".repeat(32));
        // Waits for ContactsFragment, whose menu holds the refresh item.
        dialer.findViewById(R.id.dialer_activity_navigation_contacts).performClick();
        assertTrue(mHost.waitUntil(() -> dialer.getSupportFragmentManager().findFragmentById(R.id.dialer_activity_fragment_container)
                instanceof ContactsFragment, 10));
        // clickMenuItem returns true only when the activity handled the item; the refresh then
        // asks for confirmation.
        assertTrue(shadowOf(dialer).clickMenuItem(R.id.contact_list_refresh));
        CallsTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refused server request has to come back first, so this waits up to 30 seconds.
        forgot = mHost.follow(30);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        // This action marks the screen as opened by the server's refusal rather than by the lock
        // screen's link.
        assertEquals(Utils.INTENT_ACTION_UNAUTHORIZED, forgot.getIntent().getAction());
        reset(forgot, LoginActivityTest.PASSWORD);
        LpConfig config = LinphonePreferences.instance().getConfig();
        String strongPassword = config.getString("auth_info_0", "passwd", null);
        // The stored ha1 must match what PasswordStore computes from the user, the "localhost"
        // realm and the new password.
        assertEquals(PasswordStore.getInstance(mApp).calculateHA1(LoginActivityTest.USER, "localhost", strongPassword),
                config.getString("auth_info_0", "ha1", null));
        // A separate HTTP client with digest auth shows that the server now accepts the new strong
        // password.
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new DigestAuthenticator(new Credentials(LoginActivityTest.USER, strongPassword))).build();
        try (Response response = client.newCall(new Request.Builder().url("https://localhost/").build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    // The launcher once it asks for the app password.
    private Activity lockScreen() {
        // The launcher found may be closing (the app can start it again), so the loop waits up to
        // 60 seconds for it to either finish or show the prompt, and moves on to the next launcher
        // if it finished.
        Activity launcher;
        do {
            // shown is a fresh variable on each pass because the lambda cannot capture launcher,
            // which is reassigned.
            Activity shown = launcher = LoginActivityTest.followTo(mHost, LauncherActivity.class);
            mHost.waitUntil(() -> shown.isFinishing() || shown.findViewById(R.id.splash_password_root).isShown(), 60);
        } while (launcher.isFinishing());
        return launcher;
    }

    // Types the token, resets and waits for the app password screen.
    private Activity reset(Activity forgot, String token) throws Exception {
        ((EditText) forgot.findViewById(R.id.forgot_password_token)).setText(token);
        forgot.findViewById(R.id.forgot_password_reset).performClick();
        // Allows up to 60 seconds for the reset request to finish before the app password screen
        // opens.
        Activity create = mHost.follow(60);
        // On failure, the message describes the forgot screen's state.
        assertTrue(AppHost.describe(forgot), create instanceof CreatePasswordActivity);
        assertTrue(forgot.isFinishing());
        String strongPassword = LinphonePreferences.instance().getStrongPassword();
        // A new strong password is generated; the token is not kept as the password.
        assertNotEquals(token, strongPassword);
        // The same strong password must be in both the linphone config and PasswordStore.
        assertEquals(strongPassword, LinphonePreferences.instance().getConfig().getString("auth_info_0", "passwd", null));
        assertEquals(strongPassword, PasswordStore.getInstance(mApp).getPassword());
        return create;
    }
}
