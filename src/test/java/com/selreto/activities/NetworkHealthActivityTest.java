/*
 * A Robolectric test that starts the app for a logged-in user and walks from the settings tab to
 * the network health screen. It runs the check, then verifies the figures on screen, the plain
 * JSON report and its encrypted copy. Finally it shares the report to a contact, which must open a
 * chat that uploads it. openNetworkHealth does the navigation, and await polls the shared AppHost
 * for up to 60. After each test, stopApp stops MasterService and has the host run its started
 * services.
 */
package com.selreto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.fragments.SettingsFragment;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Network health from the settings tab, reached from the app's start (LauncherActivity, with the
 * account as log-in leaves it), against the HTTPS stand-in and the XMPP server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkHealthActivityTest {
    // The other job tests log alice, bob and carol in to the shared XMPP server.
    private static final String USER = "dave";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void stopApp() {
        // The intent names MasterService as its component, so stopService targets that service
        // whatever the action is.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void reportOfStatusPagePingAndTransfersIsEncryptedAndSharedToAContact() throws Exception {
        NetworkHealthActivity health = openNetworkHealth();
        // The ping needs the XMPP connection, which the app opens after its start.
        await(() -> XMPPConnection.mConnection != null && XMPPConnection.mConnection.isAuthenticated());
        // The check can only start once the XMPP connection is authenticated, which the await just
        // above ensures.
        health.findViewById(R.id.btn_network_health_start).performClick();
        // The stats card becoming visible is the signal that every result below has been filled
        // in.
        await(() -> health.findViewById(R.id.cardView_network_health_stats).getVisibility() == View.VISIBLE);

        assertEquals("localhost", text(health, R.id.textview_server));
        // The timings vary from run to run, so only their shape is checked, for example "37 ms".
        assertTrue(text(health, R.id.textview_round_trip_time).matches("\\d+ ms"));
        assertTrue(text(health, R.id.textview_xmpp_ping).matches("\\d+ ms"));
        // The stand-in's build of the app (2 000 000 bytes), down and up again.
        assertEquals("1.95 MB", text(health, R.id.textview_downloaded_file_size));
        assertEquals("1.95 MB", text(health, R.id.textview_uploaded_file_size));
        // The report is read as UTF-8 from the files directory and must parse as a JSON object
        // with "server" and "upload" keys.
        String report = Files.asCharSource(new File(mApp.getFilesDir(), "network_health_report.txt"), StandardCharsets.UTF_8).read();
        JSONObject json = new JSONObject(report);
        assertEquals("localhost", json.getString("server"));
        assertEquals("1.95 MB", json.getJSONObject("upload").getString("file size"));
        // In the secure storage, encrypted with its key.
        File encrypted = new File(mApp.getFilesDir(), "secure_storage/network_health_report.txt");
        File decrypted = new File(mApp.getCacheDir(), "report.txt");
        // A 0 return is taken as success; the key comes from PasswordStore, so decrypting the copy
        // in secure storage proves it was encrypted with that key.
        assertEquals(0, LinphoneManager.getLc().decryptFileToPath(encrypted.getPath(), decrypted.getPath(),
                PasswordStore.getInstance(mApp).getSecureStorageKey()));
        // Equal text shows that the encrypted file holds exactly the plain report.
        assertEquals(report, Files.asCharSource(decrypted, StandardCharsets.UTF_8).read());

        health.findViewById(R.id.btn_share).performClick();
        // Share must start the contacts picker within 5, and follow returns it.
        Activity contacts = mHost.follow(5);
        assertTrue(contacts instanceof FragmentContainerActivity);
        RecyclerView list = contacts.findViewById(R.id.contacts_list);
        // Contacts load asynchronously, so the row is polled for until it is bound.
        await(() -> contactRow(list, "Alice Anders") != null);
        contactRow(list, "Alice Anders").performClick();
        Activity chat = mHost.follow(5);
        assertTrue(chat instanceof XMPPChatActivity);
        assertEquals("alice@localhost", chat.getIntent().getStringExtra("SipUri"));
        // The chat receives the encrypted file as fileFromStorage, not the plain report.
        assertEquals(encrypted, chat.getIntent().getSerializableExtra("fileFromStorage"));
        // The report, some hundred bytes, goes as a file message: uploaded, its URL in the message.
        await(() -> ChatMediaTest.lastPayload("alice@localhost") != null
                && !Utils.extractValueFromTag(ChatMediaTest.lastPayload("alice@localhost"), "url").isEmpty());
    }

    /** Starts the app as log-in leaves it (account, passwords) and opens network health from the settings tab. */
    private NetworkHealthActivity openNetworkHealth() throws Exception {
        // The account and both passwords are stored first, so that the launcher skips log-in.
        LoginActivityTest.loggedIn(mApp, USER, "dave-pass-4", "app-pass-4");
        mHost.start(LauncherActivity.class, null);
        // followTo passes through whatever the launcher starts until a DialerActivity appears.
        DialerActivity dialer = LoginActivityTest.followTo(mHost, DialerActivity.class);
        dialer.findViewById(R.id.dialer_activity_navigation_settings).performClick();
        await(() -> dialer.getSupportFragmentManager().findFragmentById(R.id.dialer_activity_fragment_container)
                instanceof SettingsFragment);
        RecyclerView settings = ((SettingsFragment) dialer.getSupportFragmentManager()
                .findFragmentById(R.id.dialer_activity_fragment_container)).getListView();
        // The preference adapter maps the network health key to its row position.
        int row = ((PreferenceGroup.PreferencePositionCallback) settings.getAdapter())
                .getPreferenceAdapterPosition(dialer.getString(R.string.pref_key_network_health));
        // A RecyclerView only creates holders for laid-out rows, so the list is scrolled first and
        // the holder is awaited before clicking.
        settings.scrollToPosition(row);
        await(() -> settings.findViewHolderForAdapterPosition(row) != null);
        settings.findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity health = mHost.follow(5);
        assertTrue(health instanceof NetworkHealthActivity);
        return (NetworkHealthActivity) health;
    }

    /**
     * Only attached children are scanned, so a contact scrolled off screen yields null. The result
     * is the row's clickable root, not its name view.
     */
    private static View contactRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView fullName = list.getChildAt(i).findViewById(R.id.item_contact_single_fullname);
            // contentEquals compares the characters of any CharSequence, so styled text still
            // matches an exact name.
            if (fullName != null && name.contentEquals(fullName.getText())) {
                return list.getChildAt(i).findViewById(R.id.contact_single_root);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier condition) {
        // A false result from waitUntil fails the test at this call.
        assertTrue(mHost.waitUntil(condition, 60));
    }
}
