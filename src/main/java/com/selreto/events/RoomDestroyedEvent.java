package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.XMPPDBHelper;

import timber.log.Timber;

public class RoomDestroyedEvent {

    public final String groupJid;
    public final String msgStorageId;
    public final String msgDirection;
    public final String msgUser;
    public final String msgTimeStamp;
    public final String msgAppData;
    public final String decryptedMessage;

    public RoomDestroyedEvent(Context mApplicationContext, String mLocalJid, String groupJid, int inFrom,
                            String userID, String utc, String msgBody, String app, String msgID, int msgStatus) {

        this.groupJid = groupJid;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        String encryptedMessage = null;
        try {
            encryptedMessage = PasswordStore.getInstance(mApplicationContext.getApplicationContext()).encryptMessage(msgBody);
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        boolean inserted = mHelper.insertNewMessage(mLocalJid, groupJid, inFrom, userID, utc,
                null, encryptedMessage, app, msgID, msgStatus, 0);
        if (inserted) {
            Timber.d("Room destroyed message stored in local db");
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

        mHelper.close();
    }

}
