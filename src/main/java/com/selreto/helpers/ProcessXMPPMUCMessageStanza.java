/*
 * Handles one archived group-chat (MUC) message stanza. For a stanza with a body, the sender is
 * the resource part of the from address. The user's own messages only get their local timestamp
 * and status updated. Messages from others are base64-decoded and handed to the shared crypto
 * manager, whose asynchronous callback posts EventBus events, shows notifications, deletes archive
 * copies or queues "db:resend" commands depending on the decryption result. A stanza without a
 * body goes to processCustomExtensionElement, which posts info messages about participants added
 * to or removed from the room. Each path opens its own XMPPDBHelper and closes it when it
 * finishes.
 */
package com.selreto.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;
import com.selreto.events.MessageDeletedEvent;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.events.NewMessageCountEvent;
import com.selreto.events.NewMessageEvent;
import com.selreto.models.QSMDecryptionResult;
import com.selreto.models.QSMGroupMessage;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;

import timber.log.Timber;

public class ProcessXMPPMUCMessageStanza
{
    /**
     * These fields are overwritten by every performProcessing call and read by
     * processCustomExtensionElement and by the decryption callback.
     */
    private Context mApplicationContext;
    /**
     * Only processCustomExtensionElement uses this helper, and it creates a fresh one on each
     * call.
     */
    private XMPPDBHelper mdb;

    private String mLocalJid;
    private String mUsername;
    private String mDomain;
    private static final String TAG = "ProcessXMPPMUCMessageStanza";

    /**
     * The archive element's id attribute serves as the message timestamp on both the body and the
     * bodyless paths.
     */
    public void performProcessing(Context context, Message messageStanza, String username, String domain)
    {
        mApplicationContext = context;
        mUsername = username;
        mDomain = domain;
        // For example, username "user" and domain "host" give the local JID "user@host", which is
        // passed as the owner of every posted message.
        mLocalJid = mUsername + "@" + mDomain;

        if(messageStanza.getBody() != null) {
            Timber.tag(TAG).d("MUC message received");
            Timber.tag(TAG).d("message.getBody(): %s", messageStanza.getBody());
            Timber.tag(TAG).d("message.getFrom(): %s", messageStanza.getFrom());

            // The "archived" element in "urn:xmpp:mam:tmp" is read without a null check, so a body
            // stanza must carry it.
            StandardExtensionElement arch =
                    (StandardExtensionElement) messageStanza.getExtension("archived", "urn:xmpp:mam:tmp");
            Timber.tag(TAG).d("message archive id: %s", arch.getAttributeValue("id"));

            String timestamp = arch.getAttributeValue("id");

            String remote = messageStanza.getFrom().toString();
            String localPart = remote.split("@")[0];

            // A body stanza whose from address has no resource part is ignored entirely.
            if (remote.contains("/")) {
                // A local helper: the decryption callback below runs later, after this instance may
                // have taken the next stanza, and must close this one.
                final XMPPDBHelper dbHelper = new XMPPDBHelper(mApplicationContext);

                String bareJid = remote.split("/")[0];
                String resourcePart = remote.split("/")[1];

                Timber.tag(TAG).d("The bare Jid is: %s", bareJid);
                Timber.tag(TAG).d("The message is from: %s", remote);
                Timber.tag(TAG).d("The resource part of the Jid is: %s",resourcePart);

                // If I sent the message
                if (resourcePart.equals(mUsername)) {
                    // The group message sent came from ourselves
                    Timber.tag(TAG).d("I sent the message");
                    // An own message without a remote-delete command has its stored timestamp set
                    // from the archive id, and an event with status 1 is posted for its stanza id.
                    Timber.tag(TAG).d("Message stanzaId: %s", messageStanza.getStanzaId());

                    StandardExtensionElement messageDeleted =
                            (StandardExtensionElement) messageStanza.getExtension("command", "db:remote-delete");

                    if(messageDeleted == null) {
                        //Update the message timestamp in the local db
                        if(dbHelper.updateUtcColumn(messageStanza.getStanzaId(), timestamp)) {
                            Timber.tag(TAG).d("Message timestamp updated in local db");
                        }
                        //send event to update icon
                        EventBus.getDefault().post(new MessageStatusChangedEvent(mApplicationContext,messageStanza.getStanzaId(), 1));
                    }

                    // The archive copy of an own message is removed whether or not it was a delete
                    // command.
                    if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                        Timber.d("Archived message deleted");
                    }

                    dbHelper.close();

                } else {
                    // The group message sent came from a different user
                    if(XMPPConnection.mQCryptoManager == null || XMPPConnection.mQCryptoManager.getState() != QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
                        // Cannot decrypt the message
                        Timber.tag(TAG).d("Cannot decrypt message: CryptoManager not prepared");
                        // Returns before decoding, so the archive copy is kept and nothing is
                        // posted.
                        FirebaseCrashlytics.getInstance().log("Cannot decrypt message: CryptoManager not prepared");
                        dbHelper.close();
                        return;
                    }

                    // decrypt the incoming message
                    // remove any line feeds or returns
                    String sanitisedBody = messageStanza.getBody().trim();

                    // Create a group message object to be decrypted
                    QSMGroupMessage initialGroupMessage = new QSMGroupMessage();

                    // contentBytes holds the ciphertext decoded from the trimmed base64 body.
                    initialGroupMessage.contentBytes = Base64.decode(sanitisedBody, Base64.DEFAULT);

                    // The sender is addressed on the user's own domain, for example "bob@host",
                    // while roomId keeps the full from address including the resource.
                    initialGroupMessage.sourceId = resourcePart + "@" + mDomain;
                    initialGroupMessage.roomId = remote;

                    // The callback may run after performProcessing returns. It captures dbHelper, which
                    // was opened above, and every branch that closes it assumes it is still open.
                    XMPPConnection.mQCryptoManager.decryptGroupMessage(mApplicationContext, initialGroupMessage, qsmDecryptionResult -> {
                        // Success needs both the no-error code and non-null output; everything
                        // else goes to the switch below.
                        if (qsmDecryptionResult.getErrorFromDecryptionResultCode() == QSMDecryptionResult.QCRYPTO_DECRYPTION_ERR.QCRYPTO_ERR_NONE && qsmDecryptionResult.output != null) {
                            String messageBody = qsmDecryptionResult.output;

                            // The message id used for duplicate checks and the new-message event
                            // comes from a tag inside the decrypted text, not from the stanza id.
                            String messageID = Utils.extractValueFromTag(qsmDecryptionResult.output, "messageID");

                            StandardExtensionElement messageDeleted =
                                    (StandardExtensionElement) messageStanza.getExtension("command", "db:remote-delete");

                            // This is a remote delete message because the client app wants the message locally deleted
                            if(messageDeleted != null) {
                                // The msg-id attribute names the message to remove; the event
                                // carries it alongside this stanza's id and the decrypted body.
                                String messageToDeleteId = messageDeleted.getAttributeValue("msg-id");

                                EventBus.getDefault().post(new MessageDeletedEvent(mApplicationContext,messageToDeleteId, messageStanza.getStanzaId(), messageBody));
                                dbHelper.close();

                            } else { // Store the incoming message
                                //Check if message exists in local db
                                Cursor msgMetaData = dbHelper.getMessageByMessageId(messageID);
                                // moveToLast succeeds only if a row exists, meaning the message is
                                // already stored; in that case only its archive copy is dropped
                                // and no event is posted.
                                if(msgMetaData.moveToLast()) {
                                    if(dbHelper.deleteArchiveMessage(messageID)) {
                                        Timber.d("Archived message deleted");
                                    }
                                    if(!msgMetaData.isClosed()) {
                                        msgMetaData.close();
                                    }
                                    dbHelper.close();
                                    return;
                                }

                                NewMessageEvent newMessageEvent = new NewMessageEvent(mApplicationContext, mLocalJid, bareJid, 0, resourcePart, timestamp, null, messageBody, null, messageID, 0);
                                EventBus.getDefault().post(newMessageEvent);

                                SharedPreferences preferences =  mApplicationContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
                                // When no name is stored for the room, its local part is used as
                                // the name.
                                String roomName = preferences.getString(localPart, localPart);

                                // A notification is shown only when no call is in progress and the
                                // room is not the one currently open.
                                if(LinphoneManager.getLc().getCallsNb() == 0 && !MessagingService.currentActiveRoom.equals(bareJid))
                                {
                                    MasterService.instance().displayMessageNotification(bareJid, roomName, null);
                                }

                                // The count event is keyed by the full from address, resource
                                // included.
                                NewMessageCountEvent newMessageCountEvent = new NewMessageCountEvent(mApplicationContext, remote);
                                EventBus.getDefault().post(newMessageCountEvent);
                                msgMetaData.close();
                                dbHelper.close();
                            }

                        } else {
                            // All failures land here, keyed by the decryption error code.
                            switch (qsmDecryptionResult.getErrorFromDecryptionResultCode()) {
                                // Invalid parameters lead only to removing the archive copy; the
                                // user sees nothing.
                                case QCRYPTO_ERR_PARAMS_INVALID:
                                    FirebaseCrashlytics.getInstance().log("Cannot decrypt message: QCRYPTO_ERR_PARAMS_INVALID");
                                    if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                                        Timber.d("Archived message deleted");
                                    }
                                    dbHelper.close();
                                    break;
                                case QCRYPTO_ERR_UNKNOWN:
                                    FirebaseCrashlytics.getInstance().log("Cannot decrypt message: QCRYPTO_ERR_UNKNOWN");
                                    // Here the lookup uses the stanza id, because no decrypted
                                    // text exists to provide a message id.
                                    Cursor msgMetaData = dbHelper.getMessageByMessageId(messageStanza.getStanzaId());

                                    if(msgMetaData.moveToLast()) {
                                        if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                                            Timber.d("Archived message deleted");
                                        }
                                        if(!msgMetaData.isClosed()) {
                                            msgMetaData.close();
                                        }
                                        dbHelper.close();
                                        break;
                                    }
                                    // A placeholder carrying the unknown-error text is posted
                                    // under the stanza id; this case shows no notification and
                                    // posts no count event.
                                    String unknownErrorMessage = Utils.wrapDecryptionFailedMessageInXml(mApplicationContext.getString(R.string.group_chat_message_decryption_failed_err_unknown),"",messageStanza.getStanzaId());
                                    NewMessageEvent unknownErrorEvent = new NewMessageEvent(mApplicationContext, mLocalJid, bareJid, 0, resourcePart, timestamp, null, unknownErrorMessage, null, messageStanza.getStanzaId(), 0);
                                    EventBus.getDefault().post(unknownErrorEvent);
                                    msgMetaData.close();
                                    dbHelper.close();
                                    break;
                                // A repeated delete command is simply removed from the archive.
                                // Any other repeated message has no break, so it falls through to
                                // the session-failure case.
                                case QCRYPTO_ERR_DECRYPTION_MESSAGE_PREVIOUSLY_DECRYPTED:
                                    StandardExtensionElement repeatedDeleteCommand =
                                            (StandardExtensionElement) messageStanza.getExtension("command", "db:remote-delete");
                                    // If a delete message has failed in one way or the other remove it from the archive
                                    if(repeatedDeleteCommand != null) {
                                        if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                                            Timber.d("Archived message deleted");
                                        }
                                        dbHelper.close();
                                        break;
                                    }
                                    // otherwise handle like a session failure
                                case QCRYPTO_ERR_DECRYPTION_FAILED_USING_SESSION:
                                    // A message already stored under this stanza id only has its
                                    // archive copy removed.
                                    Cursor sessionFailureMetaData = dbHelper.getMessageByMessageId(messageStanza.getStanzaId());
                                    //Check if message exists in local db
                                    if(sessionFailureMetaData.moveToLast() ) {
                                        //Delete the archive message and take no action
                                        if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                                            Timber.d("Archived message deleted");
                                        }
                                        if(!sessionFailureMetaData.isClosed()) {
                                            sessionFailureMetaData.close();
                                        }
                                        dbHelper.close();
                                        break;
                                    }
                                    sessionFailureMetaData.close();
                                    Timber.tag(TAG).d("Resend required");
                                    Timber.tag(TAG).d("Failed to decrypt message session invalid");

                                    StandardExtensionElement failedDeleteCommand =
                                            (StandardExtensionElement) messageStanza.getExtension("command", "db:remote-delete");

                                    if(failedDeleteCommand != null) {
                                        String messageToDeleteId = failedDeleteCommand.getAttributeValue("msg-id");
                                        Timber.tag(TAG).d("Send resend command");

                                        // For a failed delete command, the sender is asked to
                                        // resend the original message named by msg-id, under a
                                        // fresh UUID, and the archive copy of the command is
                                        // removed.
                                        XMPPConnection.addXMPPMessageToSendQueue(new String[] {null,resourcePart + "@" + mDomain, UUID.randomUUID().toString(), messageToDeleteId, "db:resend", mUsername, mDomain});

                                        if(dbHelper.deleteArchiveMessage(messageStanza.getStanzaId())) {
                                            Timber.d("Archived message deleted");
                                        }
                                        dbHelper.close();
                                    } else {

                                        String sessionFailureMessage = Utils.wrapDecryptionFailedMessageInXml(mApplicationContext.getString(R.string.group_chat_message_decryption_failed),"",messageStanza.getStanzaId());
                                        // The failure placeholder is posted with -1 as its last
                                        // argument, where successfully decrypted messages use 0.
                                        // It is followed by a notification, a count update and a
                                        // resend request for this stanza's own id.
                                        NewMessageEvent sessionFailureEvent = new NewMessageEvent(mApplicationContext, mLocalJid, bareJid, 0, resourcePart, timestamp, null, sessionFailureMessage, null, messageStanza.getStanzaId(), -1);
                                        EventBus.getDefault().post(sessionFailureEvent);

                                        SharedPreferences preferences =  mApplicationContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
                                        String roomName = preferences.getString(localPart, localPart);

                                        if(LinphoneManager.getLc().getCallsNb() == 0 && !MessagingService.currentActiveRoom.equals(bareJid))
                                        {
                                            MasterService.instance().displayMessageNotification(bareJid, roomName, null);
                                        }

                                        NewMessageCountEvent newMessageCountEvent = new NewMessageCountEvent(mApplicationContext, remote);
                                        EventBus.getDefault().post(newMessageCountEvent);
                                        Timber.tag(TAG).d("Send resend command");

                                        XMPPConnection.addXMPPMessageToSendQueue(new String[] {null,resourcePart + "@" + mDomain, UUID.randomUUID().toString(), messageStanza.getStanzaId(), "db:resend", mUsername, mDomain});
                                        dbHelper.close();
                                    }
                                    break;
                                default:
                                    // Other codes are logged and the helper is closed, with no
                                    // event posted and the archive left alone.
                                    FirebaseCrashlytics.getInstance().log("Cannot decrypt message: "+ qsmDecryptionResult.getErrorFromDecryptionResultCode());
                                    dbHelper.close();
                            }
                        }
                    });
                }
            }

        } else {
            //Process stanza with no body, could be add or remove participants stanza
            try {
                // Any exception here is caught and printed, including a missing archive element or
                // a from address without a resource, which makes the split in
                // processCustomExtensionElement fail.
                StandardExtensionElement arch =
                        (StandardExtensionElement) messageStanza.getExtension("archived", "urn:xmpp:mam:tmp");
                Timber.tag(TAG).d("message archive id: %s", arch.getAttributeValue("id"));

                String timestamp = arch.getAttributeValue("id");
                processCustomExtensionElement(messageStanza, timestamp);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns the participant-change extensions of a bodyless stanza into one info message for the
     * room, skipping stanzas sent by the user or already stored.
     */
    private void processCustomExtensionElement(Message messageStanza, String timestamp) {
        String remote = messageStanza.getFrom().toString();

        // Index 1 requires a resource part in the from address.
        String bareJid = remote.split("/")[0];
        String resourcePart = remote.split("/")[1];

        String messageID = messageStanza.getStanzaId();

        mdb = new XMPPDBHelper(mApplicationContext);

        // The user's own participant changes only have their archive copy removed.
        if (resourcePart.equals(mUsername)) {
            Timber.tag(TAG).d("I sent the message");
            if(mdb.deleteArchiveMessage(messageID)) {
                Timber.d("Archived message deleted");
            }
            mdb.close();
        } else {
            //Check if message exists in local db
            Cursor msgMetaData = mdb.getMessageByMessageId(messageID);
            // An already stored stanza only has its archive copy removed, and the method returns
            // early after closing both the cursor and the helper.
            if (msgMetaData.moveToLast()) {
                if (mdb.deleteArchiveMessage(messageID)) {
                    Timber.d("Archived message deleted");
                }
                if (!msgMetaData.isClosed()) {
                    msgMetaData.close();
                }
                mdb.close();
                return;
            }

            ContactsProvider contactsProvider = ContactsProvider.getInstance();
            LinphoneContact linphoneContact = contactsProvider.findContactByUsername(resourcePart);

            // The acting user is shown by contact full name when the resource matches a contact,
            // otherwise by the raw resource.
            String contactName = resourcePart;
            if(linphoneContact != null)
                contactName = linphoneContact.getFullName();

            try {
                StandardExtensionElement addUser =
                        (StandardExtensionElement) messageStanza.getExtension("info", "ntq:muc:add");
                StandardExtensionElement removeUser =
                        (StandardExtensionElement) messageStanza.getExtension("info", "ntq:muc:remove");

                // When both extensions are present, the remove extension takes priority and the
                // add extension is ignored.
                if (removeUser != null) {
                    List<StandardExtensionElement> users = removeUser.getElements();
                    StringBuilder names = new StringBuilder();
                    for (StandardExtensionElement user : users) {
                        String userJid = user.getAttributeValue("jid");
                        // Each child element's jid local part is looked up as a contact, and the
                        // user's own name is shown as "You".
                        String name = userJid.split("@")[0];
                        if(!name.equals(mUsername)){
                            LinphoneContact contact = contactsProvider.findContactByUsername(name);
                            if(contact != null) {
                                name = contact.getFullName();
                            }
                            names.append(name).append(", ");
                        } else {
                            names.append("You").append(", ");
                        }
                    }

                    String removedUsers = names.toString();

                    if (!removedUsers.isEmpty()) {
                        // The substring drops the trailing ", ", so "Ann, You, " becomes "Ann,
                        // You". With no child elements the string is empty and nothing is posted.
                        String wrappedInfoMessage = Utils.wrapTextMessageInXml(mApplicationContext.getString(R.string.group_chat_info_message_removed_user, contactName, removedUsers.substring(0, removedUsers.length() - 2)), "", false);
                        // Info messages pass 2 as the third argument, where chat messages pass 0.
                        NewMessageEvent newMessageEvent = new NewMessageEvent(mApplicationContext, mLocalJid, bareJid, 2, resourcePart, timestamp, null, wrappedInfoMessage, null, messageID, 0);
                        EventBus.getDefault().post(newMessageEvent);
                    }

                } else if (addUser != null) {
                    List<StandardExtensionElement> users = addUser.getElements();
                    StringBuilder names = new StringBuilder();
                    for (StandardExtensionElement user : users) {
                        String userJid = user.getAttributeValue("jid");
                        String name = userJid.split("@")[0];
                        // The user's own name is left out of added-user lists, so an add that
                        // lists only the user posts nothing.
                        if(!name.equals(mUsername)){
                            LinphoneContact contact = contactsProvider.findContactByUsername(name);
                            if(contact != null) {
                                name = contact.getFullName();
                            }
                            names.append(name).append(", ");
                        }
                    }

                    String addedUsers = names.toString();

                    if (!addedUsers.isEmpty()) {
                        String wrappedInfoMessage = Utils.wrapTextMessageInXml(mApplicationContext.getString(R.string.group_chat_info_message_added_user, contactName, addedUsers.substring(0, addedUsers.length() - 2)), "", false);
                        NewMessageEvent newMessageEvent = new NewMessageEvent(mApplicationContext, mLocalJid, bareJid, 2, resourcePart, timestamp, null, wrappedInfoMessage, null, messageID, 0);
                        EventBus.getDefault().post(newMessageEvent);
                    }
                }
            } catch (Exception ex) {
                // Failures while building the info message are also sent to Crashlytics; the
                // cursor and helper below are closed either way.
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            msgMetaData.close();
            mdb.close();
        }
    }
}
