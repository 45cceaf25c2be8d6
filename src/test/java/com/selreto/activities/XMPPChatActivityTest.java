package com.selreto.activities;

import static com.selreto.XmppConnectionTest.logIn;
import static com.selreto.XmppConnectionTest.logOut;
import static com.selreto.XmppConnectionTest.startApp;
import static com.selreto.activities.CallsTest.clickDialogButton;
import static com.selreto.activities.CallsTest.stopApp;
import static com.selreto.activities.LoginActivityTest.followTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * One-to-one chats from the app's start, through its screens and the stand-in servers. The users
 * log in one after the other in one app (the crypto library holds one user at a time), so
 * messages and receipts come from the server's offline storage.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;

    @After
    public void tearDown() {
        stopApp(mApp, mHost);
    }

    /**
     * Carol starts a chat with Bob from the contacts picker and sends him a message, which her chat
     * list shows as sent. Bob's chat list shows it unread; he finds the chat by searching, opens it
     * from the message notification, which reads it, and replies to it; then he deletes the chat
     * from his list with a swipe.
     */
    @Test
    public void aNewChatIsListedReadFromTheNotificationRepliedToAndDeleted() {
        mHost = startApp();
        // Bob's app publishes his keys.
        logOut(mHost, logIn(mHost, "bob", "bob-pass-2"));

        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = newChatWithBob(dialer);
        String hello = "Hi Bob " + UUID.randomUUID();
        send(chat, hello);
        await(() -> status("bob@localhost", hello) == Utils.XMPP_MSG_STATE_SENT_TO_SERVER);
        chat.finish();
        RecyclerView sent = dialer.findViewById(R.id.recent_chat_list);
        await(() -> listed(sent, hello));
        assertEquals("S", text(row(sent, hello), R.id.recent_chat_message_status));
        logOut(mHost, dialer);

        DialerActivity bob = logIn(mHost, "bob", "bob-pass-2");
        RecyclerView chats = bob.findViewById(R.id.recent_chat_list);
        await(() -> listed(chats, hello));
        assertEquals("1", text(row(chats, hello), R.id.recent_chat_message_status));
        SearchView search = (SearchView) ((Toolbar) bob.findViewById(R.id.dialer_activity_toolbar))
                .getMenu().findItem(R.id.contact_list_search).getActionView();
        search.setQuery("nobody", false);
        await(() -> !listed(chats, hello));
        search.setQuery("caro", false);
        await(() -> listed(chats, hello));

        // The notification posted as the message came in went when the chat list showed; a new
        // message from Carol while Bob is on the chat list posts it again.
        MasterService.instance().displayMessageNotification("carol@localhost", "carol", null);
        bob.onNewIntent(shadowOf(notification().contentIntent).getSavedIntent());
        chat = followTo(mHost, XMPPChatActivity.class);
        RecyclerView messages = chat.findViewById(R.id.xmpp_chat_message_list);
        await(() -> row(messages, hello) != null);
        // Opened, the message is read and the read receipt goes out.
        await(() -> column("carol@localhost", hello, "read") == Utils.XMPP_MSG_READ);
        act(messages, hello, R.id.chat_menu_reply);
        String reply = "Hi Carol " + UUID.randomUUID();
        send(chat, reply);
        await(() -> status("carol@localhost", reply) == Utils.XMPP_MSG_STATE_SENT_TO_SERVER);
        await(() -> row(messages, reply) != null);
        assertEquals(hello, text(row(messages, reply), R.id.chat_replied_text));
        chat.finish();

        await(() -> listed(chats, reply));
        swipe(chats, row(chats, reply));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> !listed(chats, reply));
        assertEquals(Integer.MIN_VALUE, status("carol@localhost", reply));
    }

    /**
     * Carol copies a message to Bob, forwards it to Alice and deletes it for herself, and deletes
     * another for everyone: Bob then sees the first and, instead of the other, that it was deleted.
     */
    @Test
    public void messagesAreCopiedForwardedAndDeletedForMeAndForEveryone() {
        mHost = startApp();
        logOut(mHost, logIn(mHost, "bob", "bob-pass-2"));

        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = newChatWithBob(dialer);
        RecyclerView messages = chat.findViewById(R.id.xmpp_chat_message_list);
        String first = "First " + UUID.randomUUID();
        String second = "Second " + UUID.randomUUID();
        send(chat, first);
        send(chat, second);
        await(() -> status("bob@localhost", first) == Utils.XMPP_MSG_STATE_SENT_TO_SERVER
                && status("bob@localhost", second) == Utils.XMPP_MSG_STATE_SENT_TO_SERVER);

        act(messages, first, R.id.chat_menu_copy);
        assertEquals(first, ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        act(messages, second, R.id.chat_menu_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String deleted = mApp.getString(R.string.xmpp_chat_message_deleted);
        await(() -> row(messages, deleted) != null && row(messages, second) == null);

        act(messages, first, R.id.chat_menu_forward);
        Activity picker = followTo(mHost, FragmentContainerActivity.class);
        RecyclerView contacts = picker.findViewById(R.id.contacts_list);
        await(() -> row(contacts, "Alice Anders") != null);
        row(contacts, "Alice Anders").findViewById(R.id.contact_single_root).performClick();
        XMPPChatActivity alice = followTo(mHost, XMPPChatActivity.class);
        RecyclerView forwarded = alice.findViewById(R.id.xmpp_chat_message_list);
        await(() -> row(forwarded, first) != null);
        assertTrue(row(forwarded, first).findViewById(R.id.chat_forwarded_text).isShown());
        alice.finish();

        act(messages, first, R.id.chat_menu_delete);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        await(() -> row(messages, first) == null);
        assertEquals(Integer.MIN_VALUE, status("bob@localhost", first));
        chat.finish();
        logOut(mHost, dialer);

        DialerActivity bob = logIn(mHost, "bob", "bob-pass-2");
        RecyclerView chats = bob.findViewById(R.id.recent_chat_list);
        await(() -> listed(chats, deleted));
        row(chats, deleted).findViewById(R.id.recent_chat_root).performClick();
        chat = followTo(mHost, XMPPChatActivity.class);
        RecyclerView received = chat.findViewById(R.id.xmpp_chat_message_list);
        await(() -> row(received, first) != null && row(received, deleted) != null);
        assertEquals(Integer.MIN_VALUE, status("carol@localhost", second));
    }

    // ---------------------------------------------------------------- steps

    /** The chat list's new chat button, the contacts picker, Bob. */
    private XMPPChatActivity newChatWithBob(DialerActivity dialer) {
        dialer.findViewById(R.id.new_chat_button).performClick();
        Activity picker = followTo(mHost, FragmentContainerActivity.class);
        // After a user switch the phonebook is downloaded again from the picker's menu.
        shadowOf(picker).clickMenuItem(R.id.contact_list_refresh);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        RecyclerView contacts = picker.findViewById(R.id.contacts_list);
        await(() -> row(contacts, "Bob Brown") != null);
        row(contacts, "Bob Brown").findViewById(R.id.contact_single_root).performClick();
        XMPPChatActivity chat = followTo(mHost, XMPPChatActivity.class);
        assertTrue(picker.isFinishing());
        return chat;
    }

    private static void send(XMPPChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.xmpp_chat_message_input)).setText(text);
        chat.findViewById(R.id.xmpp_chat_send_button).performClick();
    }

    /**
     * The row of the list that shows the text, or null. Rows on their way out (an item animation
     * keeps them as children of the list for a while) are left out.
     */
    private static View row(RecyclerView list, String text) {
        RecyclerView.LayoutManager rows = list.getLayoutManager();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the list shows a row with the text. */
    private static boolean listed(RecyclerView list, String text) {
        View row = row(list, text);
        return row != null && row.isShown();
    }

    /** A finger moves the row across the list. */
    private void swipe(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
    }

    /** Long-press on the message with the text, then the item of the selection's menu. */
    private void act(RecyclerView list, String text, int menuId) {
        // Any earlier selection is over.
        await(() -> ReflectionHelpers.getField(list.getAdapter(), "mActionMode") == null);
        row(list, text).findViewById(R.id.chat_message_card).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(list.getAdapter(), "mActionMode");
        assertTrue(mode.getMenu().findItem(menuId).isVisible());
        mode.getMenu().performIdentifierAction(menuId, 0);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) MasterService.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.contentIntent != null && shadowOf(notification.contentIntent).getSavedIntent().hasExtra(Utils.INTENT_OPEN_CHAT_ADDRESS)) {
                return notification;
            }
        }
        return null;
    }

    private void await(BooleanSupplier condition) {
        assertTrue("timed out", mHost.waitUntil(condition, 30));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The status of the message in the chat with jid whose text is text, or MIN_VALUE. */
    private int status(String jid, String text) {
        return column(jid, text, "status");
    }

    private int column(String jid, String text, String column) {
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData(jid)) {
            while (c.moveToNext()) {
                String stored = PasswordStore.getInstance(mApp).decryptMessage(c.getString(c.getColumnIndexOrThrow("message")));
                if (text.equals(Utils.extractValueFromTag(stored, "message"))) {
                    return c.getInt(c.getColumnIndexOrThrow(column));
                }
            }
        } catch (PasswordStore.PasswordStoreException e) {
            throw new IllegalStateException(e);
        }
        return Integer.MIN_VALUE;
    }
}
