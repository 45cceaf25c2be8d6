package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.XMPPDBHelper;

import timber.log.Timber;

public class RoomTypeChangedEvent {

    public final String groupJid;
    public final String msgStorageId;
    public final String msgDirection;
    public final String msgUser;
    public final String msgTimeStamp;
    public final String decryptedMessage;
    public final String msgAppData;

    public RoomTypeChangedEvent(Context mApplicationContext, String mLocalJid, String groupJid, int inFrom,
                                String userID, String utc, String msgBody, String app, String msgID, int msgStatus) {

        this.groupJid = groupJid;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        Cursor lastMsg = mHelper.getLastMessage(groupJid);
        if (lastMsg.moveToLast()) {
            String localUtc = lastMsg.getString(lastMsg.getColumnIndex("localUtc"));

            String encryptedMessage = null;
            try {
                encryptedMessage = PasswordStore.getInstance(mApplicationContext.getApplicationContext()).encryptMessage(msgBody);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Stored just after the last message so it sorts behind it
            long local = Long.parseLong(localUtc) + 1;

            boolean inserted = mHelper.insertNewMessage(mLocalJid, groupJid, inFrom, userID, String.valueOf(local),
                    null, encryptedMessage, app, msgID, msgStatus, 0);
            if (inserted) {
                Timber.d("Group type changed message stored in local db");
            }

            Cursor newMessage = mHelper.getLastMessage(groupJid);
            newMessage.moveToLast();

            String id = newMessage.getString(newMessage.getColumnIndex("id"));
            String direction = newMessage.getString(newMessage.getColumnIndex("direction"));
            String userid = newMessage.getString(newMessage.getColumnIndex("userid"));
            String lUtc = newMessage.getString(newMessage.getColumnIndex("localUtc"));
            newMessage.getString(newMessage.getColumnIndex("message"));
            String ad = newMessage.getString(newMessage.getColumnIndex("appdata"));

            if (!newMessage.isClosed()) {
                newMessage.close();
            }

            msgStorageId = id;
            msgDirection = direction;
            msgUser = userid;
            msgTimeStamp = lUtc;
            decryptedMessage = msgBody;
            msgAppData = ad;
        }
        else {
            msgStorageId = null;
            msgDirection = String.valueOf(inFrom);
            msgUser = userID;
            msgTimeStamp = utc;
            decryptedMessage = msgBody;
            msgAppData = app;
        }

        if (!lastMsg.isClosed()) {
            lastMsg.close();
        }

        mHelper.close();
    }

}
