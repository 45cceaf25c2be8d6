/*
 * Handles one incoming XMPP message stanza. Senders whose address contains "@conference" are
 * ignored, "db:resend" requests are answered from the local database, and other stanzas are
 * decrypted through the shared crypto manager once it is prepared. A successful decryption becomes
 * a replace, remote-delete or new-message event on the EventBus. New messages are checked for
 * duplicates against the local database and raise a notification when no call is running and the
 * sender's chat is not open. Decryption failures post a placeholder message, queue a "db:resend"
 * request back to the sender, or both. performProcessing stores its arguments in fields first, so
 * each call overwrites the state left by the previous one.
 */
package com.selreto.helpers;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.events.MessageDeletedEvent;
import com.selreto.events.MessageReplacedEvent;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.events.NewMessageCountEvent;
import com.selreto.events.NewMessageEvent;
import com.selreto.models.QSMDecryptionResult;
import com.selreto.models.QSMGroupMessage;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.util.HashMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;

import timber.log.Timber;

public class ProcessXMPPMessageStanza {
    private static final String TAG = "ProcessXMPPMessageStanza";

    private Context mApplicationContext;
    private ContactsProvider mContactsProvider;
    private String mUsername;
    private String mDomain;
    private String mLocalJid;
    /**
     * Keys pair a destination with a requester as "destination/sender", and values hold the
     * millisecond time of the last session flush. performProcessing replaces this map with the
     * caller's own instance, so the updates made here change the caller's map in place.
     */
    private HashMap<String, Long> mSessionRefreshMap = new HashMap<>();
    /**
     * The helper is opened and closed many times. markPreviousAsRead also reassigns it, so any
     * helper opened before that call must not be used after it.
     */
    private XMPPDBHelper mdb;


    /**
     * Returns early for conference senders, after handling a resend request, and when the crypto
     * manager is missing or not prepared. All work that follows decryption runs inside the
     * decryptGroupMessage callback, so its database and event steps happen whenever the crypto
     * manager invokes that callback.
     */
    public void performProcessing(Context context, Message message,
                                  String localUsername, String domain,
                                  ContactsProvider contactsProvider, HashMap<String, Long> sessionRefreshMap) {
        mApplicationContext = context;
        mUsername = localUsername;
        mDomain = domain;
        // The local JID is built from the username and domain: "me" and "host" give "me@host". It
        // is passed to every NewMessageEvent posted below.
        mLocalJid = mUsername + "@" + mDomain;
        mContactsProvider = contactsProvider;
        mSessionRefreshMap = sessionRefreshMap;

        String sender = message.getFrom().toString();
        // This check runs before any database or crypto work, so conference traffic never touches
        // either.
        if (sender.contains("@conference")) {
            return; // This is a group chat so return
        }

        // The bare address drops the resource, so "user1@host/phone" becomes "user1@host". The
        // full sender string is kept and becomes the roomId below.
        String senderUsername = sender;
        if (senderUsername.contains("/")) {
            senderUsername = senderUsername.split("/")[0];
        }

        // Try to retrieve a delay info extension which will contain
        // the server's timestamp for when the messages was received
        // by the server.
        DelayInformation delayInformation = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        String serverTimestamp;
        if (delayInformation != null) {
            // Timestamps are kept in microseconds, so a delay stamp of 1,500 ms becomes "1500000".
            // Without a delay element the local clock is used, scaled the same way.
            serverTimestamp = String.valueOf(delayInformation.getStamp().getTime() * 1000);
        } else {
            serverTimestamp = String.valueOf(System.currentTimeMillis() * 1000);
        }

        // Check if request was a request for a resend
        StandardExtensionElement command = (StandardExtensionElement) message.getExtension("command", "db:resend");
        // A "db:resend" command is the same kind of request this class queues after a decryption
        // failure, and its msg-id names our message to send again. This branch always returns and
        // never reaches decryption.
        if (command != null) {
            // Attempt to resend message
            String resendMessageId = command.getAttributeValue("msg-id");

            // Get local version of the database
            mdb = new XMPPDBHelper(mApplicationContext);

            // Check if the message that was request for a resend exists
            // in the local databse
            Cursor sourceCursor = mdb.getMessageByMessageId(resendMessageId);
            // moveToLast picks the newest row if several share the id. An empty cursor means the
            // message is no longer stored, which the else branch handles.
            if (sourceCursor.moveToLast()) {
                // Source message exists so attempt to encrypt and resend the message
                // First find destination username
                String destinationUsername = sourceCursor.getString(sourceCursor.getColumnIndex("remoteContact"));

                // Check if this resend request is within the specified time limit since the
                // user resend was requested
                Long currentTimeInMilliSeconds = System.currentTimeMillis();
                // The key pairs the message's original recipient with the requester.
                Long lastSessionRefreshTimeInMilliSeconds = mSessionRefreshMap.get(destinationUsername + "/" + senderUsername);
                // Sessions are flushed at most once every 15 seconds per key. With a previous
                // flush at 100,000 ms and a request at 110,000 ms, the gap is 10,000, which is not
                // over 15,000, so no flush happens, but the resend below still goes ahead.
                boolean didPassTimoutCheck = lastSessionRefreshTimeInMilliSeconds == null || (currentTimeInMilliSeconds - lastSessionRefreshTimeInMilliSeconds > 1000 * 15);
                if (didPassTimoutCheck) {
                    // Update the session refresh map entry with the new timestamp
                    mSessionRefreshMap.put((destinationUsername + "/" + senderUsername), currentTimeInMilliSeconds);
                    // Flush sessions for destination user
                    XMPPConnection.mQCryptoManager.deleteUserSessionsForEntity(senderUsername, senderUsername, mApplicationContext);
                    XMPPConnection.mQCryptoManager.deleteUserSessionsForEntity(destinationUsername, senderUsername, mApplicationContext);
                }

                // Get source message
                String sourceMessage = sourceCursor.getString(sourceCursor.getColumnIndex("message"));

                // Check if we need to send recipient errors
                Cursor recipientCursor = mdb.getParticipantsByMessageId(resendMessageId);
                if (recipientCursor.moveToFirst()) {
                    // Recipient errors exist for this message, so these must be resent
                    for (int i = 0; i < recipientCursor.getCount(); i++) {
                        String recipient = recipientCursor.getString(recipientCursor.getColumnIndex("participant"));
                        if (senderUsername.equals(recipient)) {
                            try {
                                // The decrypted text goes back to the requester alone, tagged
                                // "db:replace" with the original id, which this class's receive
                                // path turns into a MessageReplacedEvent.
                                XMPPConnection.addXMPPMessageToSendQueue(new String[]{
                                        PasswordStore.getInstance(mApplicationContext.getApplicationContext()).decryptMessage(sourceMessage),
                                        senderUsername,
                                        UUID.randomUUID().toString(),
                                        resendMessageId,
                                        "db:replace",
                                        mUsername,
                                        mDomain});
                                // The archived copy removed here is the resend request stanza
                                // itself, looked up by its stanza id.
                                if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                                    Timber.d("Archived message deleted");
                                }
                            } catch (PasswordStore.PasswordStoreException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            // Returns straight away after sending, closing the cursors and mdb
                            // first.
                            sourceCursor.close();
                            recipientCursor.close();
                            mdb.close();
                            return;
                        }

                        // The loop counts rows rather than testing moveToNext, so the cursor has
                        // to be advanced by hand.
                        recipientCursor.moveToNext();
                    }
                } else {
                    // With no participant rows nothing is resent, and only the request's archived
                    // copy is removed.
                    if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                        Timber.d("Archived message deleted");
                    }
                }

                // This point is reached after the no-participant branch, or when participants
                // exist but none matches the requester. In the second case nothing is sent and the
                // request stays archived.
                if (!sourceCursor.isClosed()) {
                    sourceCursor.close();
                }

                if (!recipientCursor.isClosed()) {
                    recipientCursor.close();
                }
            } else {
                // Source message does not exist, so do nothing
                if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                    Timber.d("Archived message deleted");
                }
            }

            mdb.close();

            return;
        }


        // If the crypto manager is null or not prepared the message cannot be decrypted here.
        if (XMPPConnection.mQCryptoManager == null) {
            Timber.tag(TAG).d("Cannot decrypt message: CryptoManager not prepared");
            return;
        }
        if (XMPPConnection.mQCryptoManager != null) {
            // Any state other than PREPARED drops the stanza, leaving only log entries.
            if (XMPPConnection.mQCryptoManager.getState() != QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
                Timber.tag(TAG).d("Cannot decrypt message: CryptoManager not prepared");
                FirebaseCrashlytics.getInstance().log("Cannot decrypt message: CryptoManager not prepared");
                return;
            }
        }

        // It is a group chat message
        String encryptedMessageXml = message.getBody().trim();

        QSMGroupMessage groupMessage = new QSMGroupMessage();
        // The trimmed body is Base64 text that decodes to the ciphertext. sourceId is the bare
        // sender and roomId is the full sender string including its resource.
        groupMessage.contentBytes = Base64.decode(encryptedMessageXml, Base64.DEFAULT);
        groupMessage.sourceId = senderUsername;
        groupMessage.roomId = sender;

        // senderUsername is reassigned above, so the lambda needs this copy that never changes.
        String finalSenderUsername = senderUsername;
        String finalServerTimestamp = serverTimestamp;
        XMPPConnection.mQCryptoManager.decryptGroupMessage(mApplicationContext, groupMessage, result -> {
            // Only QCRYPTO_ERR_NONE counts as success, and every other code goes to the switch
            // below.
            if (result.getErrorFromDecryptionResultCode() == QSMDecryptionResult.QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_NONE) {

                // Even with a success code, a null output stops processing with only a log entry.
                if (result.output == null) {
                    FirebaseCrashlytics.getInstance().log("Cannot decrypt message: " + result.getErrorFromDecryptionResultCode());
                    return;
                }

                String newMessageXml = result.output;
                StandardExtensionElement replaceMessageCommand = (StandardExtensionElement) message.getExtension("command", "db:replace");
                // A "db:replace" posts the replacement for the target id and skips the duplicate
                // check, the read marking and the notification.
                if (replaceMessageCommand != null) {
                    String targetMessageId = replaceMessageCommand.getAttributeValue("msg-id");
                    EventBus.getDefault().post(new MessageReplacedEvent(mApplicationContext, targetMessageId, message.getStanzaId(), newMessageXml));
                } else {
                    // The local receive time uses microseconds, like the server timestamp.
                    String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                    // The message id comes from the messageID tag inside the decrypted XML, not
                    // from the stanza id.
                    String messageId = Utils.extractValueFromTag(newMessageXml, "messageID");
                    // Check if it is not remote delete command
                    StandardExtensionElement remoteDeleteCommand = (StandardExtensionElement) message.getExtension("command", "db:remote-delete");
                    // For a remote delete, the command's target id is posted for deletion with the
                    // decrypted XML attached, and nothing is marked read.
                    if (remoteDeleteCommand != null) {
                        String targetMessageId = remoteDeleteCommand.getAttributeValue("msg-id");
                        EventBus.getDefault().post(new MessageDeletedEvent(mApplicationContext, targetMessageId, message.getStanzaId(), newMessageXml));
                    } else {
                        // It is not a remote delete command, so continue to process the message

                        // Mark all previous messages as read
                        markPreviousAsRead(finalSenderUsername);

                        // Add message to database
                        mdb = new XMPPDBHelper(mApplicationContext);
                        Cursor c = mdb.getMessageByMessageId(messageId);
                        // A stored row with this messageID means a duplicate delivery. Its
                        // archived copy is deleted by messageID, not by stanza id, and no event is
                        // posted.
                        if (c.moveToLast()) {
                            // We already received the message so skip
                            if (mdb.deleteArchiveMessage(messageId)) {
                                Timber.d("Archived message deleted");
                            }

                            if (!c.isClosed()) {
                                c.close();
                            }
                        } else {
                            c.close();
                            // The display name is the local part, so "user1@host" gives "user1".
                            String username = finalSenderUsername.split("@")[0];

                            // Post message to Event Bus
                            NewMessageEvent newMessageEvent;
                            // Two events are posted: first the message itself with both
                            // timestamps, then a count update for the sender.
                            EventBus.getDefault().post(newMessageEvent = new NewMessageEvent(mApplicationContext, mLocalJid, finalSenderUsername, 0, username, timestamp, finalServerTimestamp, newMessageXml, null, messageId, 0));
                            EventBus.getDefault().post(new NewMessageCountEvent(mApplicationContext, finalSenderUsername));

                            // Find out if we should create a notification
                            mContactsProvider = ContactsProvider.getInstance();
                            LinphoneContact linphoneContact = mContactsProvider.findContactByUsername(username);
                            String fullName = null;
                            if (linphoneContact == null) {
                                fullName = username;
                            } else {
                                fullName = linphoneContact.getFullName();
                            }

                            // A notification is shown only when no call is active and the sender's
                            // chat is not the room currently open.
                            if (LinphoneManager.getLc().getCallsNb() == 0) {
                                if (!MessagingService.currentActiveRoom.equals(finalSenderUsername)) {
                                    MasterService.instance().displayMessageNotification(finalSenderUsername, fullName, null);
                                }
                            }
                        }

                        mdb.close();
                    }
                }

            } else {
                // Each named case either returns or falls through into one that returns, so the
                // log after the switch is reached only for other error codes.
                switch (result.getErrorFromDecryptionResultCode()) {
                    case QCRYPTO_ERR_UNKNOWN: {
                        FirebaseCrashlytics.getInstance().log("Cannot decrypt message: QCRYPTO_ERR_UNKNOWN");

                        // Don't resend and just show "Unable to decrypt message"
                        mdb = new XMPPDBHelper(mApplicationContext);
                        // For unknown errors, if a message with this stanza id is already stored,
                        // nothing is posted. Otherwise a placeholder is shown, with no resend
                        // request and no notification.
                        Cursor recoverCursor = mdb.getMessageByMessageId(message.getStanzaId());
                        if (recoverCursor.moveToLast()) {
                            // Message already decrypted so do nothing since the message is already there
                            if (!recoverCursor.isClosed()) {
                                recoverCursor.close();
                            }

                            mdb.close();
                            return;
                        }

                        recoverCursor.close();
                        mdb.close();

                        // The placeholder XML is built around the stanza id, which is also used as
                        // the event's message id.
                        String unableToDecryptMessageXml = Utils.wrapDecryptionFailedMessageInXml(mApplicationContext.getString(R.string.group_chat_message_decryption_failed_err_unknown), "", message.getStanzaId());
                        String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                        String username = finalSenderUsername.split("@")[0];
                        NewMessageEvent newMessageEvent;
                        EventBus.getDefault().post(newMessageEvent = new NewMessageEvent(mApplicationContext, mLocalJid, finalSenderUsername, 0, username, timestamp, finalServerTimestamp, unableToDecryptMessageXml, null, message.getStanzaId(), 0));
                        return;
                    }
                    case QCRYPTO_ERR_PARAMS_INVALID: {
                        // Invalid parameters are only logged, and the stanza is dropped.
                        FirebaseCrashlytics.getInstance().log("Cannot decrypt message: QCRYPTO_ERR_PARAMS_INVALID");
                        return;
                    }
                    case QCRYPTO_ERR_DECRYPTION_MESSAGE_PREVIOUSLY_DECRYPTED: {
                        // For a message already decrypted, a remote delete only removes its
                        // archived copy. Any other stanza has no break here, so control falls into
                        // the session-failure case below.
                        StandardExtensionElement remoteDeleteCommand = (StandardExtensionElement) message.getExtension("command", "db:remote-delete");
                        if (remoteDeleteCommand != null) {
                            // Delete message from database
                            mdb = new XMPPDBHelper(mApplicationContext);
                            if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                                Timber.d("Archived message deleted");
                            }

                            mdb.close();
                            return;
                        }
                    }
                    case QCRYPTO_ERR_DECRYPTION_FAILED_USING_SESSION: {

                        // The id checked is the replace target when the stanza carries
                        // "db:replace", and the stanza id otherwise.
                        mdb = new XMPPDBHelper(mApplicationContext);
                        // Find the ID of the message needed to feed back to db:resend
                        StandardExtensionElement replaceMessageCommand = (StandardExtensionElement) message.getExtension("command", "db:replace");
                        String messageId = message.getStanzaId();
                        if (replaceMessageCommand != null) {
                            messageId = replaceMessageCommand.getAttributeValue("msg-id");
                        }

                        // Request a resend only if the message does not already exist in the local database
                        Cursor cursor = mdb.getMessageByMessageId(messageId);
                        // If a message is already stored under that id, its archived copy is
                        // dropped and no resend is requested.
                        if (cursor.moveToLast()) {
                            if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                                Timber.d("Archived message deleted");
                            }

                            if (!cursor.isClosed()) {
                                cursor.close();
                            }

                            mdb.close();
                            return;
                        }

                        cursor.close();
                        Timber.tag(TAG).d("Resend required");

                        // Attempt to request a resend of the group
                        Timber.tag(TAG).d("Failed to decrypt message session invalid");

                        // Check if it is a remote delete command
                        StandardExtensionElement remoteDeleteCommand = (StandardExtensionElement) message.getExtension("command", "db:remote-delete");
                        // A remote delete that failed to decrypt asks the sender to resend the
                        // delete target rather than this stanza, and shows no placeholder.
                        if (remoteDeleteCommand != null) {
                            String targetMessageId = remoteDeleteCommand.getAttributeValue("msg-id");
                            Timber.tag(TAG).d("Send resend command");

                            // Send resend command with unique id
                            XMPPConnection.addXMPPMessageToSendQueue(new String[]{
                                    null, // If there is no message, it is only a resend command
                                    finalSenderUsername,
                                    UUID.randomUUID().toString(),
                                    targetMessageId,
                                    "db:resend",
                                    mUsername,
                                    mDomain});

                            if (mdb.deleteArchiveMessage(message.getStanzaId())) {
                                Timber.d("Archived message deleted");
                            }

                            mdb.close();
                        } else {
                            // Any other stanza gets a placeholder at once, a notification, a count
                            // update, and then a resend request for this stanza id. The event's
                            // last argument here is -1 rather than 0.
                            String unableToDecryptMessageXml = Utils.wrapDecryptionFailedMessageInXml(mApplicationContext.getString(R.string.group_chat_message_decryption_failed), "", message.getStanzaId());
                            String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                            String username = finalSenderUsername.split("@")[0];
                            EventBus.getDefault().post(new NewMessageEvent(mApplicationContext, mLocalJid, finalSenderUsername, 0, username, timestamp, finalServerTimestamp, unableToDecryptMessageXml, null, message.getStanzaId(), -1));

                            String fullName = null;
                            LinphoneContact linphoneContact = (mContactsProvider = ContactsProvider.getInstance()).findContactByUsername(username);
                            if (linphoneContact == null) {
                                fullName = username;
                            } else {
                                fullName = linphoneContact.getFullName();
                            }

                            if (LinphoneManager.getLc().getCallsNb() == 0) {
                                if (!MessagingService.currentActiveRoom.equals(finalSenderUsername)) {
                                    MasterService.instance().displayMessageNotification(finalSenderUsername, fullName, null);
                                }
                            }

                            EventBus.getDefault().post(new NewMessageCountEvent(mApplicationContext, finalSenderUsername));

                            Timber.tag(TAG).d("Send resend command");
                            // Send resend command with unique id
                            XMPPConnection.addXMPPMessageToSendQueue(new String[]{
                                    null, // If there is no message, it is only a resend command
                                    finalSenderUsername,
                                    UUID.randomUUID().toString(),
                                    message.getStanzaId(),
                                    "db:resend",
                                    mUsername,
                                    mDomain});

                            mdb.close();
                        }

                        return;
                    }
                }

                // This is reached only for error codes that the switch does not name.
                FirebaseCrashlytics.getInstance().log("Cannot decrypt message: " + result.getErrorFromDecryptionResultCode());
            }
        });
    }

    /**
     * Posts a status change with code 3 for each row that getAllDeliveredStateMessages returns for
     * this user, then closes the cursor and the helper. It reassigns the shared mdb field.
     */
    private void markPreviousAsRead(String username) {
        mdb = new XMPPDBHelper(mApplicationContext);
        Cursor cursor = mdb.getAllDeliveredStateMessages(username);
        if (cursor.moveToFirst()) {
            // The loop counts rows and advances with moveToNext, so an empty cursor skips it
            // entirely.
            for (int i = 0; i < cursor.getCount(); i++) {
                String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                EventBus.getDefault().post(new MessageStatusChangedEvent(mApplicationContext, messageId, 3));
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        mdb.close();
    }
}
