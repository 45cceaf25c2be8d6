/*
 * Requeues outgoing chat messages that the local XMPP database still marks as undelivered. It
 * walks every row from getUnsentMessages and decrypts each qualifying message through
 * PasswordStore. Each one is then put as a seven-element array onto
 * MessagingService.sXMPPMessageSendingQueue. The task pauses two seconds after every row, then
 * closes the cursor and the database helper.
 */
package com.selreto.network;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.services.MessagingService;

public class ResendUndeliveredMessagesTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private String mUsername, mDomain;

    public ResendUndeliveredMessagesTask(Context context, String username, String domain) {
        mContext = context;
        mUsername = username;
        mDomain = domain;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        XMPPDBHelper xmppHelper = new XMPPDBHelper(mContext);
        Cursor message_cursor = xmppHelper.getUnsentMessages();
        // moveToFirst returns false on an empty result, so nothing is queued and only the cleanup
        // below runs.
        if (message_cursor.moveToFirst()) {
            // The loop runs getCount times and advances with moveToNext at the bottom, so each row
            // is visited once.
            for (int i = 0; i < message_cursor.getCount(); i++) {
                String messageId = message_cursor.getString(message_cursor.getColumnIndex("messageId"));
                String remoteContact = message_cursor.getString(message_cursor.getColumnIndex("remoteContact"));
                String direction = message_cursor.getString(message_cursor.getColumnIndex("direction"));
                String message = message_cursor.getString(message_cursor.getColumnIndex("message"));
                int status = message_cursor.getInt(message_cursor.getColumnIndex("status"));
                // Status 0 or -1 with direction "1" selects outgoing messages not yet delivered.
                // Other rows are skipped but still take the two-second pause.
                if( (status == 0  || status == -1 ) && direction.equals("1")){
                    //only our own messages that are still undelivered get resent
                    try {
                        String decryptedMessage =  PasswordStore.getInstance(mContext.getApplicationContext()).decryptMessage(message);
                        int messageType = Utils.extractMessageType(decryptedMessage);
                        // Type 2 messages are queued only if their decrypted text carries a
                        // non-empty url tag; every other type is queued as is.
                        if(messageType == 2) {
                            String securePathTag = "url";
                            String securePath = Utils.extractValueFromTag(decryptedMessage, securePathTag);
                            if (!securePath.isEmpty()) {
                                // Queue entry layout: [0] decrypted text, [1] remote contact, [2]
                                // stored message id, [3] and [4] null, [5] and [6] the username
                                // and domain given to the constructor.
                                String messageToBeSent[] = new String[7];
                                messageToBeSent[0] = decryptedMessage;
                                messageToBeSent[1] = remoteContact;
                                messageToBeSent[2] = messageId;
                                messageToBeSent[3] = null;
                                messageToBeSent[4] = null;
                                messageToBeSent[5] = mUsername;
                                messageToBeSent[6] = mDomain;

                                //add message to queue
                                try {
                                    // An InterruptedException from put is only printed, and this
                                    // row is then not queued.
                                    MessagingService.sXMPPMessageSendingQueue.put(messageToBeSent);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            String messageToBeSent[] = new String[7];
                            messageToBeSent[0] = decryptedMessage;
                            messageToBeSent[1] = remoteContact;
                            messageToBeSent[2] = messageId;
                            messageToBeSent[3] = null;
                            messageToBeSent[4] = null;
                            messageToBeSent[5] = mUsername;
                            messageToBeSent[6] = mDomain;

                            //add message to queue
                            try {
                                MessagingService.sXMPPMessageSendingQueue.put(messageToBeSent);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (PasswordStore.PasswordStoreException e){
                        // A row that fails to decrypt is logged to Crashlytics and skipped; the
                        // loop goes on.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                message_cursor.moveToNext();
                try {
                    // The pause applies to every row, resent or not, so ten rows keep this
                    // background thread busy for at least 20 seconds.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
        if(!message_cursor.isClosed()){
            message_cursor.close();
        }
        xmppHelper.close();
        return null;
    }
}
