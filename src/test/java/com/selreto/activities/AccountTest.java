/*
 * Drives the settings tab of the main screen through AppHost, which runs the app's activities,
 * services and main looper under Robolectric. Each test first calls openSettings, which logs the
 * user in, follows the launcher to DialerActivity and waits for the settings list. It then finds a
 * row by its visible text and checks what the row shows or what it opens. Polling goes through
 * mHost.waitUntil so the app's background work can finish. stopApp stops the app's master service
 * after each test, because static state lives on between the tests of the class.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.fragments.SettingsFragment;
import com.selreto.helpers.ContactsProvider;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LpConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The account's rows of the settings tab, for a logged-in user (needs the stand-in servers): the
 * account and its certificate, the app password, the about screen and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The app password openSettings logs in with. changesTheAppPassword enters its "not-" prefixed
     * form as the wrong current password and checks that the stored password is still this one.
     */
    private static final String APP_PASSWORD = "app-pass-7";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance. Robolectric creates a new instance for each test, but the
     * AppHost constructor only starts the content providers on its first call in the JVM.
     */
    private final AppHost mHost = new AppHost();

    @After
    public void stopApp() {
        // setClass gives the intent a component, which destroyStoppedServices needs: it looks up
        // the running service by the component's class name.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        // runStartedServices destroys the services stopped since the last call before it runs any
        // new ones, so MasterService is torn down here.
        mHost.runStartedServices();
        // Robolectric keeps one JVM for all of this class's tests, so process-wide singletons such
        // as ContactsProvider outlive a single test.
        ContactsProvider.clearIfInitialised();
    }

    @Test
    public void showsTheAccountAndItsCertificateAndRefreshesIt() throws Exception {
        DialerActivity dialer = openSettings();
        View account = row(dialer, "carol@localhost");
        assertEquals("Carol Clark", text(account, R.id.pref_account_fullname));
        assertEquals("CC", text(account, R.id.pref_account_avatar));
        View certificate = row(dialer, "My certificate");
        assertEquals(dialer.getString(R.string.certificate_installed), text(certificate, android.R.id.summary));

        File clientPem = new File(mApp.getFilesDir(), "client.pem");
        // The serial number is taken as hex, so it can be matched against the "Serial number:"
        // text in the dialog and compared after the refresh.
        String serial = readCert(clientPem).getSerialNumber().toString(16);
        certificate.findViewById(android.R.id.title).performClick();
        assertTrue(mHost.waitUntil(() -> dialogMessage().contains("Serial number: " + serial), 5));
        ShadowDialog.getLatestDialog().dismiss();

        certificate.findViewById(R.id.refresh_certificate).performClick();
        View refreshed = certificate;
        // The refresh can take up to 60 seconds. The test waits until the certificate row's
        // summary changes to the success string.
        assertTrue(mHost.waitUntil(() -> dialer.getString(R.string.settings_refresh_certificates_success)
                .equals(text(refreshed, android.R.id.summary)), 60));
        X509Certificate enrolled = readCert(clientPem);
        assertNotEquals(serial, enrolled.getSerialNumber().toString(16));
        // verify throws if the signature does not match the root CA's key. That exception fails
        // the test, so the new certificate must be issued by that CA.
        enrolled.verify(readCert(new File(mApp.getFilesDir(), "rootca.pem")).getPublicKey());

        // The same details on their own screen (nothing in the app opens it).
        Activity view = mHost.start(ViewCertificateActivity.class, new Intent(mApp, ViewCertificateActivity.class)
                .putExtra(ViewCertificateActivity.BUNDLE_ARG_CERTIFICATE_PATH, clientPem.getPath()));
        // describe(view) is the assertion message, so a failure prints what the screen showed.
        assertTrue(AppHost.describe(view), mHost.waitUntil(() -> dialogMessage().contains("Serial number: " + enrolled.getSerialNumber().toString(16)), 5));
    }

    @Test
    public void changesTheAppPassword() throws Exception {
        DialerActivity dialer = openSettings();
        row(dialer, "Change password").performClick();
        Activity change = mHost.follow(5);
        assertTrue(change instanceof PasswordChangeActivity);
        EditText current = change.findViewById(R.id.password_change_current_password);
        current.setText("not-" + APP_PASSWORD);
        ((EditText) change.findViewById(R.id.password_change_new_password)).setText("app-pass-8");
        ((EditText) change.findViewById(R.id.password_change_confirm_new_password)).setText("app-pass-8");
        change.findViewById(R.id.password_change_confirm).performClick();
        // String.valueOf makes a null error the text "null". It also turns the CharSequence into a
        // String, so assertEquals compares text rather than types.
        assertEquals(change.getString(R.string.change_password_incorrect), String.valueOf(current.getError()));
        assertEquals(APP_PASSWORD, PasswordStore.getInstance(mApp).getLocalPassword());

        current.setText(APP_PASSWORD);
        change.findViewById(R.id.password_change_confirm).performClick();
        assertEquals(change.getString(R.string.pref_password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        assertEquals("app-pass-8", PasswordStore.getInstance(mApp).getLocalPassword());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        DialerActivity dialer = openSettings();
        row(dialer, "About").performClick();
        Activity about = mHost.follow(5);
        assertTrue(about instanceof AboutActivity);
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("3.9.5", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
    }

    @Test
    public void logsOutToTheLogInScreen() throws Exception {
        DialerActivity dialer = openSettings();
        row(dialer, dialer.getString(R.string.settings_logout_alert_confirm)).performClick();
        // Idling the main looper lets the click's work run and show the confirmation dialog before
        // its positive button is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LoginActivityTest.followTo(mHost, LoginActivity.class);
        assertTrue(dialer.isFinishing());
        assertEquals(LoginActivityTest.USER, mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).getString("previousUser", null));
        LpConfig config = LinphonePreferences.instance().getConfig();
        assertNull(config.getString("proxy_0", "reg_identity", null));
        assertNull(config.getString("auth_info_0", "username", null));
        assertTrue(LinphonePreferences.instance().isFirstLaunch());
        assertFalse(LinphonePreferences.instance().isAppLocked());
    }

    // From the launcher to the settings tab of the main screen, once the phonebook is in.
    private DialerActivity openSettings() throws Exception {
        LoginActivityTest.loggedIn(mApp, APP_PASSWORD);
        mHost.start(LauncherActivity.class, null);
        DialerActivity dialer = LoginActivityTest.followTo(mHost, DialerActivity.class);
        assertTrue(mHost.waitUntil(() -> ContactsProvider.getInstance().getRegisteredAccount() != null, 30));
        dialer.findViewById(R.id.dialer_activity_navigation_settings).performClick();
        // getListView is null until the fragment has created its view. Waiting for it here lets
        // row() use it directly.
        assertTrue(mHost.waitUntil(() -> settings(dialer) != null && settings(dialer).getListView() != null, 5));
        return dialer;
    }

    private static SettingsFragment settings(DialerActivity dialer) {
        for (Fragment fragment : dialer.getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment counts, so a fragment that is added but not yet resumed
            // returns null. The callers then keep polling.
            if (fragment instanceof SettingsFragment && fragment.isResumed()) {
                return (SettingsFragment) fragment;
            }
        }
        return null;
    }

    // The settings row showing the text, scrolled into view.
    private View row(DialerActivity dialer, String text) {
        // RecyclerView only binds rows near the screen. Each position is scrolled to and waited
        // for before its view is read. Rows are checked in adapter order, and the first one with a
        // matching text view is returned.
        RecyclerView list = settings(dialer).getListView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The lambda needs an effectively final copy of i.
            int position = i;
            list.scrollToPosition(position);
            assertTrue(mHost.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5));
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (hasText(row, text)) {
                return row;
            }
        }
        throw new AssertionError("No settings row shows " + text);
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, such as styled text. Only a
        // whole-text match counts: "About" does not match "About the app".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog showing, or a dialog without a message view, the result is "". The
        // waitUntil checks then stay false instead of throwing.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static X509Certificate readCert(File pem) throws Exception {
        try (InputStream in = new FileInputStream(pem)) {
            // generateCertificate reads the first certificate in the stream, so only the first one
            // in a PEM with several is used.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            assertNotNull(cert);
            return cert;
        }
    }
}
