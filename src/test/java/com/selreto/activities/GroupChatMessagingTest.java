package com.selreto.activities;

import static com.selreto.XmppConnectionTest.logIn;
import static com.selreto.XmppConnectionTest.logOut;
import static com.selreto.XmppConnectionTest.startApp;
import static com.selreto.activities.CallsTest.chooseDialogItem;
import static com.selreto.activities.CallsTest.rowWithText;
import static com.selreto.activities.CallsTest.stopApp;
import static com.selreto.activities.CallsTest.text;
import static com.selreto.activities.GroupChatActivityTest.addCarol;
import static com.selreto.activities.GroupChatActivityTest.awaitView;
import static com.selreto.activities.GroupChatActivityTest.create;
import static com.selreto.activities.GroupChatActivityTest.pickBob;
import static com.selreto.activities.GroupChatActivityTest.rename;
import static com.selreto.activities.GroupChatActivityTest.room;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPDiscoverItems;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Messages between the members of a group, from the app's start. The users log in one after the
 * other in one app (the crypto library holds one user at a time), so the other member gets the
 * room's messages from the server's storage (MUC/Sub).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMessagingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;

    @After
    public void tearDown() {
        stopApp(mApp, mHost);
    }

    /**
     * alice writes to a group with bob, adds carol and renames it; her message info lists bob.
     * Bob's app decrypts the message, shows it with the addition under the new name and tells the
     * server he read it; from the sender's name he messages or calls her, and he replies to it.
     * Alice's app decrypts the reply, and her message info has bob's read receipt.
     */
    @Test
    public void aGroupMessageReachesTheMemberWhoReadsItAndAnswersTheSender() throws Exception {
        // Frames come with the clock, as on a device: the message info screen keeps asking for them.
        ShadowChoreographer.setPaused(true);
        mHost = startApp();
        // Bob's app publishes his keys, and carol's hers (she is added later).
        logOut(mHost, logIn(mHost, "bob", "bob-pass-2"));
        logOut(mHost, logIn(mHost, "carol", "carol-pass-3"));

        DialerActivity dialer = logIn(mHost, "alice", "alice-pass-1");
        GroupChatActivity group = create(mHost, pickBob(mHost, dialer), "Friends");
        String room = room(group);
        String text = "Hello friends " + UUID.randomUUID();
        ((EditText) group.findViewById(R.id.xmpp_chat_message_input)).setText(text);
        group.findViewById(R.id.xmpp_chat_send_button).performClick();
        String messageId = lastMessageId(room);
        // The room hands it back to its sender: sent.
        await(() -> column(messageId, "status") >= 1);
        group = addCarol(mHost, group);
        rename(mHost, group, "Friends 2");

        // Message info: it went to bob.
        RecyclerView messages = awaitView(mHost, group, R.id.xmpp_chat_message_list);
        await(() -> rowWithText(messages, text) != null);
        rowWithText(messages, text).findViewById(R.id.chat_message_card).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(messages.getAdapter(), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.chat_menu_message_info, 0);
        RecyclerView sentTo = awaitView(mHost, group, R.id.rvParticipantsSent);
        // Bob, by his name in the phonebook (or his username while the phonebook is empty).
        await(() -> rowWithText(sentTo, "Bob Brown") != null || rowWithText(sentTo, "bob") != null);
        group.onBackPressed();
        group.finish();
        logOut(mHost, dialer);

        // Bob's app takes it from the room and decrypts it; the group, under its new name, shows
        // it and carol's addition, and the server learns that he read it.
        dialer = logIn(mHost, "bob", "bob-pass-2");
        await(() -> column(messageId, "direction") == 0);
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getMessageByMessageId(messageId)) {
            assertTrue(c.moveToLast());
            String stored = PasswordStore.getInstance(mApp).decryptMessage(c.getString(c.getColumnIndexOrThrow("message")));
            assertEquals(text, Utils.extractValueFromTag(stored, "message"));
        }
        AppCompatActivity bobsGroup = mHost.start(GroupChatActivity.class, new Intent(mApp, GroupChatActivity.class)
                .putExtra(Utils.INTENT_OPEN_CHAT_ADDRESS, room));
        RecyclerView received = awaitView(mHost, bobsGroup, R.id.xmpp_chat_message_list);
        await(() -> rowWithText(received, text) != null);
        await(() -> AppHost.describe(bobsGroup).toLowerCase().contains("added carol"));
        assertEquals("Friends 2", String.valueOf(bobsGroup.getSupportActionBar().getTitle()));
        await(() -> column(messageId, "read") == 1);

        // From the sender's name: a private chat with her, then a call.
        View sender = rowWithText(received, text).findViewById(R.id.groupchat_from_user_text);
        Dialog before = ShadowDialog.getLatestDialog();
        sender.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        chooseDialogItem(0);
        Activity chat = mHost.follow(5);
        assertTrue(String.valueOf(chat), chat instanceof XMPPChatActivity && !(chat instanceof GroupChatActivity));
        assertEquals("alice@localhost", room(chat));
        chat.finish();
        Dialog options = ShadowDialog.getLatestDialog();
        sender.performClick();
        await(() -> ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog().isShowing());
        chooseDialogItem(1);
        Activity outgoing = mHost.follow(5);
        assertTrue(String.valueOf(outgoing), outgoing instanceof OutgoingCallActivity);
        Activity inCall = mHost.follow(10);
        assertTrue(String.valueOf(inCall), inCall instanceof InCallActivity);
        inCall.findViewById(R.id.in_call_hangup).performClick();
        await(() -> LinphoneManager.getLc().getCallsNb() == 0);

        // Back in the group, he replies to it.
        await(() -> inCall.isFinishing() && rowWithText(received, text) != null);
        rowWithText(received, text).findViewById(R.id.chat_message_card).performLongClick();
        ActionMode bobsMode = ReflectionHelpers.getField(received.getAdapter(), "mActionMode");
        bobsMode.getMenu().performIdentifierAction(R.id.chat_menu_reply, 0);
        String reply = "Hi alice " + UUID.randomUUID();
        ((EditText) bobsGroup.findViewById(R.id.xmpp_chat_message_input)).setText(reply);
        bobsGroup.findViewById(R.id.xmpp_chat_send_button).performClick();
        await(() -> rowWithText(received, reply) != null
                && text.equals(text(rowWithText(received, reply), R.id.chat_replied_text)));
        String replyId = lastMessageId(room);
        await(() -> column(replyId, "status") >= 1);
        bobsGroup.finish();
        logOut(mHost, dialer);

        // Alice's app decrypts his reply to her message; her message info shows it read by bob.
        logIn(mHost, "alice", "alice-pass-1");
        await(() -> column(replyId, "direction") == 0);
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getMessageByMessageId(replyId)) {
            assertTrue(c.moveToLast());
            String stored = PasswordStore.getInstance(mApp).decryptMessage(c.getString(c.getColumnIndexOrThrow("message")));
            assertEquals(reply, Utils.extractValueFromTag(stored, "message"));
            assertEquals(messageId, Utils.extractValueFromTag(stored, "reply"));
        }
        List<QXMPPDiscoverItems.Item> receipts = QXMPPExtensions.getMUCReceipts(XMPPConnection.mConnection,
                Collections.singletonList(messageId), QXMPPExtensions.MUC_RECEIPT_TYPE_DETAILS);
        assertEquals(1, receipts.size());
        assertEquals("bob@localhost", receipts.get(0).getEntityID().toString());
        assertEquals("R", receipts.get(0).getState());
    }

    private String lastMessageId(String jid) {
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData(jid)) {
            assertTrue(c.moveToLast());
            return c.getString(c.getColumnIndexOrThrow("messageId"));
        }
    }

    /** A column of the stored message, or MIN_VALUE. */
    private int column(String messageId, String column) {
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getMessageByMessageId(messageId)) {
            return c.moveToLast() ? c.getInt(c.getColumnIndexOrThrow(column)) : Integer.MIN_VALUE;
        }
    }

    private void await(BooleanSupplier condition) {
        GroupChatActivityTest.await(mHost, condition);
    }
}
