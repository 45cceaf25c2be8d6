/*
 * Copies the chat history held by the Linphone core into the XMPP message database on a background
 * thread, and tells the listener when it starts and when it ends. onPreExecute and onPostExecute
 * run on the main thread around doInBackground. The listener gets true once every room has been
 * walked, or false when the core is not available. Each message is mapped to a direction, a
 * sender, a delivery status and an unread flag. It is then encrypted through PasswordStore and
 * inserted with a microsecond timestamp and an id read from its body.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.selreto.PasswordStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

public class SipToXmppMigrationTask extends AsyncTask<Void, Void, Boolean> {
    private static String TAG = "XmppMigrationTask";

    private Context mContext;
    private SipToXmppMigrationListener mSipToXmppMigrationListener;

    public SipToXmppMigrationTask(Context context, SipToXmppMigrationListener sipToXmppMigrationListener) {
        mContext = context;
        mSipToXmppMigrationListener = sipToXmppMigrationListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mSipToXmppMigrationListener.onStartSipToXmppMigration();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // This is null once the manager is gone, and then nothing is migrated and the listener is
        // told false.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null) {
            Timber.tag(TAG).d("Linphone core not started.");
            return false;
        }

        // The owning account comes from the stored "username" preference, and every migrated row
        // is filed under this user's jid on the default domain.
        String username = mContext
                .getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE)
                .getString("username", "");
        String jid = username + "@" + mContext.getString(R.string.default_domain);
        LinphoneChatRoom[] chatRooms = lc.getChatRooms();
        List<LinphoneChatRoom> chatRoomList = new ArrayList<>(Arrays.asList(chatRooms));
        XMPPDBHelper db = new XMPPDBHelper(mContext);

        for (LinphoneChatRoom chatRoom : chatRoomList) {
            LinphoneChatMessage[] linphoneHistoryList = chatRoom.getHistory();

            for (LinphoneChatMessage message : linphoneHistoryList) {
                // The peer jid is whatever follows the first colon of the peer address, so
                // "sip:bob@host" gives "bob@host".
                String peerJid = message.getPeerAddress().asString().split(":")[1];
                String fromJid;
                int direction;
                int isUnread;
                int deliveryStatus;

                // Outgoing messages are stored as sent by self, delivered and read.
                if (message.isOutgoing()) {
                    direction = 1;
                    fromJid = username;
                    deliveryStatus = 3;
                    isUnread = 0;
                }
                else {
                    direction = 0;
                    // For incoming messages the sender is the local part of the peer jid, so
                    // "bob@host" gives "bob".
                    fromJid = peerJid.split("@")[0];
                    deliveryStatus = 0;
                    isUnread = 1;
                }

                String message_body = message.getText();
                // The core gives milliseconds and the database stores microseconds, so
                // 1700000000000 becomes 1700000000000000.
                long message_timestamp = message.getTime() * 1000L;
                String content_type = message.getAppData(); //TODO: Check if this could be NUlL.
                // The id comes from a "messageID" tag inside the plain body, before encryption,
                // and it also labels the failure log.
                String messageID = Utils.extractValueFromTag(message_body, "messageID");

                // If encryption throws, only the stack trace is printed, that single message is
                // left out and the loop goes on with the rest.
                try {
                    String encryptedMessage = PasswordStore.getInstance(mContext).encryptMessage(message_body);
                    String timestamp = String.valueOf(message_timestamp);
                    String caption = null;
                    // A failed insert is only logged and never retried, and the task still reports
                    // true at the end.
                    if (!db.insertNewMessage(jid, peerJid, direction, fromJid, timestamp, caption, encryptedMessage,
                            content_type, messageID, deliveryStatus, isUnread)) {
                        Timber.tag(TAG).d("xmpp-history insert for messageId %s failed.", messageID);
                    }
                } catch (PasswordStore.PasswordStoreException e) {
                    e.printStackTrace();
                }
            }
        }

        // The helper is closed only after all rooms are done, since one instance serves every
        // insert.
        db.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        super.onPostExecute(done);
        mSipToXmppMigrationListener.onFinishSipToXmppMigration(done);
    }
}
