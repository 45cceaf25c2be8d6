/*
 * Checks on a background thread whether the local user belongs to a multi-user chat room and
 * whether it owns it, and keeps the answer in three SharedPreferences files. "groups" holds, under
 * the local username, the set of room JIDs the user is in. "groupAffiliation" holds "member" or
 * "owner" per room id, and "groupType" caches the room description per room id. When the stored
 * affiliation flips between owner and member, a UserStatusChangedEvent with an info message is
 * posted. The listener is told in onPreExecute and gets isMember, isUserAdmin and the room type in
 * onPostExecute.
 */
package com.selreto.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selreto.XMPPConnection;
import com.selreto.events.UserStatusChangedEvent;
import com.selreto.helpers.FetchMembersListener;
import com.selreto.helpers.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.R;

public class FetchMembersTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set by doInBackground and read in onPostExecute; both start false.
     */
    private boolean isMember, isUserAdmin = false;
    private String mRecipientJid,
            mRecipientUUID,
            mRoomType,
            mLocalJid,
            mLocalUsername;
    private FetchMembersListener mFetchMembersListener;
    private Context mContext;

    public FetchMembersTask(Context context, FetchMembersListener fetchMembersListener,
                            String recipientJid, String localUsername) {
        mContext = context;
        mFetchMembersListener = fetchMembersListener;
        mRecipientJid = recipientJid;
        mLocalUsername = localUsername;
        // The local JID always uses the default_domain resource, not the room's server.
        mLocalJid = mLocalUsername + "@" + context.getString(R.string.default_domain);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mFetchMembersListener.onStartFetchMembers();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
        SharedPreferences groupTypePrefs = mContext.getSharedPreferences("groupType", Context.MODE_PRIVATE);
        SharedPreferences groupAffiliationPrefs = mContext.getSharedPreferences("groupAffiliation", Context.MODE_PRIVATE);
        String[] split = mRecipientJid.split("@");
        // The room id is the local part of the recipient JID and keys both per-room preference
        // files.
        mRecipientUUID = split[0];
        String groupType = groupTypePrefs.getString(mRecipientUUID, "");
        String existingGroupAffiliation = groupAffiliationPrefs.getString(mRecipientUUID, "");

        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);
        EntityBareJid recipientEntityBareJid = null;
        try {
            recipientEntityBareJid = JidCreate.entityBareFrom(mRecipientJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(recipientEntityBareJid);
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        SharedPreferences.Editor groupAffiliationPrefsEditor = groupAffiliationPrefs.edit();
        // Copied because the set returned by getStringSet must not be modified; the copy is
        // written back at the end.
        Set<String> groupSet = new HashSet<>(sharedPreferences.getStringSet(mLocalUsername, new HashSet<String>()));
        try {
            String newAffiliation = "";
            List<Affiliate> members = multiUserChat.getMembers();
            for (Affiliate affiliate : members) {
                // Matching uses the local part only, so u1@d and u1@other both match user u1.
                String recipientId = affiliate.getJid().toString().split("@")[0];
                if (recipientId.equals(mLocalUsername)) {
                    groupAffiliationPrefsEditor.putString(mRecipientUUID, "member");
                    newAffiliation = "member";
                    break;
                }
            }
            List<Affiliate> owners = multiUserChat.getOwners();
            // Owners are checked after members, so a user listed in both ends as owner.
            for (Affiliate affiliate : owners) {
                String recipientId = affiliate.getJid().toString().split("@")[0];
                if (recipientId.equals(mLocalUsername)) {
                    isUserAdmin = true;
                    groupAffiliationPrefsEditor.putString(mRecipientUUID, "owner");
                    newAffiliation = "owner";
                    break;
                }
            }
            // Nothing is announced the first time a room is seen, since there is no stored
            // affiliation to compare with.
            if (!existingGroupAffiliation.isEmpty()) {
                if (!existingGroupAffiliation.equals(newAffiliation)) {
                    if (newAffiliation.equals("owner")) { // user has been made admin
                        String textToDisplay = mContext.getString(R.string.group_chat_info_message_you_are_now_admin);
                        String message = Utils.wrapTextMessageInXml(textToDisplay, "", false);
                        // The event reuses the messageID embedded in the wrapped XML as its stanza
                        // id.
                        String stanzaId = Utils.extractValueFromTag(message, "messageID");
                        EventBus.getDefault().post(new UserStatusChangedEvent(mContext, mLocalJid, mRecipientJid, 2, mLocalUsername, null, message, null, stanzaId, 0));
                    } else if (newAffiliation.equals("member")) { // user admin has been revoked
                        String textToDisplay = mContext.getString(R.string.group_chat_info_message_admin_revoked);
                        String message = Utils.wrapTextMessageInXml(textToDisplay, "", false);
                        String stanzaId = Utils.extractValueFromTag(message, "messageID");
                        EventBus.getDefault().post(new UserStatusChangedEvent(mContext, mLocalJid, mRecipientJid, 2, mLocalUsername, null, message, null, stanzaId, 0));
                    }
                }
            }

            // Reached only when both lookups succeeded, even if the user matched neither list;
            // then the stored affiliation is left as it was.
            isMember = true;
            groupSet.add(mRecipientJid);
            mRoomType = groupType;
            // The room description is fetched only when none is cached, then stored as the room
            // type with commit.
            if (groupType.isEmpty()) {
                RoomInfo roomInfo = multiUserChatManager.getRoomInfo(recipientEntityBareJid);
                SharedPreferences.Editor groupTypePreferenceEditor = groupTypePrefs.edit();
                mRoomType = roomInfo.getDescription();
                groupTypePreferenceEditor.putString(mRecipientUUID, mRoomType);
                groupTypePreferenceEditor.commit();
            }

        } catch (Exception e) {
            e.getMessage();
            // Timeouts, a lost connection and interruption count as transient; putString with null
            // removes the key, so an empty cached affiliation becomes a removal.
            if (e instanceof SmackException.NoResponseException
                    || e instanceof SmackException.NotConnectedException
                    || e instanceof InterruptedException) {
                // A transient failure leaves the cached membership and affiliation as they were.
                isMember = groupSet.contains(mRecipientJid);
                isUserAdmin = existingGroupAffiliation.equals("owner");
                mRoomType = groupType;
                groupAffiliationPrefsEditor.putString(mRecipientUUID,
                        existingGroupAffiliation.isEmpty() ? null : existingGroupAffiliation);
            } else {
                // Any other exception, such as an error reply to the member or owner query, drops
                // the room from the set and removes its affiliation.
                isMember = false;
                groupSet.remove(mRecipientJid);
                groupAffiliationPrefsEditor.putString(mRecipientUUID, null);
            }
        }
        // Both paths end here; commit writes the group set and affiliation synchronously on the
        // worker thread.
        preferenceEditor.putStringSet(mLocalUsername, groupSet);
        preferenceEditor.commit();
        groupAffiliationPrefsEditor.commit();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mFetchMembersListener.onFinishFetchMembers(isMember, isUserAdmin, mRoomType);
    }
}
