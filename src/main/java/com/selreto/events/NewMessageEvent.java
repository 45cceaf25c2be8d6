package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import java.util.LinkedHashMap;

import timber.log.Timber;

public class NewMessageEvent {

    public final String fromJid;
    public final String msgStorageId;
    public final String msgDirection;
    public final String msgUser;
    public final String msgTimeStamp;
    public final String msgAppData;
    public final int msgRead;
    public final String decryptedMessage;

    public NewMessageEvent(Context mApplicationContext, String mLocalJid, String fromJid, int inFrom,
            String userID, String localUtc, String serverUtc, String msgBody, String app, String msgID, int msgStatus) {

        this.fromJid = fromJid;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        String encryptedMessage = null;
        try {
            encryptedMessage = PasswordStore.getInstance(mApplicationContext.getApplicationContext()).encryptMessage(msgBody);
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        boolean inserted = mHelper.insertNewMessage(mLocalJid, fromJid, inFrom, userID, localUtc,
                serverUtc, encryptedMessage, app, msgID, msgStatus, 0);
        if (inserted) {
            Timber.d("Message stored in local sqlite db");
            inserted = mHelper.deleteArchiveMessage(msgID);
            if (inserted) {
                Timber.d("Archived message deleted");
            }
            if (fromJid.contains("conference")) {
                if (inFrom == 0) {
                    Timber.d("Multi User Chat message");
                    LinkedHashMap<String, String> messages = new LinkedHashMap<>();
                    messages.put(userID + "/" + msgID, "D");
                    QXMPPExtensions.setMUCReceipts(XMPPConnection.mConnection, messages);
                }
            }
        }

        Cursor newMessage = mHelper.getLastMessage(fromJid);
        newMessage.moveToLast();

        String id = newMessage.getString(newMessage.getColumnIndex("id"));
        String direction = newMessage.getString(newMessage.getColumnIndex("direction"));
        String userid = newMessage.getString(newMessage.getColumnIndex("userid"));
        String lUtc = newMessage.getString(newMessage.getColumnIndex("localUtc"));
        newMessage.getString(newMessage.getColumnIndex("message"));
        String ad = newMessage.getString(newMessage.getColumnIndex("appdata"));
        int isRead = newMessage.getInt(newMessage.getColumnIndex("read"));

        if (!newMessage.isClosed()) {
            newMessage.close();
        }

        msgStorageId = id;
        msgDirection = direction;
        msgUser = userid;
        msgTimeStamp = lUtc;
        decryptedMessage = msgBody;
        msgAppData = ad;
        msgRead = isRead;

        mHelper.close();
    }

}
