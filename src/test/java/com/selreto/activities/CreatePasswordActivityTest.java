/*
 * Seeds an account without an app password, starts LauncherActivity and follows it to
 * CreatePasswordActivity. A too-short password, then a mismatched confirmation, must each put an
 * error on the right field. A matching pair must then open DialerActivity and be stored in
 * PasswordStore.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app password after log-in (needs the stand-in servers): with an account but no app password
 * the main screen asks for one; the app then starts again into the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePasswordActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    /**
     * Stops MasterService after each test, then has the host run its started services.
     */
    @After
    public void stopApp() {
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void createsTheAppPasswordAndRestartsIntoTheMainScreen() throws Exception {
        // A null app password leaves the account without one.
        LoginActivityTest.loggedIn(mApp, null);
        mHost.start(LauncherActivity.class, null);
        Activity create = LoginActivityTest.followTo(mHost, CreatePasswordActivity.class);
        EditText password = create.findViewById(R.id.create_passwordBox);
        EditText confirm = create.findViewById(R.id.confirm_create_passwordBox);

        // Seven characters is refused as too short, while the ten-character "app-pass-3" passes
        // the length check.
        password.setText("app-pas");
        create.findViewById(R.id.create_password_confirm).performClick();
        assertEquals(create.getString(R.string.password_too_short), String.valueOf(password.getError()));
        password.setText("app-pass-3");
        // Equal lengths but different text: the error goes on the confirmation field, not the
        // first one.
        confirm.setText("app-pass-4");
        create.findViewById(R.id.create_password_confirm).performClick();
        assertEquals(create.getString(R.string.password_mismatch), String.valueOf(confirm.getError()));
        confirm.setText("app-pass-3");
        create.findViewById(R.id.create_password_confirm).performClick();

        Activity dialer = LoginActivityTest.followTo(mHost, DialerActivity.class);
        // The password screen closes once the main screen is reached.
        assertTrue(create.isFinishing());
        assertTrue(mHost.waitUntil(() -> dialer.findViewById(R.id.dialer_activity_navigation_bar).isShown(), 10));
        // The value typed is what PasswordStore keeps as the local password.
        assertEquals("app-pass-3", PasswordStore.getInstance(mApp).getLocalPassword());
    }
}
