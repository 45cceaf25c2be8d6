package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.XMPPDBHelper;

import timber.log.Timber;

public class MessageReplacedEvent {

    public final String messageId;
    public final String decryptedMessage;

    public MessageReplacedEvent(Context mApplicationContext, String messageID, String stanzaId, String msgBody) {
        messageId = messageID;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        Cursor messageArray = mHelper.getMessageByMessageId(messageID);

        if (messageArray.moveToLast()) {
            if (!messageArray.isClosed()) {
                messageArray.close();
            }

            String encryptedMessage = null;
            try {
                encryptedMessage = PasswordStore.getInstance(mApplicationContext.getApplicationContext()).encryptMessage(msgBody);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            boolean replaced = mHelper.replaceMessage(messageID, encryptedMessage, 0);
            if (replaced) {
                Timber.d("Message replace instruction from remote party");

                boolean deleted = mHelper.deleteArchiveMessage(stanzaId);
                if (deleted) {
                    Timber.d("Archived message deleted");
                }
            }
        }

        if (!messageArray.isClosed()) {
            messageArray.close();
        }

        decryptedMessage = msgBody;

        mHelper.close();
    }

}
