package com.selreto.events;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class MessageDeletedEvent {

    public final String messageId;
    public final String decryptedMessage;

    public MessageDeletedEvent(Context mApplicationContext, String messageID, String stanzaId, String msgBody) {
        messageId = messageID;

        XMPPDBHelper mHelper = new XMPPDBHelper(mApplicationContext);

        Cursor messageArray = mHelper.getMessageByMessageId(messageID);

        if (messageArray.moveToLast()) {
            final String groupId = messageArray.getString(messageArray.getColumnIndex("remoteContact"));

            String oldMessage = messageArray.getString(messageArray.getColumnIndex("message"));
            String decryptedOldMessage = null;
            try {
                decryptedOldMessage = PasswordStore.getInstance(mApplicationContext.getApplicationContext()).decryptMessage(oldMessage);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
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
            boolean deleted = mHelper.updateMessageDeleted(messageID, encryptedMessage);
            if (deleted) {
                Timber.d("Message delete instruction from remote party");

                deleted = mHelper.deleteArchiveMessage(stanzaId);
                if (deleted) {
                    Timber.d("Archived message deleted");
                }

                // Type 2 messages carry a file that is removed from local storage as well
                int type = Utils.extractMessageType(decryptedOldMessage);
                if (type == 2) {
                    String mimeType = Utils.extractValueFromTag(decryptedOldMessage, "mimeType");
                    String filename = Utils.extractValueFromTag(decryptedOldMessage, "fileName");

                    String splitJid[] = groupId.split("@");
                    File messageDir = new File(mApplicationContext.getFilesDir() + "/chatrooms/" + splitJid[0] + "/files/");

                    String ext = Utils.directoryForType(mimeType);
                    File typeDir = new File(messageDir.getPath() + ext);
                    File messageThumbDir = new File(typeDir.getPath() + "/" + filename);

                    if (isInsideDirectory(typeDir, messageThumbDir) && messageThumbDir.exists()) {
                        messageThumbDir.delete();
                    }
                }
            }
        }

        if (!messageArray.isClosed()) {
            messageArray.close();
        }

        decryptedMessage = msgBody;
        mHelper.close();
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String dirPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

}
