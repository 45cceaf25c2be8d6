/*
 * Checks, off the main thread, whether a recipient jid is known: first among the Linphone core's
 * phonebook contacts, then among members of groups discovered over the XMPP connection. A
 * phonebook match returns at once, so mFoundInGroup stays false whenever mFoundInPb is true. The
 * result passed to the listener is false only when there is no connection or group discovery gives
 * null. Otherwise it is true, even when neither flag was set.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.selreto.XMPPConnection;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.linphone.LinphoneManager;

public class VerifyLevelsCommsTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;

    private LevelsCommsListener mLevelsCommsListener;
    private String mUsername;
    private String mRecipientJid;
    private boolean mFoundInPb;
    private boolean mFoundInGroup;
    private List<String> mPhonebookContacts = new ArrayList<>();

    public VerifyLevelsCommsTask(Context context, LevelsCommsListener levelsCommsListener,
                                 String username, String recipientJid) {
        mContext = context;
        mLevelsCommsListener = levelsCommsListener;
        mUsername = username;
        mRecipientJid = recipientJid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mLevelsCommsListener.onStartLevelsComms();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // First check if the contact is in the phonebook
        mPhonebookContacts.addAll(Arrays.asList(LinphoneManager.getLc().phonebookGetAllContacts()));
        for (String contact: mPhonebookContacts) {
            // The second ";"-separated field of each contact is compared with the recipient's
            // local part, so a contact "x;bob" matches "bob@host".
            String sipUsername = contact.split(";")[1];
            String xmppUsername = mRecipientJid.split("@")[0];

            if (sipUsername.equals(xmppUsername)) {
                mFoundInPb = true;
                return true;
            }
        }

        // Check if the contact is in any of the groups this, self-user, is a part of.
        if (XMPPConnection.mConnection == null) {
            return false;
        }
        List<DiscoverItems.Item> allMembers = QXMPPExtensions.discoverAllGroupsMembers(XMPPConnection.mConnection);

        if (allMembers == null) {
            return false;
        }

        // Check if the contact is found in any of the groups.
        for (DiscoverItems.Item item: allMembers) {
            // Unlike the phonebook check, a group member matches only when its full entity id
            // equals the whole recipient jid.
            String bareJid = item.getEntityID().toString();
            if (mRecipientJid.equals(bareJid)) {
                mFoundInGroup = true;
                break;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        super.onPostExecute(done);
        mLevelsCommsListener.onFinishLevelsComms(mFoundInPb, mFoundInGroup, done);
    }
}
