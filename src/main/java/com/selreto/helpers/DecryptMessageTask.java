/*
 * Loads stored chat messages for one recipient and decrypts each message body with AES-GCM on a
 * background thread. The key comes from PasswordStore, and rows come from XMPPDBHelper, either all
 * of them when searching or one page otherwise. Each row is turned into a tab-separated line, read
 * from the cursor's last row backwards. The lines and the cursor's row count are delivered to the
 * listener on the main thread.
 */
package com.selreto.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;

import com.selreto.PasswordStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptMessageTask extends AsyncTask<Object, Double, String> {
    private DecryptMessageListener mDecryptMessageListener;
    private String mRecipientJid;
    private Context mContext;
    /**
     * mStart doubles as the loop counter, so it is advanced past the rows read; mEnd is where
     * reading stops.
     */
    private int mStart;
    private int mEnd;
    private boolean isChatSearch;
    private Cursor mResultSet;
    /**
     * Each entry has seven tab-separated fields: id, direction, user id, local UTC time, decrypted
     * body, appdata and the read flag.
     */
    private ArrayList<String> mDecryptedList = new ArrayList<>();
    private XMPPDBHelper mdb;
    private String mDecryptedMsgBody = "";
    private int mItemCount;

    public DecryptMessageTask(Context context, DecryptMessageListener stringStringListener, String recipientJid, int start, int end, boolean isChatSearch) {
        mContext = context;
        mDecryptMessageListener = stringStringListener;
        mRecipientJid = recipientJid;
        mStart = start;
        mEnd = end;
        this.isChatSearch = isChatSearch;
    }

    @Override
    protected void onPreExecute() {
        mDecryptMessageListener.onStartDecryptMessage();
    }

    @Override
    protected String doInBackground(Object... objects) {
        String key = null;

        // If the key cannot be read it stays null, and every row is still listed but with an empty
        // body.
        try {
            key = PasswordStore.getInstance(mContext).getSecureStorageKey();
        } catch (PasswordStore.PasswordStoreException e) {
            e.printStackTrace();
        }

        mdb = new XMPPDBHelper(mContext);
        if (isChatSearch) {
            mResultSet = mdb.getData(mRecipientJid);
        } else {
            int start = mStart;
            // A negative start is clamped: with start -5 the range requested is (0, 15), mStart
            // becomes 0 and the loop reads mEnd rows.
            if (start < 0) {
                mStart = 0;
                mResultSet = mdb.getDataRange(mRecipientJid, 0, start + 20);
            } else {
                mResultSet = mdb.getDataRange(mRecipientJid, start, 20);
            }
        }

        // Rows are read from last to first, one per step, until mStart reaches mEnd.
        mResultSet.moveToLast();
        while (mStart < mEnd) {
            // Get values
            String msgId = mResultSet.getString(mResultSet.getColumnIndex("id"));
            String direction = mResultSet.getString(mResultSet.getColumnIndex("direction"));
            String userId = mResultSet.getString(mResultSet.getColumnIndex("userid"));
            String localUtc = mResultSet.getString(mResultSet.getColumnIndex("localUtc"));
            String encryptedMessage = mResultSet.getString(mResultSet.getColumnIndex("message"));
            String appdata = mResultSet.getString(mResultSet.getColumnIndex("appdata"));
            int isUnread = mResultSet.getInt(mResultSet.getColumnIndex("read"));

            mDecryptedMsgBody = "";
            if (encryptedMessage != null && key != null) {
                // The stored blob holds a 4-byte big-endian IV length, then the IV, then the
                // ciphertext with its 128-bit GCM tag.
                ByteBuffer m = ByteBuffer.wrap(Base64.decode(encryptedMessage, Base64.DEFAULT));
                int ivLength = m.getInt();

                // An IV length outside 12 to 15 throws IllegalArgumentException, and nothing in
                // this method catches it.
                if (ivLength < 12 || ivLength >= 16) { // check input parameter
                    throw new IllegalArgumentException("invalid iv length");
                }

                byte[] iv = new byte[ivLength];
                m.get(iv);
                byte[] ciphertext = new byte[m.remaining()];
                m.get(ciphertext);

                try {
                    byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                    // The tag length of 128 bits must match the one used when the message was
                    // encrypted, or doFinal fails with a BadPaddingException subclass.
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));

                    byte[] decryptedBytes = cipher.doFinal(ciphertext);
                    // mDecryptedMsgBody is reset for each row, so a row with a null message, or one
                    // that fails to decrypt, gets an empty body.
                    mDecryptedMsgBody = new String(decryptedBytes, StandardCharsets.UTF_8);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                    // Cryptographic failures are only printed, so the row is still added with an
                    // empty body.
                    e.printStackTrace();
                }
            }
            mDecryptedList.add(msgId + "\t" + direction + "\t" + userId + "\t" + localUtc + "\t" + mDecryptedMsgBody + "\t" + appdata + "\t" + isUnread);

            mResultSet.moveToPrevious();
            mStart = mStart + 1;
        }

        // This is the cursor's total row count, which can differ from the number of lines added.
        mItemCount = mResultSet.getCount();
        if (!mResultSet.isClosed()) mResultSet.close();
        mdb.close();

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        mDecryptMessageListener.onFinishDecryptMessage(mDecryptedList, mItemCount);
    }
}
