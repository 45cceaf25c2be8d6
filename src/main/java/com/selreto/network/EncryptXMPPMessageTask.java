/*
 * Encrypts an outgoing chat message and sends it over the shared XMPP connection, running as a
 * Runnable on its own worker thread. If the recipient's domain part contains "conference", run
 * collects the room's owners and members as recipients; otherwise it uses the single recipient
 * JID. Either list goes to the shared QCryptoManager's encryptGroupMessage. On success the result
 * string is sent with XMPPConnection.sendMessage, and the recipient list is stored against the
 * stanza id in the local database. Failures post a MessageStatusChangedEvent with status -1.
 * Direct messages also get status 1 when stream management acknowledges the stanza.
 */
package com.selreto.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.qsm.QCryptoManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

public class EncryptXMPPMessageTask implements Runnable {
    /**
     * Passed on to events, the crypto manager and the database helper.
     */
    private Context mContext;
    private String
            mMessageBody,
            mToJid,
            mStanzaId,
            mCommandId,
            mBundleCommand,
            mUsername,
            mDomain;

    public EncryptXMPPMessageTask(Context context, String messageBody, String to, String stanzaId, String commandId, String bundleCommand, String username, String domain) {
        mContext = context;
        mMessageBody = messageBody;
        mToJid = to;
        mStanzaId = stanzaId;
        mCommandId = commandId;
        mBundleCommand = bundleCommand;
        mUsername = username;
        mDomain = domain;
    }

    /**
     * Members are appended to the owners list, and each affiliate's full JID string becomes one
     * entry: owners [a@d] and members [me@d, b@d] for local user me on d give [a@d, b@d]. On a
     * lookup error a -1 status is posted and null is returned.
     */
    private List<String> getGroupParticipants(String groupJid) {
        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);
        try {
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(groupJid));
            List<Affiliate> members = multiUserChat.getMembers();
            List<String> participants = new ArrayList<>();
            List<Affiliate> owners = multiUserChat.getOwners();
            owners.addAll(members);
            for (Affiliate affiliate : owners) {
                participants.add(affiliate.getJid().toString());
            }
            // The local user's JID is built from mUsername and mDomain and dropped here, so the
            // sender is not sent its own copy.
            participants.remove(mUsername + "@" + mDomain);
            return participants;
        } catch (XmppStringprepException | SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public void run() {
        // A Looper is set up on this worker thread so the encryption callback is delivered here;
        // Looper.loop at the end runs until that callback quits it.
        Looper.prepare();

        // split[1] is the text between the first and second '@', the domain part of the recipient
        // JID.
        String[] split = mToJid.split("@");
        if (split[1].contains("conference")) {
            // Participants are fetched before the crypto manager checks; a null list means a failed
            // status was already posted.
            final List<String> participants = getGroupParticipants(mToJid);
            if (participants == null) {
                return;
            }
            if (XMPPConnection.mQCryptoManager == null) {
                Timber.d("Cryptomanager not initialized. Unable to send message");
                // These early returns skip Looper.loop; a failed status is posted for the
                // message first.
                EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                return;
            }
            if (XMPPConnection.mQCryptoManager.getState() != QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
                Timber.d("Cannot encrypt message: CryptoManager not prepared");
                EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                return;
            }
            // participants is final so the callback stores the same list the message was encrypted
            // for.
            XMPPConnection.mQCryptoManager.encryptGroupMessage(mContext, mMessageBody, mToJid, participants, new QCryptoManager.QCryptoManagerOperationCompleteListener() {
                @Override
                public void onOperationComplete(QCryptoManager.QCM_RES res) {
                    Timber.d("Encryption result: %s", res.toString());
                    // Only FAIL counts as a failure here; any other result ends the loop without
                    // sending.
                    if (res.equals(QCryptoManager.QCM_RES.FAIL)) {
                        EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                    }
                    Looper.myLooper().quit();
                }

                @Override
                public void onOperationCompleteWithResult(QCryptoManager.QCM_RES res, Bundle bundle) {
                    Timber.d("Encryption result: %s", bundle.toString());
                    if (res.equals(QCryptoManager.QCM_RES.OK)) {
                        // The encrypted payload comes back under "results" and is sent in place of
                        // the plain body, with the original stanza, command and bundle ids.
                        String msg = bundle.getString("results");
                        XMPPConnection.sendMessage(msg, mToJid, mStanzaId, mCommandId, mBundleCommand);
                        XMPPDBHelper dbHelper = new XMPPDBHelper(mContext);
                        // The helper is opened for this one insert and closed right after; a false
                        // return is only left unlogged.
                        boolean inserted = dbHelper.insertNewParticipantMessage(mStanzaId, participants);
                        if (inserted) {
                            Timber.d("Participants for message stored in local db");
                        }
                        dbHelper.close();
                    } else {
                        EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                    }
                    Looper.myLooper().quit();
                }
            });
        } else {
            if (mMessageBody != null) {
                // A direct chat uses the same group call with a one-entry list holding the
                // recipient JID.
                final List<String> memberStringList = new ArrayList<>();
                memberStringList.add(mToJid);

                if (XMPPConnection.mQCryptoManager == null) {
                    Timber.d("Cryptomanager not initialized. Unable to send message");
                    EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                    return;
                }
                if (XMPPConnection.mQCryptoManager.getState() != QCryptoManager.CRYPTO_MANAGER_STATE.PREPARED) {
                    Timber.d("Cannot encrypt message: CryptoManager not prepared");
                    EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                    return;
                }
                XMPPConnection.mQCryptoManager.encryptGroupMessage(mContext, mMessageBody, mToJid, memberStringList, new QCryptoManager.QCryptoManagerOperationCompleteListener() {
                    @Override
                    public void onOperationComplete(QCryptoManager.QCM_RES res) {
                        Timber.d("Encryption result: %s", res.toString());
                        if (res.equals(QCryptoManager.QCM_RES.FAIL)) {
                            EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                        }
                        Looper.myLooper().quit();
                    }

                    @Override
                    public void onOperationCompleteWithResult(QCryptoManager.QCM_RES res, Bundle bundle) {
                        Timber.d("Encryption result: %s", bundle.toString());
                        if (res.equals(QCryptoManager.QCM_RES.OK)) {
                            String msg = bundle.getString("results");
                            if (mStanzaId != null) {
                                try {
                                    // Registered before sending, so an acknowledgement that
                                    // arrives quickly still finds the listener; it posts status 1
                                    // for the acknowledged stanza id.
                                    XMPPConnection.mConnection.addStanzaIdAcknowledgedListener(mStanzaId, new StanzaListener() {
                                        @Override
                                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                                            EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, packet.getStanzaId(), 1));
                                        }
                                    });
                                } catch (StreamManagementException.StreamManagementNotEnabledException e) {
                                    // Without stream management no acknowledgement status is
                                    // posted, but the message is still sent below.
                                    e.printStackTrace();
                                }
                            }
                            XMPPConnection.sendMessage(msg, mToJid, mStanzaId, mCommandId, mBundleCommand);
                            XMPPDBHelper dbHelper = new XMPPDBHelper(mContext);
                            boolean inserted = dbHelper.insertNewParticipantMessage(mStanzaId, memberStringList);
                            if (inserted) {
                                Timber.d("Participants for message stored in local db");
                            }
                            dbHelper.close();
                        } else {
                            EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, mStanzaId, -1));
                        }
                        Looper.myLooper().quit();
                    }
                });
            } else {// if message body is null, send an empty message
                // The empty body goes out without passing through the crypto manager, with the
                // same ids.
                XMPPConnection.sendMessage("", mToJid, mStanzaId, mCommandId, mBundleCommand);
                // No callback comes to quit the loop below.
                return;
            }
        }
        Looper.loop();
    }
}
