/*
 * Drives the app from LauncherActivity to DialerActivity while the Linphone core already holds a
 * SIP chat message. It then checks that the message reached the XMPP database and appears both in
 * the chat list and in the opened XMPPChatActivity. Before the core starts, setup writes the
 * server, user and config version into ntqPrefs, the proxy and auth entries into the Linphone
 * config, and both passwords into PasswordStore. The loop follows each screen the launcher opens,
 * clicking past the root warning, until the dialer appears.
 */
package com.selreto.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.LauncherActivity;
import com.selreto.activities.RootDetectedActivity;
import com.selreto.activities.XMPPChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The one-time move of the core's SIP chats into the XMPP store at the app's start (needs the
 * HTTPS stand-in for the update check): an account as log-in leaves it, with the configuration the
 * server serves, and a SIP chat with bob kept by the core.
 */
@RunWith(RobolectricTestRunner.class)
public class SipToXmppMigrationTest {

    @Test
    public void movesTheSipChatAtStartIntoTheOneToOneChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // commit() writes synchronously, so these values are on disk before the core and the
        // launcher read them.
        SharedPreferences ntqPrefs = app.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        ntqPrefs.edit().putString("server", "127.0.0.1").putString("username", "alice")
                .putInt("com.selreto.H10.SOFTPHONE_CONFIG_VERSION", 1).commit();
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(app);
        prefs.getConfig().setString("proxy_0", "reg_identity", "sip:alice@localhost");
        prefs.getConfig().setString("auth_info_0", "username", "alice");
        prefs.getConfig().setString("auth_info_0", "domain", "localhost");
        PasswordStore.getInstance(app).savePassword("alice-pass-1");
        PasswordStore.getInstance(app).storeLocalPassword("app-pass-1");
        // These two flags finish the state in LinphonePreferences that the account setup above
        // stands for.
        prefs.firstLaunchSuccessful();
        prefs.firstRemoteProvisioningSuccessful();
        // The core must be running before a chat room can be made from it. Sending through the
        // room stores the message as a SIP chat on the core's side.
        LinphoneManager.createAndStart(app);
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneChatRoom room = lc.getChatRoom(lc.interpretUrl("bob@localhost"));
        // The text goes out in the app's XML envelope, whose messageID tag is read back later to
        // find the migrated row.
        LinphoneChatMessage hello = room.createLinphoneChatMessage(Utils.wrapTextMessageInXml("Hello Bob", Utils.NO_REPLY, false));
        room.sendChatMessage(hello);

        Activity screen = host.start(LauncherActivity.class, null);
        // Each pass asks the host for the next activity started. A null result fails the test at
        // once instead of looping.
        while (!(screen instanceof DialerActivity)) {
            // This machine counts as rooted: the warning shows, and the user goes on.
            if (screen instanceof RootDetectedActivity) {
                // By the time the warning shows, the flag has been stored as false. The default of
                // true makes a missing key fail this check.
                assertFalse(ntqPrefs.getBoolean(Utils.SIP_TO_XMPP_MIGRATION, true));
                screen.findViewById(R.id.compromised_device_btn_proceed).performClick();
            }
            screen = host.follow(60);
            assertNotNull(screen);
        }
        // Stored as every XMPP message is, its time in microseconds.
        Cursor row = new XMPPDBHelper(app).getMessageByMessageId(Utils.extractValueFromTag(hello.getText(), "messageID"));
        assertTrue(row.moveToFirst());
        assertEquals("bob@localhost", row.getString(row.getColumnIndex("remoteContact")));
        // getTime() is multiplied by 1000 before comparing, so a time of 1700000000123 must be
        // stored as 1700000000123000.
        assertEquals(String.valueOf(hello.getTime() * 1000), row.getString(row.getColumnIndex("localUtc")));

        // The chat tab lists bob's chat; it opens as a one-to-one XMPP chat.
        Activity dialer = screen;
        // The list is filled after the dialer appears, so this polls until it is bound. Exactly
        // one row means bob's chat alone.
        assertTrue(host.waitUntil(() -> dialer.findViewById(R.id.recent_chat_list) != null
                && ((RecyclerView) dialer.findViewById(R.id.recent_chat_list)).getChildCount() == 1, 10));
        RecyclerView chats = dialer.findViewById(R.id.recent_chat_list);
        assertEquals("Hello Bob", ((TextView) chats.getChildAt(0).findViewById(R.id.recent_chat_message_preview)).getText().toString());
        // Clicking the row starts the chat screen, which follow then returns.
        chats.getChildAt(0).performClick();
        Activity chat = host.follow(10);
        assertTrue(chat instanceof XMPPChatActivity);
        RecyclerView messages = chat.findViewById(R.id.xmpp_chat_message_list);
        assertTrue(host.waitUntil(() -> messages.getChildCount() == 1, 10));
        assertEquals("Hello Bob", ((TextView) messages.getChildAt(0).findViewById(R.id.chat_text_message_text)).getText().toString());
    }
}
