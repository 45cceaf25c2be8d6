package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.selreto.helpers.XMPPDBHelper;

import timber.log.Timber;

public class MessageStatusChangedEvent {

    public final String messageId;

    public MessageStatusChangedEvent(Context mApplicationContext, String messageID, int messageStatus) {

        messageId = messageID;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        Cursor messageArray = mHelper.getMessageByMessageId(messageID);

        if (messageArray.moveToLast()) {
            int currentMessageStatus = messageArray.getInt(messageArray.getColumnIndex("status"));

            // Status only moves forward, except -1 which is always applied
            if (messageStatus > currentMessageStatus || messageStatus == -1) {
                boolean theStatusWasUpdated = mHelper.updateStatusColumn(messageID, messageStatus);
                if (theStatusWasUpdated) {
                    Timber.d("Message status updated in local db");
                }
            }
        }
        if (!messageArray.isClosed()) {
            messageArray.close();
        }

        mHelper.close();
    }
}
