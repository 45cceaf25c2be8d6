/*
 * Sends a read receipt for one received message over the shared XMPP connection and, once it is
 * sent, marks that message as read in the local database. The domain part of the recipient's JID
 * chooses the path: a group-chat path hands a one-entry map to QXMPPExtensions.setMUCReceipts, and
 * a one-to-one path sends a Smack chat message that carries a receipt extension. Both paths use
 * XMPPConnection.mConnection, so it must be set before the task runs.
 */
package com.selreto.network;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import java.util.LinkedHashMap;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import timber.log.Timber;

public class SendXMPPReadReceiptTask extends AsyncTask<Void, Void, Void> {

    private Context mApplicationContext;
    private String mToJid;
    private String mMessageId;
    private String mBundleCommand;
    private String mMessageUser;

    public SendXMPPReadReceiptTask(Context context, String toJid, String messageId, String commandReadReceipt, String messageUser) {
        this.mApplicationContext = context;
        this.mToJid = toJid;
        this.mMessageId = messageId;
        this.mBundleCommand = commandReadReceipt;
        this.mMessageUser = messageUser;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.mToJid.split("@")[1].contains("conference")) {
            Timber.d("Multi User Chat message");
            LinkedHashMap<String, String> list = new LinkedHashMap<>();
            // The key joins the sender and the message id with '/', so sender "bob" and id
            // "abc123" give the entry "bob/abc123" -> "R".
            list.put(this.mMessageUser + "/" + this.mMessageId, "R");
            boolean send = QXMPPExtensions.setMUCReceipts(XMPPConnection.mConnection, list);
            // The read flag is set only when setMUCReceipts reports success, so a failed send
            // leaves the row unread.
            if (send) {

                XMPPDBHelper xmppdbHelper = new XMPPDBHelper(mApplicationContext);
                xmppdbHelper.updateReadColumn(mMessageId, 1);

                xmppdbHelper.close();
            }
        } else {
            Timber.d("Private chat message");
            try {
                EntityBareJid jid = JidCreate.entityBareFrom(mToJid);
                ChatManager chatManager = ChatManager.getInstanceFor(XMPPConnection.mConnection);
                Chat chat1to1 = chatManager.chatWith(jid);
                // The receipt goes out as a chat message with no body, addressed to the bare JID.
                Message newMessage = new Message(jid, Message.Type.chat);

                // Add read receipt extension
                if (mBundleCommand != null) {
                    // Only the receipts namespace with a non-null id adds the read element. Any
                    // other command sends the message without it, and the row is still marked read
                    // below.
                    switch (mBundleCommand) {
                        case "urn:xmpp:receipts":
                            if (mMessageId != null) {
                                StandardExtensionElement.Builder readReceipt = StandardExtensionElement.builder("read", "urn:xmpp:receipts");
                                readReceipt.addAttribute("id", mMessageId);
                                newMessage.addExtension(readReceipt.build());
                            }
                            break;
                        default:
                            break;
                    }
                }

                try {
                    chat1to1.send(newMessage);
                    // The database update runs only after send returns, so an exception from send
                    // skips it and is recorded instead.
                    XMPPDBHelper xmppdbHelper = new XMPPDBHelper(mApplicationContext);
                    xmppdbHelper.updateReadColumn(mMessageId, 1);

                    xmppdbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } catch (Exception e) {
                // Reached when the JID cannot be parsed or the chat cannot be obtained, so nothing
                // is sent or marked.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }
}
