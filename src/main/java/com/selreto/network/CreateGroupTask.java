/*
 * Creates a new persistent, members-only multi-user chat room on the conference service of the
 * default domain, invites the chosen participants and records the group locally, all while a
 * progress dialog is shown. The UI thread shows the dialog. The background step uses the shared
 * XMPP connection and writes shared preferences and the message database. The completion callback
 * either opens GroupChatActivity for the new room and finishes the calling activity, or shows an
 * error dialog. The room JID is kept in a field because the completion callback needs it for the
 * intent.
 */
package com.selreto.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.activities.GroupChatActivity;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.R;

/**
 * Create a group.
 */
public class CreateGroupTask extends AsyncTask<Void,Void,Boolean> {

    private static final String TAG = "CreateGroupTask";

    /**
     * Must be an Activity: the progress dialog is shown on it, and the completion callback casts
     * it in order to finish it.
     */
    private Context mContext;

    private String mRoomName;

    private String mRoomType;

    /**
     * Each entry is a semicolon-separated string whose second field is a bare JID, as
     * getGroupParticipants expects.
     */
    private ArrayList<String> mParticipants;

    private String mContactJid;

    private EntityBareJid mBareMucJid;

    private EntityBareJid mInviteBareJid;

    private String mLocalJid;

    private String mUsername;

    private ProgressDialog mProgressDialog;

    private String mDomain;

    private XMPPDBHelper mdb;

    /**
     * Class constructor
     *
     * @param context     - application context
     * @param roomName    - room name
     * @param roomType    - room type
     * @param participants - list of group participants
     */
    public CreateGroupTask(Context context, String roomName, String roomType, ArrayList<String> participants) {
       mContext = context;
       mRoomName = roomName;
       mRoomType = roomType;
       mParticipants = participants;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.group_chat_create_group_getting_things_ready), mContext.getString(R.string.wait));
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        SharedPreferences prefs = mContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);

        // An absent username yields an empty string, which gives a local JID of just @domain and
        // an empty nickname for joining.
        mUsername  = prefs.getString("username","");
        mDomain = mContext.getString(R.string.default_domain);

        mLocalJid = mUsername + "@" + mDomain;

        // A random UUID gives each new room a unique local part, so the room JID has the form
        // <uuid>@conference.<domain>.
        String RoomID = UUID.randomUUID().toString();

        try {
            // A JID that fails stringprep ends the task with false before any room is created.
            mBareMucJid = JidCreate.entityBareFrom(RoomID + "@conference." + mDomain);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return false;
        }

        MultiUserChat multiUserChat;
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);
        multiUserChat = manager.getMultiUserChat(mBareMucJid);

        try {

            //join a new room
            multiUserChat.createOrJoin(Resourcepart.from(mUsername));

            //get room configuration form
            Form configForm = multiUserChat.getConfigurationForm();

            //creating an answer form based on the current one to change settings
            Form form = configForm.createAnswerForm();

            //room will be persistent
            form.setAnswer("muc#roomconfig_persistentroom", true);

            //membersonly
            form.setAnswer("muc#roomconfig_membersonly", true);

            //set xmpp room name
            form.setAnswer("muc#roomconfig_roomname", mRoomName);

            //set xmpp room desc
            form.setAnswer("muc#roomconfig_roomdesc", mRoomType);

            List<String> whois_list = new ArrayList<>();
            whois_list.add("anyone");

            //show real jid to all members and moderators
            form.setAnswer("muc#roomconfig_whois", whois_list);

            //saving form
            multiUserChat.sendConfigurationForm(form);

            //change room subject
            multiUserChat.changeSubject(mRoomName);

            //invite all participants in the list.
            List<String> groupParticipants = getGroupParticipants(mParticipants);

            // Because the room was configured members-only, each invitee is granted membership
            // before the invitation is sent; a malformed JID here throws XmppStringprepException
            // and skips all remaining steps, returning false.
            for (int i = 0; i < groupParticipants.size(); i++) {
                mContactJid = groupParticipants.get(i);
                mInviteBareJid = JidCreate.entityBareFrom(mContactJid);
                multiUserChat.grantMembership(mInviteBareJid);
                multiUserChat.invite(mInviteBareJid, mRoomName);
            }

            // The groups preferences file holds three kinds of keys: the username maps to the set
            // of room JIDs, the room's local part maps to the display name, and the full room JID
            // maps to the participant entries.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();


            // get the groups for a particular user and update the group and save to shared
            Set<String> groups = sharedPreferences.getStringSet(mUsername, new HashSet<String>());
            // The set returned by getStringSet is copied before adding, since SharedPreferences
            // requires that the returned set is not modified.
            Set<String> temp = new HashSet<>(groups);
            temp.add(String.valueOf(mBareMucJid));

            //update groups
            editor.putStringSet(mUsername, temp).commit();

            //add group name
            editor.putString(mBareMucJid.asEntityBareJidString().split("@")[0], mRoomName).commit();

            //save participants
            Set<String> participants = new HashSet<>(mParticipants);
            // Stores the whole semicolon-separated entries as passed in, not the JIDs extracted
            // for the invitations.
            editor.putStringSet(String.valueOf(mBareMucJid), participants).commit();

            //Send info message that group was created to database.
            String messageDate = String.valueOf(System.currentTimeMillis() * 1000L);

            //message info
            String infoMessage = mContext.getString(R.string.group_chat_info_message_you_created_group, mRoomName);

            //wrap the info message up
            infoMessage = Utils.wrapTextMessageInXml(infoMessage, "", false);

            // Stays null if encryption throws; the info message is then still inserted with a null
            // body.
            String encMessage = null;

            try {
                encMessage = PasswordStore.getInstance(mContext).encryptMessage(infoMessage);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
            }

            //open database and insert records
            mdb = new XMPPDBHelper(mContext);
            // The timestamp is the current milliseconds multiplied by 1000, so 1,700 ms becomes
            // 1,700,000, and the messageID value is read back out of the wrapped XML.
            mdb.insertNewMessage(mLocalJid, String.valueOf(mBareMucJid), 2, mUsername, messageDate,
                    null, encMessage, null, Utils.extractValueFromTag(infoMessage, "messageID"), 0, 0);
            mdb.close();

            //subscribe to the group
            QXMPPExtensions.setMucSubscribe(XMPPConnection.mConnection, mBareMucJid, mUsername);

            //leave the group
            multiUserChat.leave();

            // The room is left only after the subscription call, so that call runs while the user
            // is still an occupant.
            return true;

        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException |
                MultiUserChatException.MucAlreadyJoinedException | SmackException.NotConnectedException |
                MultiUserChatException.NotAMucServiceException | XmppStringprepException e) {
            // Any listed XMPP or interruption failure returns false; steps already done, such as
            // room creation, invitations or stored records, are not rolled back.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        mProgressDialog.dismiss();

        // On success the new room's name and JID go to GroupChatActivity, and the calling activity
        // is finished so that back navigation skips it.
        if (aBoolean) {
            Intent i = new Intent(mContext, GroupChatActivity.class);
            i.putExtra("groupName", mRoomName);
            i.putExtra("SipUri", String.valueOf(mBareMucJid));
            mContext.startActivity(i);
            ((Activity) mContext).finish();
        } else {
            new AlertDialog.Builder(mContext, R.style.H10Theme_AlertDialogue)
                    .setTitle(mContext.getString(R.string.group_chat_create_group_error_title))
                    .setMessage(mContext.getString(R.string.group_chat_create_group_error_message))
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Get the group participants from the contact selection activity.
     * @param groupParticipants - group participants.
     * @return list of group participants
     */
    private List<String> getGroupParticipants(ArrayList<String> groupParticipants){

      // Takes the second semicolon-separated field of each entry, so "a;b@host" yields "b@host";
      // every entry must contain a semicolon, or indexing the split array throws.
      List<String> participants = new ArrayList<>();

      for(int i = 0; i < groupParticipants.size(); i++){
          String[] participantSplit = groupParticipants.get(i).split(";");
          participants.add(participantSplit[1]);
      }
      return participants;
    }
}
