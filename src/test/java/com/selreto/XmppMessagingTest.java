package com.selreto;

import static com.selreto.XmppConnectionTest.logIn;
import static com.selreto.XmppConnectionTest.logOut;
import static com.selreto.XmppConnectionTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.selreto.activities.DialerActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.EncryptXMPPMessageTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/**
 * A message one user's app sends reaches another user's app, which decrypts and stores it (needs
 * the stand-in servers). The users log in one after the other in one app, as on a shared phone
 * (the crypto library holds one user at a time), so the message comes from offline storage.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppMessagingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aMessageReachesAnotherUserDecrypted() throws Exception {
        AppHost host = startApp();
        // Bob's app publishes his keys.
        logOut(host, logIn(host, "bob", "bob-pass-2"));

        DialerActivity dialer = logIn(host, "carol", "carol-pass-3");
        String text = "Hello Bob " + UUID.randomUUID();
        Activity chat = host.start(XMPPChatActivity.class, new Intent(mApp, XMPPChatActivity.class)
                .putExtra(Utils.INTENT_OPEN_CHAT_ADDRESS, "bob@localhost"));
        ((EditText) chat.findViewById(R.id.xmpp_chat_message_input)).setText(text);
        chat.findViewById(R.id.xmpp_chat_send_button).performClick();
        // Sent: the server has it.
        assertTrue(host.waitUntil(() -> last("bob@localhost", "status") == 1, 30));
        // The thread that encrypted it has ended.
        assertTrue(host.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(EncryptXMPPMessageTask.class.getName()))), 5));
        chat.finish();
        logOut(host, dialer);

        logIn(host, "bob", "bob-pass-2");
        assertTrue(host.waitUntil(() -> last("carol@localhost", "direction") == 0, 30));
        String messageId;
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData("carol@localhost")) {
            assertTrue(c.moveToLast());
            String stored = PasswordStore.getInstance(mApp).decryptMessage(c.getString(c.getColumnIndexOrThrow("message")));
            assertEquals(text, Utils.extractValueFromTag(stored, "message"));
            messageId = c.getString(c.getColumnIndexOrThrow("messageId"));
        }
        // A read receipt queued for it goes out and marks it read.
        XMPPConnection.addReadReceiptToSendQueue(new String[]{"carol@localhost", "carol", messageId});
        assertTrue(host.waitUntil(() -> last("carol@localhost", "read") == 1, 10));
    }

    /** A column of the last message with jid in the chat history, or MIN_VALUE. */
    private int last(String jid, String column) {
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData(jid)) {
            return c.moveToLast() ? c.getInt(c.getColumnIndexOrThrow(column)) : Integer.MIN_VALUE;
        }
    }
}
