/*
 * Hosts one of several fragments in a single container, choosing it and the action bar title from
 * the launching intent's action and boolean extras. For the two group flows it shows a floating
 * button that reads the static groupContactList, which GroupChatContactsFragment fills with
 * "name;number" strings. In the new-group flow the button hands off to CreateGroupActivity. In the
 * add-participants flow a worker thread grants membership and sends invites in an XMPP multi-user
 * chat. It then stores an encrypted info message, notifies the room, merges the selection into the
 * "groups" preferences and opens GroupChatActivity.
 */
package com.selreto.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.fragments.ContactsFragment;
import com.selreto.fragments.GroupChatContactsFragment;
import com.selreto.fragments.SecureStorageFoldersFragment;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.SendXMPPInfoTask;
import com.selreto.services.MessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.SettingsFragment;
import org.linphone.core.LinphoneCore;

public class FragmentContainerActivity extends AppCompatActivity {
    /**
     * Set once in onCreate, receives the whole extras bundle as its arguments, and is added to
     * fragment_container_root at the end of onCreate.
     */
    private Fragment mFragment;
    private ActionBar mActionBar;
    private FloatingActionButton mNewGroupButton;
    /**
     * Created fresh on the worker thread of each add-participants run and closed there once the
     * info message is written.
     */
    private XMPPDBHelper mdb;
    /**
     * Read from the "ntqPrefs" preferences, falling back to an empty string; together with mDomain
     * it forms mLocalJid, the owner of locally inserted messages.
     */
    private String mUsername;
    private String mLocalJid;
    private String mDomain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // FLAG_SECURE keeps the window out of screenshots and hides it in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mDomain = getApplicationContext().getString(R.string.default_domain);
        mUsername = getSharedPreferences("ntqPrefs", MODE_PRIVATE).getString("username", "");
        mLocalJid = mUsername + "@" + mDomain;
        mNewGroupButton = findViewById(R.id.create_group_button);
        Intent intent = getIntent();
        if (intent != null) {
            mActionBar = getSupportActionBar();
            String action = intent.getAction();
            // The forwardTo extra selects the contacts fragment even when no action is set, and it
            // is tested before any other action.
            if ((action != null && action.equals("contactsFragment")) ||
                    intent.getBooleanExtra("forwardTo", false)) {
                mFragment = new ContactsFragment();
            } else if (action != null && action.equals("secureStoreFragment")) {
                mFragment = new SecureStorageFoldersFragment();
            } else if (action != null && action.equals("debugSettingsFragment")) {
                mFragment = new SettingsFragment();
            } else if (action != null && action.equals("groupContactsFragment")) {
                mFragment = new GroupChatContactsFragment();
            }
            mFragment.setArguments(intent.getExtras());
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                // The title is picked by a separate chain, checked in this order, so goToChat wins
                // over shareFileFromStorage and over every action-based title.
                if (intent.getBooleanExtra("goToChat", false)) {
                    mActionBar.setTitle(R.string.contacts_new_chat);
                } else if (intent.getBooleanExtra("shareFileFromStorage", false)) {
                    mActionBar.setTitle(R.string.contacts_share_file);
                } else if (action != null && action.equals("secureStoreFragment")) {
                    mActionBar.setTitle(R.string.title_activity_secure_storage);
                } else if (intent.getBooleanExtra("forwardTo", false)) {
                    mActionBar.setTitle(R.string.contacts_forward_messages);
                } else if (action != null && action.equals("debugSettingsFragment")) {
                    mActionBar.setTitle(R.string.title_fragment_debug_settings);
                } else if (action != null && intent.getBooleanExtra("newGroupChat", false)) {
                    mActionBar.setTitle(R.string.group_title);
                    mActionBar.setSubtitle(R.string.group_subtitle_participants);
                    // The shared selection is cleared only when ContactsFragment.resetContactsFlag
                    // is set; otherwise entries picked earlier stay selected.
                    if (ContactsFragment.resetContactsFlag) {
                        GroupChatContactsFragment.groupContactList.clear(); // Reset the groupContactList
                    }
                    // Create of a new group flow
                    mNewGroupButton.setVisibility(View.VISIBLE);
                    // The list is read when the button is tapped, not here, so it sees selections
                    // made in the fragment after onCreate returns.
                    mNewGroupButton.setOnClickListener(v -> {
                        if (!GroupChatContactsFragment.groupContactList.isEmpty()) {
                            Intent nextIntent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                            startActivity(nextIntent);
                            // Finishing here means going back from CreateGroupActivity does not
                            // return to this picker.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.notify_no_contacts_selected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (action != null && intent.getBooleanExtra("addParticipantsGroupChat", false)) {
                    mActionBar.setTitle(R.string.group_subtitle_participants);
                    // This flow always starts from an empty selection, whatever resetContactsFlag
                    // says.
                    GroupChatContactsFragment.groupContactList.clear(); // Reset the groupContactList
                    mNewGroupButton.setVisibility(View.VISIBLE);
                    mNewGroupButton.setOnClickListener(v -> {
                        if (!GroupChatContactsFragment.groupContactList.isEmpty()) {
                            ProgressDialog progressDialog = ProgressDialog.show(FragmentContainerActivity.this, "",
                                    getString(R.string.wait), true);
                            // groupAddress is the room's bare JID; its part before "@" keys the
                            // group name in the "groups" preferences, with "Chat Room" used when
                            // no name is stored.
                            final String groupSipUri = intent.getStringExtra("groupAddress");
                            // Invites are sent only when the messaging service reports CONNECTED
                            // and a crypto manager exists; otherwise the dialog is dismissed and a
                            // toast is shown.
                            if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED) && XMPPConnection.mQCryptoManager != null) {
                                // Removing the listener stops a second tap from starting another
                                // invite run while this one is in progress.
                                mNewGroupButton.setOnClickListener(null);
                                SharedPreferences groupPreferences = getSharedPreferences("groups",
                                        MODE_PRIVATE);
                                String groupName = groupPreferences.getString(groupSipUri.split("@")[0], "Chat Room");
                                getGroupParticipants(GroupChatContactsFragment.groupContactList);
                                // The server round trips run off the UI thread, so the wait dialog
                                // shows meanwhile.
                                new Thread(() -> {
                                    try {
                                        EntityBareJid mJid = JidCreate.entityBareFrom(groupSipUri);
                                        MultiUserChat mChat = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection).getMultiUserChat(mJid);
                                        HashMap<String, String> participantsToJoinName = new HashMap<>();
                                        // One id is shared by the locally stored info message and
                                        // the notification sent to the room, so both refer to the
                                        // same message.
                                        String roomMsgId = UUID.randomUUID().toString();
                                        // Insert new message in local DB
                                        mdb = new XMPPDBHelper(FragmentContainerActivity.this);
                                        // The room's last stored message is fetched before the
                                        // loop and used afterwards to time the info message.
                                        Cursor lastMessageCursor = mdb.getLastMessage(groupSipUri);
                                        StringBuilder participantsStr = new StringBuilder();
                                        // Each entry's second field is parsed as a bare JID, and
                                        // membership is granted before the invite is sent. An
                                        // exception for any participant ends the whole run, so
                                        // earlier participants stay invited while the database,
                                        // notification, preferences and navigation steps are
                                        // skipped.
                                        for (int i = 0; i < GroupChatContactsFragment.groupContactList.size(); i++) {
                                            final String participantInfo = GroupChatContactsFragment.groupContactList.get(i);
                                            final String participantName = participantInfo.split(";")[0];
                                            final String participantNumber = participantInfo.split(";")[1];
                                            EntityBareJid participantJid = JidCreate.entityBareFrom(participantNumber);
                                            mChat.grantMembership(participantJid);
                                            mChat.invite(participantJid, groupName);
                                            // After the loop this holds something like "Bob,
                                            // Carol, ", and the trailing separator is cut off
                                            // below.
                                            participantsStr.append(participantName).append(", ");
                                            participantsToJoinName.put(participantNumber, participantName);
                                        }
                                        // The info message is stored only when the room already has a
                                        // message, since its timestamp is derived from the last one;
                                        // for an empty room nothing is inserted locally.
                                        if (lastMessageCursor.moveToLast()) {
                                            // localUtc is stored as the decimal text of a long, so
                                            // it is parsed with Long.parseLong below.
                                            String lastMessageTimeUtc = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("localUtc"));
                                            String participants = participantsStr.toString();
                                            // For "Bob, Carol, " (length 12), substring(0, 10)
                                            // yields "Bob, Carol", which fills the "you added"
                                            // template before it is wrapped as XML.
                                            String infoMsg = Utils.wrapTextMessageInXml(getString(R.string.group_chat_info_message_you_added_user, participants.substring(0, participants.length() - 2)), "", false);
                                            // If encryption throws, this stays null and the
                                            // message row is inserted with a null body.
                                            String encryptedInfoMsg = null;
                                            try {
                                                encryptedInfoMsg = PasswordStore.getInstance(FragmentContainerActivity.this).encryptMessage(infoMsg);
                                            } catch (PasswordStore.PasswordStoreException e) {
                                                e.printStackTrace();
                                            }
                                            // One past the last message's time, so the info
                                            // message sorts directly after it; for example, a last
                                            // value of "1000" gives "1001".
                                            String addParticipantMsgTimeUtc = String.valueOf(Long.parseLong(lastMessageTimeUtc) + 1L);
                                            mdb.insertNewMessage(mLocalJid, groupSipUri, 2,
                                                    mUsername, addParticipantMsgTimeUtc,
                                                    null, encryptedInfoMsg,
                                                    null, roomMsgId, 0, 0);
                                        }
                                        // The cursor is closed on this path only; the exceptions
                                        // caught below bypass both this close and mdb.close.
                                        if (!lastMessageCursor.isClosed()) {
                                            lastMessageCursor.close();
                                        }
                                        mdb.close();

                                        // Notify the group that new participants were added
                                        SendXMPPInfoTask sendXMPPInfoTask = new SendXMPPInfoTask(groupSipUri, roomMsgId, "ntq:muc:add", participantsToJoinName);
                                        // THREAD_POOL_EXECUTOR lets the notification run alongside
                                        // other AsyncTasks rather than waiting on the default
                                        // serial executor.
                                        sendXMPPInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // Save information about participants list in group locally
                                        SharedPreferences.Editor groupPrefsEditor = groupPreferences.edit();
                                        // All current local participants
                                        Set<String> participants = groupPreferences.getStringSet(groupSipUri, new HashSet<>());
                                        Set<String> newParticipants = new HashSet<>(participants); // Copy current participants into newParticipants
                                        // Identical "name;number" strings collapse in the set, but
                                        // the same number under a different name is kept as a
                                        // second entry.
                                        newParticipants.addAll(GroupChatContactsFragment.groupContactList);
                                        groupPrefsEditor.putStringSet(groupSipUri, newParticipants);
                                        // commit writes synchronously, which blocks only this
                                        // worker thread and completes before GroupChatActivity is
                                        // opened.
                                        groupPrefsEditor.commit();
                                        // Go to the group chat
                                        Intent nextIntent = new Intent(FragmentContainerActivity.this, GroupChatActivity.class);
                                        nextIntent.putExtra("groupName", groupName);
                                        nextIntent.putExtra("SipUri", groupSipUri);
                                        // REORDER_TO_FRONT brings an existing GroupChatActivity
                                        // instance forward instead of stacking a new one.
                                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        startActivity(nextIntent);
                                        finish();
                                    } catch (XmppStringprepException | SmackException.NotConnectedException |
                                             InterruptedException | XMPPException.XMPPErrorException |
                                             SmackException.NoResponseException e) {
                                        e.printStackTrace();
                                        // On failure the wait dialog is dismissed and the activity
                                        // stays open, while the button listener remains cleared
                                        // from earlier.
                                        progressDialog.dismiss();
                                    }
                                }).start();
                            } else { // Device is not connected to the server
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getString(R.string.group_chat_error_not_connected_to_server), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.notify_no_contacts_selected),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mActionBar.setTitle(R.string.contacts_default);
                }
            }
            // The chosen fragment is added to the container, with the intent extras already set as
            // its arguments.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_root, mFragment)
                    .commit();
        } else {
            // Without a launching intent there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow, enabled in onCreate, simply finishes this activity and
        // returns to the previous screen.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Walks the Linphone phonebook, taking the second ";" field of each contact as a phone number
     * and matching number + "@" + mDomain against the list. The user's own number is skipped. It
     * returns null when the core is unavailable or when the match count differs from the list
     * size. For example, participants ["111@d", "222@d"] matching phonebook entries 3 and 7 give
     * [3, 7].
     */
    private int[] getGroupParticipantsPbIndices(List<String> participantsNumbers) {
        int[] pbIndices = new int[participantsNumbers.size()];
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {return null;}
        int contactsSize = lc.phonebookGetContacts();
        int index = 0;
        for (int i = 0; i < contactsSize; i++) {
            String info = lc.phonebookGetContactInfo(i);
            String[] array = info.split(";");
            String phoneNumber = array[1];
            if (participantsNumbers.contains(phoneNumber + "@" + mDomain)
                    && !phoneNumber.equals(mUsername)) {
                pbIndices[index] = i;
                index++;
            }
        }
        if (index != participantsNumbers.size()) {return null;}
        return pbIndices;
    }
    /**
     * Returns the second ";" field of each "name;number" entry, in list order; an entry without
     * ";" throws ArrayIndexOutOfBoundsException.
     */
    private List<String> getGroupParticipants(ArrayList<String> currentGroupParticipants) {
        List<String> participantsNumbers = new ArrayList<>();
        for (int i = 0; i < currentGroupParticipants.size(); i++) {
            final String participantInfo = currentGroupParticipants.get(i);
            final String pNumber = participantInfo.split(";")[1];
            participantsNumbers.add(pNumber);
        }
        return participantsNumbers;
    }
}
