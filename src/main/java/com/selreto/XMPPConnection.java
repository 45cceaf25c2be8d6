/*
 * Opens a Smack XMPP session over TLS with client-certificate SASL EXTERNAL login, then registers
 * listeners for one-to-one messages, delivery and read receipts, group-room invitations and MucSub
 * pubsub events. Incoming messages are first written as raw XML into the local archive table
 * through XMPPDBHelper, and fetchArchivedStanzas later parses those rows and routes each one to
 * the one-to-one or group processor. Smack's ConnectionListener callbacks publish state into
 * MessagingService's static fields, broadcast "xmppConnectionState" locally, start the consumer
 * threads for the static send queues, and start or cancel two five-minute repeating jobs on the
 * main looper. The constructor must run before connect(), and the static queue helpers need
 * connected() to have created the queues first.
 */
package com.selreto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.events.AddedToRoomEvent;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.events.RoomDestroyedEvent;
import com.selreto.events.RoomNameChangedEvent;
import com.selreto.events.RoomTypeChangedEvent;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.ProcessXMPPMUCMessageStanza;
import com.selreto.helpers.ProcessXMPPMessageStanza;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPExtensions;
import com.selreto.network.EncryptXMPPMessageTask;
import com.selreto.network.ResendUndeliveredMessagesTask;
import com.selreto.network.SendXMPPMessageTask;
import com.selreto.network.SendXMPPReadReceiptTask;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;

import timber.log.Timber;

/**
 * Smack calls the ConnectionListener methods at the end of this class once connect() registers
 * this object on mConnection, so connection state, consumer threads and the repeating jobs all
 * follow those callbacks.
 */
public class XMPPConnection implements ConnectionListener {
    private static final String TAG = "XMPPConnection";

    /**
     * The crypto manager is fetched again on every connect() and is destroyed and set to null by
     * disconnect(), so any code that uses it checks it for null first.
     */
    public static QCryptoManager mQCryptoManager;
    /**
     * This field is static and is only assigned in the invitation listener. fetchArchivedStanzas
     * passes whatever value it holds to the one-to-one message processor.
     */
    private static ContactsProvider mContactsProvider;
    private XMPPDBHelper mdb;
    private final Context mApplicationContext;
    /**
     * This field is static, so each connect() on any instance replaces the connection that every
     * reader of this field sees.
     */
    public static XMPPTCPConnection mConnection;
    /**
     * A non-null handler means that repeating job is scheduled. The close callbacks and
     * disconnect() set the handler back to null, so the next authenticated() can schedule the job
     * again instead of stacking a second copy.
     */
    private Handler mResendHandler, mLocalArchiveHandler;
    private Runnable mResendRunnable, mLocalArchiveRunnable;
    private LocalBroadcastManager mBroadcastManager;
    private MamManager mamManager;
    private BroadcastReceiver uiThreadMessageReceiver;
    /**
     * This map lives as long as this object and is handed to ProcessXMPPMessageStanza on every
     * archive pass, so entries written in one pass are still there in the next.
     */
    private HashMap<String, Long> mSessionRefreshMap = new HashMap<String, Long>();
    /**
     * The local bare JID is built once from the stored username and domain. It is used as the
     * owner column of archive rows and as the local party in every room event posted here.
     */
    private final String mLocalJid;
    private String mUsername, mPassword;
    private final String  mDomain;
    private MultiUserChat mMultiUserChat;
    /**
     * Set by the invitation listener and by the delayed room refresh. The MucSub config branch and
     * updateLocalRoomInfo read it to fetch RoomInfo.
     */
    private MultiUserChatManager mMultiUserChatManager;
    /**
     * These threads are static so that connected() on a later connection, even one on another
     * instance, can interrupt the consumer threads started for an earlier one.
     */
    private static Thread mMessageSendingThread, mReadReceiptThread;
    /**
     * Status 104 is wrapped as a MUCUser.Status so that the MucSub config branch can test a room's
     * status set with contains().
     */
    private static final MUCUser.Status CONFIGURATION_FORM_CHANGED = MUCUser.Status.create(104);
    // Filter that matches messages containing a 'urn:xmpp:receipts' "read" extension.
    private static final StanzaFilter MESSAGES_WITH_READ_RECEIPT =
            new AndFilter(StanzaTypeFilter.MESSAGE,
                    new StanzaExtensionFilter("read", "urn:xmpp:receipts"));
    /**
     * Matches message stanzas that carry a pubsub event extension. The MucSub listener registered
     * in connect() only receives stanzas that pass this filter.
     */
    private static final StanzaFilter MUCSUB_EVENTS_FILTER =
            new AndFilter(StanzaTypeFilter.MESSAGE,
                    new StanzaExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"));


    /**
     * Written into MessagingService.sConnectionState by this class. CONNECTED is set after
     * authentication or a successful reconnection, and xmppPing only sends when the state is
     * CONNECTED. No method in this class sets AUTHENTICATED.
     */
    public enum ConnectionState
    {
        CONNECTED,
        AUTHENTICATED,
        CONNECTING,
        DISCONNECTING,
        DISCONNECTED
    }
    
    /**
     * Published through MessagingService.sXMPPState while connect(), the MucSub listener and the
     * delayed refresh are working. disconnect() sets the field to null, which is neither of these
     * two values.
     */
    public enum XMPPState
    {
        BUSY,
        DONE
    }
    
    /**
     * Only reads settings; it opens no network connection. If the password store throws, the error
     * is logged and reported, mPassword stays null, and that null is later passed to the
     * connection builder.
     */
    public XMPPConnection(Context context)
    {
        Timber.tag(TAG).d("XMPPConnection Constructor called.");

        // The application context outlives any single screen, so this long-lived connection object
        // does not keep the caller's own context alive.
        mApplicationContext = context.getApplicationContext();
        // The username comes from the "ntqPrefs" preferences in private mode (0), with an
        // empty-string default when the key is missing.
        mUsername = mApplicationContext.getSharedPreferences("ntqPrefs", 0).getString("username", "");
        // Prepare the password
        try {
            mPassword = PasswordStore.getInstance(mApplicationContext).getPassword();
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The domain comes from string resources, so it is fixed for a given build of the app.
        mDomain = context.getString(R.string.default_domain);

        mLocalJid = mUsername + "@" + mDomain;
    }

    /**
     * Builds the connection, connects and logs in, then registers all listeners. sXMPPState is set
     * to BUSY here and set back to DONE only by the delayed room refresh or the early returns
     * below.
     */
    public void connect() throws IOException, XMPPException, SmackException
    {
        Timber.tag(TAG).d("Connecting to server %s", mDomain);
        // BUSY is set before any work. Each early return below sets it back to DONE, and
        // exceptions thrown out of this method do not reset it.
        MessagingService.sXMPPState = XMPPState.BUSY;
        // Custom stanza providers are registered before the connection exists, so the parser knows
        // them from the first stanza it reads.
        QXMPPExtensions.addCustomProviders();

        // Sends the CONNECTING broadcast before any certificate or network work, so listeners see
        // progress even if a later step fails.
        connectingState();
        Context c = mApplicationContext.getApplicationContext();

        // The crypto manager is obtained without a second argument and is stored in the static
        // field that disconnect() later destroys.
        mQCryptoManager = QCryptoManager.getInstance(c, null);

        X509Certificate caCert = null;
        // Try-with-resources closes the stream. A missing "rootca.pem" in the app's files
        // directory throws FileNotFoundException, an IOException, out of connect(). A file that
        // fails to parse only logs and leaves caCert null.
        try (FileInputStream caStream = new FileInputStream(mApplicationContext.getFilesDir() + "/rootca.pem")) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caCert = (X509Certificate) cf.generateCertificate(caStream);
        } catch (final CertificateException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The anonymous trust manager can only capture effectively final locals. caCert is
        // reassigned inside the try block, so it is copied into a final variable here.
        final X509Certificate finalCaCertificate = caCert;

        // TrustManager decides which certificate you trust.
        // The server certificate is checked against the root CA only; no pinning is done.
        final TrustManager[] trustOneCertificateManager = new TrustManager[]{
                new X509TrustManager()
                {
                    @Override
                    public void checkClientTrusted(final X509Certificate[ ] chain, final String authType) {}

                    @Override
                    public void checkServerTrusted(final X509Certificate[ ] xc, final String authType) throws CertificateException {
                        Timber.tag(TAG).w("VERIFYING XMPP SERVER CERTIFICATE : Pinning is not performed");

                        final X509Certificate certificate = xc[0];
                        try {
                            certificate.checkValidity();
                            certificate.verify(finalCaCertificate.getPublicKey());
                        } catch (final CertificateException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // disconnect() runs before the rethrow, so a failed check also resets
                            // state, destroys the crypto manager and cancels the repeating jobs.
                            // The exception then aborts the TLS handshake.
                            XMPPConnection.this.disconnect();
                            throw e;
                        } catch (final NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            XMPPConnection.this.disconnect();
                            throw new CertificateException(e);
                        } catch (final InvalidKeyException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            XMPPConnection.this.disconnect();
                            throw new CertificateException(e);
                        } catch (final NoSuchProviderException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            XMPPConnection.this.disconnect();
                            throw new CertificateException(e);
                        } catch (final SignatureException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            XMPPConnection.this.disconnect();
                            throw new CertificateException(e);
                        }
                    }

                    @Override
                    public X509Certificate[ ] getAcceptedIssuers() {
                        return null;
                    }
                }
        }; // Hostname verifier.

        // Accepts a session only when the host being verified is exactly mDomain and the
        // platform's default verifier also matches the session certificate to mDomain. For
        // example, a host of "xmpp.example.org" with domain "example.org" fails the first test.
        final HostnameVerifier onlyDomainVerifier = new HostnameVerifier()
        {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                Timber.tag(TAG).d("HostnameVerifier: %s", hostname);
                return hostname.equals(mDomain)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(mDomain, session); // Verify it only belongs to our domain.
            }
        };

        // Builds the client-certificate SSL context that SASL EXTERNAL needs, using the custom
        // trust manager above. A null result ends connect() before any connection object is
        // created.
        final SSLContext userCertSSLContext = QCryptoManager.getClientCertSSLContext(trustOneCertificateManager);

        if (userCertSSLContext == null) {
            Timber.tag(TAG).d("Failed to get userCertSSLContext required for SASL EXTERNAL auth with XMPP server");
            MessagingService.sXMPPState = XMPPState.DONE;
            return;
        }

        // Hook up SASL EXTERNAL auth mechanism provider.
        QXMPPExtensions.addSASLExternalMechanism();

        // Every connection goes to port 5222 with TLS required. The host address comes from
        // Utils.getServerIP and InetAddress.getByName, which can throw UnknownHostException, an
        // IOException, out of connect(). The authzid is the same bare JID as mLocalJid.
        final XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(mUsername, mPassword)
                .setXmppDomain(mDomain)
                .setHostAddress(InetAddress.getByName(Utils.getServerIP(mApplicationContext, mDomain)))
                .setResource("H10")
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(onlyDomainVerifier)
                .setDebuggerEnabled(false)
                .performSaslExternalAuthentication(userCertSSLContext)
                .setAuthzid(JidCreate.entityBareFrom(mUsername + "@" + mDomain))
                .setCompressionEnabled(true)
                .build();

        // A new connection is built on each call and replaces the static reference. The previous
        // connection is not disconnected here.
        mConnection = new XMPPTCPConnection(config);

        // The listener is added before connect() so that connected() and authenticated() fire for
        // this first connection too, which is what starts the consumer threads and the repeating
        // jobs.
        mConnection.addConnectionListener(XMPPConnection.this);

        try {
            Timber.tag(TAG).d("Calling connect() ");
            // 30 * 1000 = 30000 ms is the wait limit for synchronous requests on this connection,
            // such as login and the room queries further down.
            mConnection.setReplyTimeout(30 * 1000);
            // connect() opens the stream and login() authenticates. Smack and XMPP exceptions from
            // either call leave this method through its throws clause, and only an interrupt is
            // handled locally.
            mConnection.connect();
            mConnection.login();
            Timber.tag(TAG).d("login() Called ");

            // Automatic reconnection is enabled only after login returns. If login is interrupted,
            // the catch below skips it and returns before any listener is registered.
            ReconnectionManager.setEnabledPerDefault(true);
            ReconnectionManager.getInstanceFor(mConnection).enableAutomaticReconnection();
        } catch (InterruptedException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            MessagingService.sXMPPState = XMPPState.DONE;
            return;
        }

        // A one-to-one message is not processed directly: its raw XML is stored in the archive
        // table, and then an archive pass parses and dispatches the stored rows.
        final ChatManager chatManager = ChatManager.getInstanceFor(mConnection);

        chatManager.addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid fromJid, Message message, Chat chat) {

                Timber.tag(TAG).d("New private message received");
                Timber.tag(TAG).d("message.getBody(): %s", message.getBody());
                Timber.tag(TAG).d("message.getFrom(): %s", message.getFrom());

                String from = message.getFrom().toString();
                String remoteJid = from;
                if (from.contains("/")) {
                    String[] parts = from.split("/");
                    remoteJid = parts[0];
                    Timber.tag(TAG).d("The real jid is: %s", remoteJid);
                    Timber.tag(TAG).d("The message is from: %s", from);
                }

                XMPPDBHelper xmppdb = new XMPPDBHelper(mApplicationContext);
                // The row time is in microseconds, milliseconds multiplied by 1000, so 1500 ms
                // becomes "1500000". The insert's boolean result only controls the log line; an
                // archive pass is started either way.
                if(xmppdb.insertNewArchiveMessage(mLocalJid, remoteJid, String.valueOf(System.currentTimeMillis() * 1000), message.toXML().toString(), message.getStanzaId()))
                    Timber.tag(TAG).d("Archive message stored");
                xmppdb.close();

                // The pass runs on AsyncTask's default serial executor, so it does not block the
                // listener thread. It processes every row that getAllEntries returns, not only
                // this message.
                AsyncTask.execute(() -> fetchArchivedStanzas());
            }
        });

        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mConnection);
        // In "always" mode Smack answers every incoming message that asks for a delivery receipt,
        // with no check here.
        dm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

        // Add receipt received listener.
        dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(final Jid fromJid, final Jid toJid, final String receiptId,
                                          final Stanza receipt) {
                Timber.tag(TAG).d("-------------------------");
                Timber.tag(TAG).d("Delivery Receipt Received");
                Timber.tag(TAG).d("-------------------------");
                Timber.tag(TAG).d("receiptId %s", receiptId);
                // The event carries status code 2, delivered, for the message whose id matches
                // receiptId.
                MessageStatusChangedEvent event = new MessageStatusChangedEvent(mApplicationContext, receiptId, 2); // 2 = delivered
                EventBus.getDefault().post(event);
            }
        });

        mConnection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                // The filter given at registration only lets message stanzas through, so this cast
                // cannot meet a presence or IQ.
                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

                String from = message.getFrom().toString();
                if (from.contains("/")) {
                    String[] parts = from.split("/");
                    from = parts[0];
                }

                // The filter already requires this extension, so read is present for matching
                // stanzas. The id attribute names the message that the contact has read.
                StandardExtensionElement read = (StandardExtensionElement)message.getExtension("read", "urn:xmpp:receipts");
                if (read != null)
                {
                    String receiptId = read.getAttributeValue("id");
                    MessageStatusChangedEvent event = new MessageStatusChangedEvent(mApplicationContext, receiptId, 3);
                    // 3 = read
                    EventBus.getDefault().post(event);

                    // A read receipt for one message also marks as read every earlier message to
                    // that contact that is still in the delivered state.
                    markPreviousAsRead(from);
                }
            }
        }, MESSAGES_WITH_READ_RECEIPT);

        // Handle invitations to multi-user chat rooms
        MultiUserChatManager.getInstanceFor(mConnection).addInvitationListener((invitationConn, multiUserChat, inviter, reason, password, message, invitation) -> {
            Timber.tag(TAG).d("Received invite from: %s", inviter);

            try {
                List<HostedRoom> rooms = QXMPPExtensions.getUserRooms(mConnection, JidCreate.domainBareFrom(mDomain));
                // If getUserRooms returns null, the invitation is ignored. If no listed room
                // matches the invited room, the loop ends without joining.
                if (rooms == null)
                    return;
                for (HostedRoom r : rooms) {
                    EntityBareJid jid = r.getJid();
                    if (jid.equals(multiUserChat.getRoom())) {
                        try {
                            multiUserChat.join(Resourcepart.from(mUsername));
                            Timber.tag(TAG).d("Joined the room");

                            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("groups", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            // The set from getStringSet is copied before it is changed, because
                            // Android requires that the returned instance not be modified. The set
                            // is stored under the username as key in the "groups" file.
                            Set<String> localRoomJidList = sharedPreferences.getStringSet(mUsername, new HashSet<String>());
                            Set<String> newList = new HashSet<>(localRoomJidList);
                            newList.add(String.valueOf(multiUserChat.getRoom().asBareJid()));
                            editor.putStringSet(mUsername, newList);
                            editor.commit();

                            mMultiUserChatManager = MultiUserChatManager.getInstanceFor(mConnection);
                            RoomInfo info = mMultiUserChatManager.getRoomInfo(multiUserChat.getRoom().asEntityBareJid());
                            String name = info.getName();
                            String localRoomId = multiUserChat.getRoom().asEntityBareJidString().split("@")[0];

                            editor.putString(localRoomId, name);
                            editor.commit();

                            sharedPreferences = mApplicationContext.getSharedPreferences("groupType", 0);
                            editor = sharedPreferences.edit();
                            editor.putString(localRoomId, info.getDescription());
                            editor.commit();

                            // Store and query message archive for offline messages
                            String timestamp = null;
                            Date mamQueryStart = null;
                            // A delay stamp on the invitation serves two purposes: it sets the
                            // event time, in microseconds, and it sets the start point of the
                            // archive query below. Without a stamp, the current time is used and
                            // no archive query runs.
                            DelayInformation delay = (DelayInformation)message.getExtension("delay", "urn:xmpp:delay");
                            if (delay != null)
                            {
                                Timber.tag(TAG).d("message delay stamp: %s", delay.getStamp());
                                mamQueryStart = delay.getStamp();
                                timestamp = String.valueOf(mamQueryStart.getTime() * 1000);
                            }
                            else
                            {
                                timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                            }
                            // The inviter is shown by the part before "@", unless ContactsProvider
                            // finds a contact with that username, in which case the contact's full
                            // name is used.
                            String inviterName = inviter.toString().split("@")[0];
                            mContactsProvider = ContactsProvider.getInstance();
                            LinphoneContact contact = mContactsProvider.findContactByUsername(inviterName);
                            if (contact != null) inviterName = contact.getFullName();

                            String body = mApplicationContext.getString(R.string.group_chat_info_message_added_to_the_group, inviterName, info.getName());
                            String serialized = Utils.wrapTextMessageInXml(body, "", false);
                            // The wrapped XML holds a generated messageID tag, and that id is read
                            // back so the posted event uses the same id as its body.
                            String id = Utils.extractValueFromTag(serialized, "messageID");
                            AddedToRoomEvent addedToRoomEvent = new AddedToRoomEvent(mApplicationContext, mLocalJid, multiUserChat.getRoom().asEntityBareJidString(), 2, mUsername, timestamp, serialized, null, id, 0);
                            EventBus.getDefault().post(addedToRoomEvent);

                            // A notification appears only when there are no active calls and the
                            // invited room is not the one currently open. currentActiveRoom must
                            // not be null for this test.
                            if (LinphoneManager.getLc().getCallsNb() == 0 &&
                                    !MessagingService.currentActiveRoom.equals(multiUserChat.getRoom().asEntityBareJidString()))
                                MasterService.instance().displayMessageNotification(String.valueOf(multiUserChat.getRoom().asBareJid()), reason, null);




                            // Messages posted to the room since the delay stamp are replayed
                            // through the group processor before the MucSub subscription below is
                            // made.
                            if (delay != null)
                                queryArchive(multiUserChat.getRoom(), mamQueryStart);

                            // Subscribe room messages after storing already existing messages between last log off.
                            QXMPPExtensions.setMucSubscribe(mConnection, multiUserChat.getRoom().asBareJid(), mUsername);

                            // The client leaves the room after subscribing, so later room traffic
                            // comes in as MucSub events handled by the listener below, not through
                            // a joined room.
                            multiUserChat.leave();
                        } catch (XmppStringprepException | InterruptedException |
                                SmackException.NotConnectedException | XMPPException.XMPPErrorException |
                                SmackException.NoResponseException | MultiUserChatException.NotAMucServiceException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // The loop ends at the first matching room whether the join succeeded or
                        // failed, so one invitation is handled at most once.
                        break;
                    }
                }
            } catch (SmackException.NotConnectedException | InterruptedException | XMPPException.XMPPErrorException | SmackException.NoResponseException | XmppStringprepException e) {
                e.printStackTrace();
            }

        });

        // sXMPPState is BUSY while a pubsub event is being handled and DONE afterwards. A stanza
        // without the event extension leaves the state as it was.
        mConnection.addAsyncStanzaListener(stanza -> {
            Timber.tag(TAG).d("Received MucSub Event");

            EventElement pubsubExt = (EventElement)stanza.getExtension("event", "http://jabber.org/protocol/pubsub#event");
            if (pubsubExt != null)
            {
                MessagingService.sXMPPState = XMPPState.BUSY;
                // The event's node chooses the branch: the "messages" node carries room messages
                // to archive, and the "config" node carries room configuration changes and room
                // destruction.
                ItemsExtension event = (ItemsExtension)pubsubExt.getEvent();

                if (event.getNode().equals("urn:xmpp:mucsub:nodes:messages"))
                {
                    // getItems is typed with a wildcard, so it goes through a raw List to be
                    // treated as a list of Item.
                    for (Item item : (List<Item>) (List) event.getItems())
                    {
                        // Each item is unwrapped into standalone stanza XML, parsed, and stored in
                        // the archive under the sender's bare JID. Every item then starts its own
                        // archive pass.
                        String stanzaXml = QXMPPExtensions.mucSubMessageEventParser(item);
                        try {
                            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) PacketParserUtils.parseStanza(stanzaXml);
                            String remoteJid = message.getFrom().toString();
                            XMPPDBHelper xmppdb = new XMPPDBHelper(mApplicationContext);

                            if (remoteJid.contains("/")) {
                                String[] parts = remoteJid.split("/");
                                remoteJid = parts[0];
                            }

                            if(xmppdb.insertNewArchiveMessage(mLocalJid, remoteJid, String.valueOf(System.currentTimeMillis() * 1000), message.toXML().toString(), message.getStanzaId()))
                                Timber.tag(TAG).d("Archive message stored");
                            xmppdb.close();

                            AsyncTask.execute(() -> fetchArchivedStanzas());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (event.getNode().equals("urn:xmpp:mucsub:nodes:config"))
                {
                    for (Item item : (List<Item>) (List) event.getItems())
                    {
                        String stanzaXml = QXMPPExtensions.mucSubMessageEventParser(item);

                        // A plain substring test decides the branch. XML containing "message" is
                        // handled as a message even if it also contains "presence", because this
                        // test comes first.
                        if (stanzaXml.contains("message"))
                        {
                            try
                            {
                                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) PacketParserUtils.parseStanza(stanzaXml);

                                String remoteJid = message.getFrom().toString();

                                EntityBareJid jid = JidCreate.entityBareFrom(remoteJid);

                                MUCUser x_element = (MUCUser)message.getExtension("x", "http://jabber.org/protocol/muc#user");

                                // Only a muc#user element with status codes is checked. The name
                                // and type are refreshed when the status set contains code 104,
                                // whatever code comes first.
                                if (x_element != null && x_element.hasStatus())
                                {
                                    Set<MUCUser.Status> set = x_element.getStatus();
                                    // The first status code is logged; the whole set is checked.
                                    MUCUser.Status status = set.iterator().next();
                                    Timber.tag(TAG).d("status code: %s", status);
                                    if (set.contains(CONFIGURATION_FORM_CHANGED))
                                    {
                                        try
                                        {
                                            // Reads the current room info and updates "groups" and
                                            // "groupType" the same way updateLocalRoomInfo does,
                                            // under the local part of the sender's JID.
                                            RoomInfo info = mMultiUserChatManager.getRoomInfo(jid);
                                            String newName = info.getName();

                                            String from = remoteJid;
                                            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("groups", 0);
                                            String localGroupId = from.split("@")[0];
                                            String oldName = sharedPreferences.getString(localGroupId, "");
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString(localGroupId, newName);
                                            editor.commit();

                                            String newGroupType = info.getDescription();
                                            sharedPreferences = mApplicationContext.getSharedPreferences("groupType", 0);
                                            String oldGroupType = sharedPreferences.getString(localGroupId, "");
                                            editor = sharedPreferences.edit();
                                            editor.putString(localGroupId, newGroupType);
                                            editor.commit();

                                            // An event is posted only when an old value was stored
                                            // and it differs from the new one. With old "" and new
                                            // "Team", the value is just stored. With old "Team"
                                            // and new "Ops", a RoomNameChangedEvent is posted.
                                            if (!oldName.isEmpty() && !oldName.equals(newName))
                                            {
                                                String body = mApplicationContext.getString(R.string.group_chat_info_message_room_name_changed, oldName, newName);
                                                String serialized = Utils.wrapTextMessageInXml(body, "", false);
                                                String id = Utils.extractValueFromTag(serialized, "messageID");
                                                RoomNameChangedEvent roomNameChangedEvent = new RoomNameChangedEvent(newName, mApplicationContext, mLocalJid, jid.toString(), 2, mUsername, null, serialized, null, id, 0);
                                                EventBus.getDefault().post(roomNameChangedEvent);
                                            }

                                            if (!oldGroupType.isEmpty() && !oldGroupType.equals(newGroupType))
                                            {
                                                String body = mApplicationContext.getString(R.string.group_chat_info_message_room_type_changed, oldGroupType, newGroupType);
                                                String serialized = Utils.wrapTextMessageInXml(body, "", false);
                                                String id = Utils.extractValueFromTag(serialized, "messageID");
                                                RoomTypeChangedEvent roomTypeChangedEvent = new RoomTypeChangedEvent(mApplicationContext, mLocalJid, jid.toString(), 2, mUsername, null, serialized, null, id, 0);
                                                EventBus.getDefault().post(roomTypeChangedEvent);
                                            }
                                        }
                                        catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e)
                                        {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else if (stanzaXml.contains("presence")) {
                            try
                            {
                                // A presence with a destroy element removes the room from the
                                // "groups" set, posts a room-destroyed event and deletes the
                                // room's group crypto sessions. A presence without a muc#user
                                // element throws here and is caught below.
                                Presence message = (Presence) PacketParserUtils.parseStanza(stanzaXml);

                                MUCUser x_element = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
                                if (x_element.getDestroy() != null)
                                {
                                    // The JID inside the destroy element is used as the room key,
                                    // both for removal from the stored set and for the crypto
                                    // session cleanup.
                                    String removedRoom = x_element.getDestroy().getJid().toString();

                                    SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("groups", 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    Set<String> localRoomJidList = sharedPreferences.getStringSet(mUsername, new HashSet<String>());
                                    Set<String> newList = new HashSet<>(localRoomJidList);
                                    newList.remove(removedRoom);
                                    editor.putStringSet(mUsername, newList);
                                    editor.commit();
                                    Timber.tag(TAG).d("Removed room: %s", removedRoom);

                                    String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                                    String body = mApplicationContext.getString(R.string.group_chat_info_message_room_destroyed);
                                    String serialized = Utils.wrapTextMessageInXml(body, "", false);
                                    String id = Utils.extractValueFromTag(serialized, "messageID");

                                    RoomDestroyedEvent roomDestroyedEvent = new RoomDestroyedEvent(mApplicationContext, mLocalJid, removedRoom, 2, mUsername, timestamp, serialized, null, id, 0);
                                    EventBus.getDefault().post(roomDestroyedEvent);

                                    // The crypto manager is null after disconnect(), and in that
                                    // case session cleanup is skipped while the local room list is
                                    // still updated.
                                    if (mQCryptoManager != null)
                                    {
                                        mQCryptoManager.deleteGroupSessions(removedRoom);
                                    }
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                MessagingService.sXMPPState = XMPPState.DONE;
            }


        }, MUCSUB_EVENTS_FILTER);

        // Refresh room info and MucSub subscriptions shortly after connecting
        MessagingService.sXMPPState = XMPPState.BUSY;
        // new Handler() binds to the calling thread's Looper, so connect() must be called on a
        // thread that has one, or Handler throws. The refresh runs 1500 ms after the listeners are
        // registered.
        new Handler().postDelayed(() -> {
            try {
                mMultiUserChatManager = MultiUserChatManager.getInstanceFor(mConnection);
                List<Jid> subcribedRooms = QXMPPExtensions.getMucSubscribedRooms(mConnection);
                List<HostedRoom> rooms = QXMPPExtensions.getUserRooms(mConnection, JidCreate.domainBareFrom(mDomain));
                // A null or empty room list leaves the stored set as it is. Otherwise the stored
                // set is replaced by the server's list, so rooms missing from that list are
                // dropped locally.
                if (rooms != null && rooms.size() > 0) {
                    SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("groups", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Set<String> newList = new HashSet<>();

                    for (HostedRoom r : rooms) {
                        EntityBareJid jid = r.getJid();
                        // Each listed room gets its name and type refreshed. It is also subscribed
                        // to MucSub if it is not already among the subscribed rooms.
                        updateLocalRoomInfo(jid);

                        if (!subcribedRooms.contains(jid)) {
                            QXMPPExtensions.setMucSubscribe(mConnection, jid, mUsername);
                        }

                        newList.add(jid.toString());
                    }

                    editor.putStringSet(mUsername, newList);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // DONE is set even when the refresh threw, so the BUSY set in connect() is released in
            // both cases.
            MessagingService.sXMPPState = XMPPState.DONE;
        }, 1500);
    }

    /**
     * Uses mMultiUserChatManager, which the caller sets first. A room with no local rows gets a
     * "rejoined" event stamped with the server's last log-off value. Name and description are then
     * stored, and change events are posted only when a non-empty old value differs from the new
     * one.
     */
    private void updateLocalRoomInfo(EntityBareJid jid) {
        try {
            RoomInfo info = mMultiUserChatManager.getRoomInfo(jid);
            String newName = info.getName();

            String from = jid.toString();
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("groups", 0);

            mdb = new XMPPDBHelper(mApplicationContext);
            Cursor roomCursor = mdb.getData(from);
            try {
            // moveToLast() returns false only for an empty cursor, which means no rows are stored
            // for this room yet.
            if (!roomCursor.moveToLast())
            {
                long muc_last_log_off = QXMPPExtensions.getLastLogOff(mConnection, mUsername, mDomain);

                String body = mApplicationContext.getString(R.string.group_chat_info_message_rejoined_the_group, info.getName());
                String serialized = Utils.wrapTextMessageInXml(body, "", false);
                String id = Utils.extractValueFromTag(serialized, "messageID");
                AddedToRoomEvent addedToRoomEvent = new AddedToRoomEvent(mApplicationContext, mLocalJid, jid.toString(), 2, mUsername, String.valueOf(muc_last_log_off), serialized, null, id, 0);
                EventBus.getDefault().post(addedToRoomEvent);
            }
            } finally {
                if (!roomCursor.isClosed())
                    roomCursor.close();
                mdb.close();
            }

            String localGroupId = from.split("@")[0];
            String oldName = sharedPreferences.getString(localGroupId, "");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(localGroupId, newName);
            editor.commit();

            if (!oldName.isEmpty() && !oldName.equals(newName))
            {
                String body = mApplicationContext.getString(R.string.group_chat_info_message_room_name_changed, oldName, newName);
                String serialized = Utils.wrapTextMessageInXml(body, "", false);
                String id = Utils.extractValueFromTag(serialized, "messageID");
                RoomNameChangedEvent roomNameChangedEvent = new RoomNameChangedEvent(newName, mApplicationContext, mLocalJid, jid.toString(), 2, mUsername, null, serialized, null, id, 0);
                EventBus.getDefault().post(roomNameChangedEvent);
            }

            SharedPreferences sharedPreferencesGrpType = mApplicationContext.getSharedPreferences("groupType", 0);
            // The "groupType" file holds the room description under the room's local id, the same
            // key the invitation and MucSub handlers write.
            String oldArchivingConfig = sharedPreferencesGrpType.getString(localGroupId, "");
            String newArchivingConfig = info.getDescription();
            SharedPreferences.Editor grpTypeEditor = sharedPreferencesGrpType.edit();
            grpTypeEditor.putString(localGroupId, newArchivingConfig);
            grpTypeEditor.commit();

            if (!oldArchivingConfig.isEmpty() && !oldArchivingConfig.equals(newArchivingConfig))
            {
                String body = mApplicationContext.getString(R.string.group_chat_info_message_room_type_changed, oldArchivingConfig, newArchivingConfig);
                String serialized = Utils.wrapTextMessageInXml(body, "", false);
                String id = Utils.extractValueFromTag(serialized, "messageID");
                RoomTypeChangedEvent roomTypeChangedEvent = new RoomTypeChangedEvent(mApplicationContext, mLocalJid, jid.toString(), 2, mUsername, null, serialized, null, id, 0);
                EventBus.getDefault().post(roomTypeChangedEvent);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs one resend at once, then another every 300000 ms (5 minutes) on the main looper. The
     * null check means repeated authenticated() calls do not add more schedules.
     */
    private void resendUndeliveredMessagesHandler()
    {
        if (mResendHandler == null)
        {
            // Execute first resend immediately
            ResendUndeliveredMessagesTask resendTask = new ResendUndeliveredMessagesTask(mApplicationContext, mUsername, mDomain);
            // THREAD_POOL_EXECUTOR lets resends run in parallel with tasks waiting on AsyncTask's
            // default serial executor, such as archive passes.
            resendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            mResendHandler = new Handler(Looper.getMainLooper());
            // Post a repeated resend request using a handler.
            mResendHandler.postDelayed(mResendRunnable = new Runnable()
            {
                @Override
                public void run() {
                    Timber.tag(TAG).d("resendUndeliveredMessagesHandler called.");
                    // Schedule resend task.
                    ResendUndeliveredMessagesTask resendTask = new ResendUndeliveredMessagesTask(mApplicationContext, mUsername, mDomain);
                    resendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                    // re-schedule execution handler after 5min of this execution
                    mResendHandler.postDelayed(this, 300000L);
                }
            }, 300000L);
        }
    }

    /**
     * Follows the same pattern as the resend handler: one archive pass at once, then another every
     * 5 minutes, for as long as the handler field stays non-null.
     */
    private void localArchiveHandler()
    {
        if (mLocalArchiveHandler == null)
        {
            AsyncTask.execute(() -> fetchArchivedStanzas());

            mLocalArchiveHandler = new Handler(Looper.getMainLooper());
            // Post a repeated local archive fetch using a handler.
            mLocalArchiveHandler.postDelayed(mLocalArchiveRunnable = new Runnable()
            {
                @Override
                public void run() {
                    AsyncTask.execute(() -> fetchArchivedStanzas());

                    // re-schedule execution handler after 5min of this execution
                    mLocalArchiveHandler.postDelayed(this, 300000L);
                }
            }, 300000L);
        }
    }

    private void fetchArchivedStanzas()
    {
        Timber.tag(TAG).d("Fetching message stanzas from local archive");

        ProcessXMPPMessageStanza processMessageStanza = new ProcessXMPPMessageStanza();
        ProcessXMPPMUCMessageStanza processMUCStanza = new ProcessXMPPMUCMessageStanza();
        XMPPDBHelper xmppdb = new XMPPDBHelper(mApplicationContext);

        Cursor cursor = xmppdb.getAllEntries(xmppdb.getWritableDatabase(), "archive", true);
        if(cursor.moveToFirst()) {
            // The count-based loop pairs each iteration with one moveToNext(), so every row is
            // visited once in cursor order.
            for (int i = 0; i < cursor.getCount(); i++) {
                String stanza = cursor.getString(cursor.getColumnIndex("message"));
                String remoteJid = cursor.getString(cursor.getColumnIndex("remoteContact"));

                try
                {
                    org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) PacketParserUtils.parseStanza(stanza);

                    if (remoteJid.contains("@conference"))
                        processMUCStanza.performProcessing(mApplicationContext, message, mUsername, mDomain);
                    else
                        processMessageStanza.performProcessing(mApplicationContext, message, mUsername, mDomain, mContactsProvider, mSessionRefreshMap);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        xmppdb.close();
    }

    /**
     * Sets CONNECTING and sends the same "xmppConnectionState" broadcast as the listener
     * callbacks. Receivers are expected to read the state from MessagingService, since the intent
     * carries no extra data.
     */
    private void connectingState()
    {
        MessagingService.sConnectionState = ConnectionState.CONNECTING;
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);
    }

    /**
     * Posts a read status (3) for every message to this contact that the database still holds as
     * delivered, so the UI can update all of them from one receipt.
     */
    private void markPreviousAsRead(String from)
    {

        mdb = new XMPPDBHelper(mApplicationContext);
        Cursor cursor = mdb.getAllDeliveredStateMessages(from);
        if(cursor.moveToFirst())
        {
            for(int i = 0; i < cursor.getCount(); i++)
            {
                String reciptId = cursor.getString(cursor.getColumnIndex("messageId"));
                {
                    EventBus.getDefault().post(new MessageStatusChangedEvent(mApplicationContext, reciptId, 3));
                }

                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        mdb.close();
    }

    /**
     * Replays the room archive from mamQueryStart through MUC processing. Each further page
     * continues after the last message received, and queries repeat until the server reports the
     * result complete or returns an empty page.
     */
    private void queryArchive(EntityBareJid jid, Date mamQueryStart)
    {
        try
        {
            mamManager = MamManager.getInstanceFor(mConnection, jid);
            // The first page starts at the given date. If it is empty, nothing is processed and no
            // further page is requested.
            MamManager.MamQueryResult mamQueryResult = mamManager.queryArchiveWithStartDate(mamQueryStart);
            boolean isCompleted = mamQueryResult.mamFin.isComplete();
            ProcessXMPPMUCMessageStanza p = new ProcessXMPPMUCMessageStanza();
            if (mamQueryResult.forwardedMessages.size() >= 1)
            {
                for (int i = 0; i < mamQueryResult.forwardedMessages.size(); i++)
                {
                    Message m = (Message) mamQueryResult.forwardedMessages.get(i).getForwardedStanza();
                    // mamQueryStart is overwritten with each message's delay stamp. The
                    // microsecond value built from it is only logged and does not affect
                    // processing.
                    mamQueryStart = mamQueryResult.forwardedMessages.get(i).getDelayInformation().getStamp();
                    long timestampinms = mamQueryStart.getTime() * 1000;
                    Timber.tag(TAG).d("message from archive: %s", m.getBody());
                    Timber.tag(TAG).d("message timestamp: %s", timestampinms);

                    p.performProcessing(mApplicationContext, m, mUsername, mDomain);
                }

                while (!isCompleted && !mamQueryResult.forwardedMessages.isEmpty())
                {
                    // The next page continues after the last message of the previous page.
                    mamQueryResult = mamManager.pageNext(mamQueryResult, mamQueryResult.forwardedMessages.size());
                    for (int i = 0; i < mamQueryResult.forwardedMessages.size(); i++)
                    {
                        Message m = (Message) mamQueryResult.forwardedMessages.get(i).getForwardedStanza();
                        mamQueryStart = mamQueryResult.forwardedMessages.get(i).getDelayInformation().getStamp();
                        long timestampinms = mamQueryStart.getTime() * 1000;
                        Timber.tag(TAG).d("message from archive: %s", m.getBody());
                        Timber.tag(TAG).d("message timestamp: %s", timestampinms);

                        p.performProcessing(mApplicationContext, m, mUsername, mDomain);
                    }
                    isCompleted = mamQueryResult.mamFin.isComplete();
                }
            }

        } catch (SmackException.NotLoggedInException | InterruptedException |
                XMPPException.XMPPErrorException | SmackException.NotConnectedException |
                SmackException.NoResponseException e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    // Handle blocking issues while adding new element inside queue.
    public static synchronized boolean addXMPPMessageToSendQueue(String[] p)
    {
        boolean added;
        try {
            // The consumer reads seven entries in this order: encryption target, body, out-of-band
            // location, recipient JID, encryption id, message type and context type.
            MessagingService.sXMPPMessageSendingQueue.put(p);
            added = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            added = false;
        }

        return added;
    }

    // Handle blocking issues while adding new element inside queue.
    public static synchronized boolean addReadReceiptToSendQueue(String[] p)
    {
        boolean added;
        try {
            // The consumer reads three entries in this order: recipient JID, receipt type and
            // receipt id.
            MessagingService.sXMPPReadReceiptSendingQueue.put(p);
            added = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            added = false;
        }

        return added;
    }

    /**
     * Loops for as long as its thread lives, turning each queued array into an
     * EncryptXMPPMessageTask on a new thread. Encryptions can therefore run at the same time and
     * finish in any order, and an interrupt ends the loop.
     */
    private class XMPPMessageSendingConsumer implements Runnable
    {
        private LinkedBlockingQueue<String[ ]> queue;

        private XMPPMessageSendingConsumer(LinkedBlockingQueue<String[ ]> q) {
            queue = q;
        }

        @Override
        public void run() {
            for (;;)
            {
                try {
                    // Take message contents from the queue.
                    String[ ] contactDetails = queue.take();
                    // Each array put on this queue must hold at least seven entries. A shorter one
                    // throws outside the catch and ends this consumer thread.
                    String encryptTo = contactDetails[ 0 ];
                    String message = contactDetails[ 1 ];
                    String oobLocation = contactDetails[ 2 ];
                    String toJidStr = contactDetails[ 3 ];
                    String encryptId = contactDetails[ 4 ];
                    String messageType = contactDetails[ 5 ];
                    String messageContextType = contactDetails[ 6 ];

                    EncryptXMPPMessageTask task = new EncryptXMPPMessageTask(mApplicationContext, encryptTo, message, oobLocation, toJidStr, encryptId, messageType, messageContextType);
                    Thread encryptThread = new Thread(task);
                    encryptThread.start();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Takes receipt arrays one at a time and hands each to a SendXMPPReadReceiptTask, using the
     * receipts namespace shown below. An interrupt from connected() ends the loop.
     */
    private class XMPPReadReceiptConsumer implements Runnable
    {
        private LinkedBlockingQueue<String[]> queue;

        private XMPPReadReceiptConsumer(LinkedBlockingQueue<String[]> q)
        {
            queue = q;
        }

        @Override
        public void run()
        {
            for (; ; )
            {
                try
                {
                    // Take message contents from the queue.
                    String[] contactDetails = queue.take();
                    final String extensionNamespace = "urn:xmpp:receipts";
                    final String toJid = contactDetails[0];
                    final String type = contactDetails[1];
                    final String receiptId = contactDetails[2];


                    // execute() uses AsyncTask's default serial executor, so receipts are sent one
                    // after another in the order they were taken.
                    new SendXMPPReadReceiptTask(mApplicationContext, toJid, receiptId, extensionNamespace, type).execute();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Queues a message for sending to a particular contact.
     *
     * @param message The message to send
     * @param toXmppContact The contact to send the message to
     */
    public static synchronized void sendMessage(String message, String toXmppContact, String oobLocation,
                                                String messageID, String messageType)
    {
        Timber.tag(TAG).d("Sending message to: %s", toXmppContact);
        // Does not use the sending queue: the send task runs directly on the shared thread pool,
        // with the message id and type passed along unchanged.
        new SendXMPPMessageTask(message, toXmppContact, oobLocation, messageID, messageType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Only calls disconnect() and then asks an existing crypto manager to prepare again. It opens
     * no new connection itself.
     */
    public void refreshConnection()
    {
        disconnect();
        if (mQCryptoManager != null) {
            mQCryptoManager.makePrepared(mApplicationContext, null);
        }
    }

    /**
     * Steps run in this order: state change, closing the socket, destroying the crypto manager,
     * closing the helper, and cancelling the repeating jobs. Every step checks for null, so
     * calling it twice is harmless. mConnection itself is not set to null.
     */
    public void disconnect()
    {
        Timber.tag(TAG).d("Disconnecting from server %s", mDomain);
        MessagingService.sConnectionState = ConnectionState.DISCONNECTING;
        // After this line sXMPPState holds neither BUSY nor DONE, so code that waits for DONE
        // cannot tell this state apart from ongoing work.
        MessagingService.sXMPPState = null;
        if (mConnection != null) {
            mConnection.disconnect();
        }
        if (mQCryptoManager != null) {
            mQCryptoManager.destroy(mApplicationContext);
            mQCryptoManager = null;
        }

        if (mdb != null)
        {
            mdb.close();
        }

        // Remove pending local archive handler callbacks
        if (mLocalArchiveHandler != null && mLocalArchiveRunnable != null)
        {
            mLocalArchiveHandler.removeCallbacks(mLocalArchiveRunnable);
            mLocalArchiveHandler = null;
        }

        // Remove pending resend handler callbacks
        if (mResendHandler != null && mResendRunnable != null)
        {
            mResendHandler.removeCallbacks(mResendRunnable);
            mResendHandler = null;
        }
    }

    /**
     * Sends a ping only when the connection exists and the shared state is CONNECTED. The
     * round-trip time is measured from just before the send.
     */
    public void xmppPing()
    {
        if (mConnection != null && MessagingService.getState().equals(ConnectionState.CONNECTED))
        {
            try
            {
                final Ping ping = new Ping(JidCreate.bareFrom(mDomain));

                final long start = System.currentTimeMillis();

                mConnection.sendIqWithResponseCallback(ping, new StanzaListener()
                {
                    @Override
                    public void processStanza(Stanza packet) {
                        // Elapsed milliseconds, for example a reply 42 ms after start gives 42. It
                        // is broadcast as the "xmppPingMs" extra on a local "xmppPing" intent.
                        int ms = (int) (System.currentTimeMillis() - start);

                        Intent broadcastIntent = new Intent("xmppPing");
                        broadcastIntent.setPackage(mApplicationContext.getPackageName());
                        broadcastIntent.putExtra("xmppPingMs", ms);
                        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);
                    }
                });
            }
            catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e)
            {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void connected(org.jivesoftware.smack.XMPPConnection connection) {
        Timber.tag(TAG).d("Connected Successfully");
        // start a new thread for message sending operation
        if (mMessageSendingThread != null) mMessageSendingThread.interrupt();
        MessagingService.sXMPPMessageSendingQueue = new LinkedBlockingQueue<>();
        mMessageSendingThread = new Thread(new XMPPMessageSendingConsumer(MessagingService.sXMPPMessageSendingQueue));
        mMessageSendingThread.start();
        if (mReadReceiptThread != null) mReadReceiptThread.interrupt();
        MessagingService.sXMPPReadReceiptSendingQueue = new LinkedBlockingQueue<>();
        mReadReceiptThread = new Thread(new XMPPReadReceiptConsumer(MessagingService.sXMPPReadReceiptSendingQueue));
        mReadReceiptThread.start();
    }

    @Override
    public void authenticated(org.jivesoftware.smack.XMPPConnection connection, boolean resumed) {
        MessagingService.sConnectionState = ConnectionState.CONNECTED;
        Timber.tag(TAG).d("Authenticated Successfully");

        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);

        localArchiveHandler();
        resendUndeliveredMessagesHandler();
    }

    @Override
    public void connectionClosed() {
        MessagingService.sConnectionState = ConnectionState.DISCONNECTED;
        Timber.tag(TAG).d("Connectionclosed()");
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);

        // Remove pending local archive handler callbacks
        if (mLocalArchiveHandler != null && mLocalArchiveRunnable != null)
        {
            mLocalArchiveHandler.removeCallbacks(mLocalArchiveRunnable);
            mLocalArchiveHandler = null;
        }

        // Remove pending resend handler callbacks
        if (mResendHandler != null && mResendRunnable != null)
        {
            mResendHandler.removeCallbacks(mResendRunnable);
            mResendHandler = null;
        }
    }

    @Override
    public void connectionClosedOnError(final Exception e) {
        MessagingService.sConnectionState = ConnectionState.DISCONNECTED;
        Timber.tag(TAG).d("ConnectionClosedOnError, error %s", e.toString());
        if ( e instanceof XMPPException.StreamErrorException) {
            final XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
            final StreamError error = xmppEx.getStreamError();
            final StreamError.Condition errorCondition = error.getCondition();
            if ( errorCondition == StreamError.Condition.system_shutdown ) {
                Timber.tag(TAG).d("ConnectionClosedOnError, errorCondition %s", errorCondition.toString());
            }
        }
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);

        // Remove pending local archive handler callbacks
        if (mLocalArchiveHandler != null && mLocalArchiveRunnable != null)
        {
            mLocalArchiveHandler.removeCallbacks(mLocalArchiveRunnable);
            mLocalArchiveHandler = null;
        }

        // Remove pending resend handler callbacks
        if (mResendHandler != null && mResendRunnable != null)
        {
            mResendHandler.removeCallbacks(mResendRunnable);
            mResendHandler = null;
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        MessagingService.sConnectionState = ConnectionState.CONNECTING;
        Timber.tag(TAG).d("ReconnectingIn(" + seconds + ")");
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        broadcastIntent.putExtra("reconnectingIn", String.valueOf(seconds));
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);
    }

    @Override
    public void reconnectionSuccessful() {
        MessagingService.sConnectionState = ConnectionState.CONNECTED;
        Timber.tag(TAG).d("ReconnectionSuccessful()");
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        MessagingService.sConnectionState = ConnectionState.DISCONNECTED;
        Timber.tag(TAG).d("ReconnectionFailed()");
        Intent broadcastIntent = new Intent("xmppConnectionState");
        broadcastIntent.setPackage(mApplicationContext.getPackageName());
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(broadcastIntent);
    }
}
