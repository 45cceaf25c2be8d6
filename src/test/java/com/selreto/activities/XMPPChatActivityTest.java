package com.selreto.activities;

import static com.selreto.XmppConnectionTest.logIn;
import static com.selreto.XmppConnectionTest.logOut;
import static com.selreto.XmppConnectionTest.startApp;
import static com.selreto.activities.CallsTest.clickDialogButton;
import static com.selreto.activities.CallsTest.enrolOnServer;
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

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.QCrypto;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.models.PreKey;
import com.selreto.models.SignedPreKey;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One-to-one chats from the app's start, through its screens and the stand-in servers. The users
 * log in one after the other in one app (the crypto library holds one user at a time), so
 * messages and receipts come from the server's offline storage; or the other user is played by a
 * plain XMPP client beside the app, which shows what the sender sees.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    /** The other user's own XMPP client, when a test plays one. */
    private XMPPTCPConnection mPeer;
    /** Carol, to whom the peer writes. */
    private EntityBareJid mCarol;

    @After
    public void tearDown() {
        if (mPeer != null) {
            mPeer.disconnect();
        }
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
     * Carol has used the app and logged out; Bob logs in on it: his contacts tab lists the users of
     * the server's phonebook with no refresh.
     */
    @Test
    public void theNextUserOfTheAppGetsThePhonebook() {
        mHost = startApp();
        logOut(mHost, logIn(mHost, "carol", "carol-pass-3"));
        DialerActivity bob = logIn(mHost, "bob", "bob-pass-2");
        bob.findViewById(R.id.dialer_activity_navigation_contacts).performClick();
        await(() -> bob.findViewById(R.id.contacts_list) != null);
        RecyclerView contacts = bob.findViewById(R.id.contacts_list);
        await(() -> row(contacts, "Carol Clark") != null);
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

    /**
     * Carol's message to Bob goes sent, delivered (his client's receipt) and read (his read
     * receipt). Bob's client here is a plain XMPP client, as in the next test.
     */
    @Test
    public void theSenderSeesHerMessageDeliveredAndRead() throws Exception {
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        XMPPChatActivity chat = carolWithBobsClient(toBob);
        String hello = "Hi Bob " + UUID.randomUUID();
        send(chat, hello);
        await(() -> status("bob@localhost", hello) == Utils.XMPP_MSG_STATE_DELIVERED_TO_USER);
        // Bob reads it: a read receipt as his app sends one.
        Message read = new Message(mCarol, Message.Type.chat);
        read.addExtension(StandardExtensionElement.builder("read", "urn:xmpp:receipts").addAttribute("id", next(toBob, XMPPChatActivityTest::plain).getStanzaId()).build());
        ChatManager.getInstanceFor(mPeer).chatWith(mCarol).send(read);
        await(() -> status("bob@localhost", hello) == Utils.XMPP_MSG_STATE_READ);
    }

    /**
     * Bob's client sends Carol a message she can't decrypt (the one she sent him, under a new id):
     * her chat shows that it failed and she asks Bob to send it again. Bob's client asks in turn
     * for her message, and her app sends it again as a replacement of the first.
     */
    @Test
    public void aMessageThatFailedToDecryptIsAskedForAndSentAgain() throws Exception {
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        XMPPChatActivity chat = carolWithBobsClient(toBob);
        send(chat, "Hi Bob " + UUID.randomUUID());
        Message hello = next(toBob, XMPPChatActivityTest::plain);

        Message garbled = new Message(mCarol, Message.Type.chat);
        garbled.setBody(hello.getBody());
        garbled.setStanzaId(UUID.randomUUID().toString());
        DeliveryReceiptRequest.addTo(garbled);
        ChatManager.getInstanceFor(mPeer).chatWith(mCarol).send(garbled);
        RecyclerView messages = chat.findViewById(R.id.xmpp_chat_message_list);
        String failed = mApp.getString(R.string.group_chat_message_decryption_failed);
        await(() -> row(messages, failed) != null);
        // Her app asked on its own as the message came in; now she asks.
        next(toBob, m -> garbled.getStanzaId().equals(resendAsked(m)));
        row(messages, failed).findViewById(R.id.chat_text_message_resend).performClick();
        next(toBob, m -> garbled.getStanzaId().equals(resendAsked(m)));

        // Bob's client asks for Carol's message as his app does when it can't decrypt one.
        Message resend = new Message(mCarol, Message.Type.chat);
        resend.setBody("");
        resend.setStanzaId(UUID.randomUUID().toString());
        resend.addExtension(StandardExtensionElement.builder("command", Utils.XMPP_RESEND_COMMAND_ELEMENT_NAMESPACE).addAttribute("msg-id", hello.getStanzaId()).build());
        ChatManager.getInstanceFor(mPeer).chatWith(mCarol).send(resend);
        next(toBob, m -> m.getExtension("command", "db:replace") != null
                && hello.getStanzaId().equals(((StandardExtensionElement) m.getExtension("command", "db:replace")).getAttributeValue("msg-id")));
    }

    /**
     * Carol's message to Erin, who has never used the app, fails: Erin has no certificate or keys
     * yet. Once Erin's device has enrolled and published its keys, Carol taps the message's
     * status and it goes again.
     */
    @Test
    public void aFailedMessageIsResentFromItsStatus() throws Exception {
        // Erin has never used the app: the key server holds no certificate or keys of hers (a run
        // before this one may have left some in the stand-in's state).
        for (String file : new String[] {"cert.pem", "key.pem", "keys.json"}) {
            Files.deleteIfExists(Paths.get("../stubs/server/target/state/users/erin", file));
        }
        mHost = startApp();
        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = newChatWith(dialer, "Erin Evans");
        String hello = "Hi Erin " + UUID.randomUUID();
        send(chat, hello);
        await(() -> status("erin@localhost", hello) == Utils.XMPP_MSG_STATE_ERROR);

        enrolAndPublishKeys("erin", "erin-pass-5");
        RecyclerView messages = chat.findViewById(R.id.xmpp_chat_message_list);
        await(() -> row(messages, hello) != null);
        row(messages, hello).findViewById(R.id.chat_text_message_status).performClick();
        await(() -> status("erin@localhost", hello) == Utils.XMPP_MSG_STATE_SENT_TO_SERVER);
    }

    // ---------------------------------------------------------------- steps

    /**
     * Bob's app publishes his keys and is given his client certificate, with which his other
     * client then logs in, as a plain XMPP client getting its chat messages in toBob; Carol logs in
     * to the app and opens a new chat with Bob.
     */
    private XMPPChatActivity carolWithBobsClient(BlockingQueue<Message> toBob) throws Exception {
        mHost = startApp();
        DialerActivity bob = logIn(mHost, "bob", "bob-pass-2");
        SSLContext bobTls = QCryptoManager.getClientCertSSLContext(trustedCas());
        logOut(mHost, bob);
        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        mPeer = peer("bob", bobTls, toBob);
        mCarol = JidCreate.entityBareFrom("carol@localhost");
        return newChatWithBob(dialer);
    }

    /**
     * The next message to the peer that is wanted; others before it (the app's answers to what an
     * earlier test left in the server's offline storage) are passed over.
     */
    private Message next(BlockingQueue<Message> got, Predicate<Message> wanted) {
        Message[] found = new Message[1];
        await(() -> {
            for (Message m = got.poll(); m != null; m = got.poll()) {
                if (wanted.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether the message is an ordinary one of the app's (it asks for a delivery receipt). */
    private static boolean plain(Message message) {
        return DeliveryReceiptRequest.from(message) != null;
    }

    /** The id of the message whose resend the message asks for (the app's db:resend command), or null. */
    private static String resendAsked(Message message) {
        StandardExtensionElement command = (StandardExtensionElement) message.getExtension("command", Utils.XMPP_RESEND_COMMAND_ELEMENT_NAMESPACE);
        return command == null ? null : command.getAttributeValue("msg-id");
    }

    /**
     * The user's device gets its certificate and publishes its keys as the app does at log-in;
     * the keys are this app's (the stand-in crypto library keeps one key file for every user).
     */
    private static void enrolAndPublishKeys(String user, String password) throws Exception {
        enrolOnServer(user, password);
        QCrypto crypto = QCrypto.getInstance();
        SignedPreKey signed = crypto.getSignedPreKey();
        JSONArray preKeys = new JSONArray();
        for (PreKey preKey : crypto.genPreKeys()) {
            preKeys.put(new JSONObject().put("keyId", preKey.id).put("publicKey", Base64.getEncoder().encodeToString(preKey.key)));
        }
        JSONObject keys = new JSONObject()
                .put("identityKey", Base64.getEncoder().encodeToString(crypto.getIdKey()))
                .put("signedPreKey", new JSONObject().put("keyId", signed.id)
                        .put("publicKey", Base64.getEncoder().encodeToString(signed.key))
                        .put("signature", Base64.getEncoder().encodeToString(signed.signature)))
                .put("preKeys", preKeys);
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new DigestAuthenticator(new Credentials(user, password))).build();
        try (Response response = client.newCall(new Request.Builder().url("https://localhost/v2/keys/")
                .put(RequestBody.create(MediaType.parse("application/json"), keys.toString())).build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** The CAs this JVM trusts (the tests' trust store holds the stand-in root CA). */
    private static TrustManager[] trustedCas() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    /**
     * The user's other device: a plain XMPP client logged in as the app logs in (client
     * certificate, SASL EXTERNAL), with resource "peer", answering delivery receipt requests as the
     * app does; the chat messages with a body it gets (not the receipts) go to got.
     */
    private static XMPPTCPConnection peer(String user, SSLContext tls, BlockingQueue<Message> got) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, "")
                .setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setResource("peer")
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier((host, session) -> host.equals("localhost"))
                .performSaslExternalAuthentication(tls)
                .setAuthzid(JidCreate.entityBareFrom(user + "@localhost"))
                .build());
        DeliveryReceiptManager.getInstanceFor(peer).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        peer.addAsyncStanzaListener(stanza -> got.add((Message) stanza), new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
        peer.connect().login();
        return peer;
    }

    /** The chat list's new chat button, the contacts picker, Bob. */
    private XMPPChatActivity newChatWithBob(DialerActivity dialer) {
        return newChatWith(dialer, "Bob Brown");
    }

    /** The chat list's new chat button, the contacts picker, the contact with the name. */
    private XMPPChatActivity newChatWith(DialerActivity dialer, String name) {
        dialer.findViewById(R.id.new_chat_button).performClick();
        Activity picker = followTo(mHost, FragmentContainerActivity.class);
        RecyclerView contacts = picker.findViewById(R.id.contacts_list);
        await(() -> row(contacts, name) != null);
        row(contacts, name).findViewById(R.id.contact_single_root).performClick();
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
