/*
 * Shows the members of one XMPP multi-user chat room, whose address comes in the intent extra
 * "recipient_address", and gives room owners tools to manage it. onCreate queries the server for
 * owners and members, pairs each with a phonebook display name, and keeps the "name;jid" strings
 * in mParticipantsList, which the adapter shows and onItemClick indexes. isUserAdmin is set during
 * that query, and both the per-contact dialog and the options menu depend on it. Room-name,
 * room-type and participant values are read from or written to SharedPreferences, while history
 * edits go through XMPPDBHelper. Most actions end with finish(), so the screen is rebuilt from the
 * server the next time it opens.
 */
package com.selreto.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.PasswordStore;
import com.selreto.XMPPConnection;
import com.selreto.adapters.GroupInfoContactListAdapter;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.SendXMPPInfoTask;
import com.selreto.network.XmppChangeRoomConfigTask;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

/**
 * Serves as its own adapter click listener, so a tap on a row reaches onItemClick with that row's
 * index into mParticipantsList.
 */
public class GroupInfoActivity extends AppCompatActivity implements GroupInfoContactListAdapter.ItemClickListener {

    /**
     * Built in onCreate as the stored username plus "@" plus the default domain, then passed as
     * the local side when info messages are written to the database.
     */
    private String mLocalJid;
    private String mDomain;
    private String mUsername;
    /**
     * The room's full bare address. The part before "@" is the key into the "groups" and
     * "groupType" preferences, while the full address keys the stored participant set and the
     * database lookups.
     */
    private String mRecipientAddress;
    private ActionBar mActionBar;
    private XMPPDBHelper mdb;
    /**
     * Filled in only when the service was connected during onCreate. All admin actions call it,
     * and they can only be reached when that query set isUserAdmin.
     */
    private MultiUserChat mMultiUserChat;
    private MultiUserChatManager mMultiUserChatManager;
    /**
     * Entries are "displayName;fullJid". The display name is the phonebook name when one matches
     * the JID's local part, and the local part otherwise.
     */
    private List<String> mOwnersList = new ArrayList<>();
    private List<String> mMembersList = new ArrayList<>();
    /**
     * Sorted owners followed by sorted members. Adapter positions index this list directly, so its
     * order must match what the adapter was given.
     */
    private List<String> mParticipantsList = new ArrayList<>();
    private RecyclerView mParticpantsRV;
    private RecyclerView.LayoutManager mLayoutManager;
    private GroupInfoContactListAdapter adapter;
    private LinphoneCore mLc;
    /**
     * Static, so it is shared by every instance of this activity. It is only assigned when a
     * contact is removed.
     */
    private static ContactsProvider mContactsProvider;
    /**
     * Raw phonebook strings. The code reads field 1 after splitting on ";" as the XMPP local part
     * and field 2 as the display name.
     */
    private List<String> mPhonebookContacts = new ArrayList<>();
    /**
     * Stays false unless the server's owner list holds the local username. This is also the case
     * whenever the service is not connected.
     */
    private boolean isUserAdmin;
    private String roomType;
    private String roomName;

    /**
     * Reads the room title and type from preferences, then, only if the messaging service is
     * connected, queries the server for owners and members and builds the participant list and
     * adapter. If the service is not connected, or LinphoneCore is unavailable, adapter stays null
     * and the RecyclerView is given no adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        final TextView participantsCount = findViewById(R.id.group_info_participants_count);
        final TextView groupType = findViewById(R.id.group_info_groupt_type_val);


        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Get information about which chatroom to display info for
        mRecipientAddress = getIntent().getStringExtra("recipient_address");

        // Get chatroom name from preferences, keyed by the room's local part, with default value of "Group Info"
        SharedPreferences groupsPreferences = getApplicationContext().getSharedPreferences("groups", Context.MODE_PRIVATE);
        SharedPreferences.Editor groupsEditor = groupsPreferences.edit();
        roomName = groupsPreferences.getString((mRecipientAddress.split("@")[0]),"Group Info");
        mActionBar.setTitle(roomName);


        // Get chatroom type from preferences
        SharedPreferences groupType_sharedPreferences = getSharedPreferences("groupType", Context.MODE_PRIVATE);
        //roomType is the group Type of chat
        roomType = groupType_sharedPreferences.getString((mRecipientAddress.split("@")[0]),"");
        // Case-insensitive, so a stored "broadcast", which is the lower-case form the change-type
        // dialog sends, also displays as Broadcast. Any other value, or no value, displays as
        // Normal.
        if(roomType.equalsIgnoreCase("Broadcast")){
            groupType.setText("Broadcast");
        }else{
            groupType.setText("Normal");
        }


        // Get own XMPP username
        SharedPreferences preferences = getSharedPreferences("ntqPrefs", MODE_PRIVATE);
        mUsername = preferences.getString("username", "");
        // Get default domain and create local JID
        mDomain = getString(R.string.default_domain);
        mLocalJid = mUsername + "@" + mDomain;

        // Reset on every creation. onCreateOptionsMenu reads it afterwards, so the admin menu
        // items reflect the owner list fetched below.
        isUserAdmin = false;

        // Skipping the server query when not connected also leaves mMultiUserChat null, the lists
        // empty and the count label unchanged.
        if(MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)){
            mMultiUserChatManager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);

            // Get room content from server

            try {
                EntityBareJid recipientJid = JidCreate.entityBareFrom(mRecipientAddress);
                mMultiUserChat = mMultiUserChatManager.getMultiUserChat(recipientJid);
                // getMembers and getOwners are blocking round trips to the server, so the list
                // shows the room as it was when this screen opened. Any of the caught exceptions
                // skips the rest of this block.
                List<Affiliate> members = mMultiUserChat.getMembers();
                List<Affiliate> owners = mMultiUserChat.getOwners();


                // The owner and member lists are only built when a core exists. Without one,
                // nothing is added even though the server replied.
                mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (mLc != null) {
                    mPhonebookContacts.addAll(Arrays.asList(LinphoneManager.getLc().phonebookGetAllContacts()));

                    for (Affiliate affiliate : owners) {
                        String fJid = affiliate.getJid().toString();

                        // Compares only the local part, so an owner whose JID has the same
                        // username on another domain also counts as the local user.
                        if (fJid.split("@")[0].equals(mUsername)) {
                            isUserAdmin = true;
                        }


                        // Takes the first phonebook entry whose field 1 equals the owner's local
                        // part. Its field 2 becomes the display name, for example "x;bob;Bob
                        // Smith" with "bob@host" gives "Bob Smith;bob@host".
                        boolean found = false;
                        for (String Contact : mPhonebookContacts) {
                            if (Contact.split(";")[1].equals(fJid.split("@")[0])) {
                                mOwnersList.add(Contact.split(";")[2] + ";" + fJid);
                                found = true;
                                break;
                            }
                        }

                        // An owner missing from the phonebook is shown by its local part, so
                        // "bob@host" becomes "bob;bob@host".
                        if (!found) {
                            mOwnersList.add(fJid.split("@")[0] + ";" + fJid);

                        }

                    }
                    // Same matching as for owners, but membership here never affects isUserAdmin.
                    for (Affiliate affiliate : members) {
                        String fJid = affiliate.getJid().toString();

                        boolean found = false;
                        for (String Contact : mPhonebookContacts) {
                            if (Contact.split(";")[1].equals(fJid.split("@")[0])) {
                                mMembersList.add(Contact.split(";")[2] + ";" + fJid);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            mMembersList.add(fJid.split("@")[0] + ";" + fJid);
                        }

                    }


                    // The entry begins with the display name, so the sort orders by name and the
                    // JID only breaks ties. "alice;…" sorts before "Bob;…" regardless of case.
                    Collections.sort(mOwnersList, String.CASE_INSENSITIVE_ORDER);
                    Collections.sort(mMembersList, String.CASE_INSENSITIVE_ORDER);

                    // Owners go first, so the first owners.size() rows are exactly the owners.
                    // Each owner adds exactly one entry, which keeps that count passed to the
                    // adapter correct.
                    mParticipantsList.addAll(mOwnersList);
                    mParticipantsList.addAll(mMembersList);

                    // Update participant count
                    participantsCount.setText(String.valueOf(mParticipantsList.size()));

                    // Init recyclerview adapter
                    adapter = new GroupInfoContactListAdapter(this, mParticipantsList, owners.size());
                    // Rows that are clicked call back into onItemClick of this activity.
                    adapter.setClickListener(this);

                    // Store participant list in preferences
                    Set <String> particpants = new HashSet<String>(mParticipantsList);
                    // The set is keyed by the full room address, unlike the name and type keys. It
                    // drops duplicate strings, and the removal in onItemClick later edits it.
                    groupsEditor.putStringSet(mRecipientAddress, particpants);
                    groupsEditor.commit();


                }
            } catch (XmppStringprepException | SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e1) {
                // Failures are only logged. The screen still opens with an empty list and no
                // adapter.
                e1.printStackTrace();
            }
        }



        // Init recyclerview
        mParticpantsRV = findViewById(R.id.rvParticipants);
        mLayoutManager = new LinearLayoutManager(this);
        mParticpantsRV.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(GroupInfoActivity.this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        // If onCreate left adapter null, setAdapter below installs no adapter and the list shows
        // nothing.
        mParticpantsRV.addItemDecoration(dividerItemDecoration);

        // Set adapter
        mParticpantsRV.setAdapter(adapter);

    }

    /**
     * Offers actions on the tapped participant. Owners get grant, demote, remove, private message
     * and call; others get message and call only. Every action that completes finishes this
     * activity.
     */
    @Override
    public void onItemClick(View view, final int position) {

        // Position is the adapter row, which lines up with mParticipantsList because the adapter
        // was built from that same list.
        final String contact = mParticipantsList.get(position);
        final String contactFullname = contact.split(";")[0];
        // The full JID after ";". Its local part is used to recognise the local user and to match
        // the phonebook.
        final String contactJid = contact.split(";")[1];
        String contactAlias = contactJid.split("@")[0];

        // Nothing to do if contact is local user
        if (contactAlias.equals(mUsername)) {
            // Tapping your own row opens no dialog at all.
            return;
        }

        // Look up contact in phone book
        boolean found = false;
        for (String Contact : mPhonebookContacts) {
            if (Contact.split(";")[1].equals(contactAlias)) {
                found = true;
                break;
            }
        }

        // The choice of dialog depends on the owner status found in onCreate, not on a fresh
        // server check.
        if (isUserAdmin) {
            // Dialog indices 0 to 4 follow this array order, and the switch below relies on it.
            String[] itemsForAdmin = {
                    getString(R.string.group_info_contact_item_grant_admin_privileges),
                    getString(R.string.group_info_contact_item_revoke_admin_privileges),
                    getString(R.string.group_info_contact_item_remove_from_group, contactFullname),
                    getString(R.string.group_info_contact_item_private_message, contactFullname),
                    getString(R.string.group_info_contact_item_private_call, contactFullname)
            };

            // Presents current user with a set of options to perform on a groupchat member
            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setItems(itemsForAdmin, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the chosen row in itemsForAdmin.
                            switch (which) {

                                case 0:
                                    try {

                                        // Makes the contact a room owner. The grant is a blocking
                                        // server call, and on failure the error is logged and the
                                        // screen stays open.
                                        mMultiUserChat.grantOwnership(JidCreate.bareFrom(contactJid));
                                        finish();
                                    } catch (XMPPException.XMPPErrorException
                                            | SmackException.NoResponseException
                                            | SmackException.NotConnectedException
                                            | InterruptedException
                                            | XmppStringprepException exception) {
                                        exception.printStackTrace();
                                    }
                                    break;

                                case 1:
                                    try {
                                        // In XEP-0045 a user holds a single affiliation, so
                                        // granting membership to an owner replaces the owner
                                        // affiliation with member.
                                        mMultiUserChat.grantMembership(JidCreate.entityBareFrom(contactJid));
                                        finish();
                                    } catch (XMPPException.XMPPErrorException
                                            | SmackException.NoResponseException
                                            | SmackException.NotConnectedException
                                            | InterruptedException
                                            | XmppStringprepException exception) {
                                        exception.printStackTrace();
                                    }
                                    break;

                                // Removes the contact: writes an info message into local history,
                                // notifies the contact, clears the affiliation on the server and
                                // updates the stored participant set.
                                case 2:
                                    try {
                                        String mUsername = GroupInfoActivity.this.mUsername;

                                        String senderName = "";
                                        // The registered account's full name is read into
                                        // senderName, which is empty when no account is
                                        // registered.
                                        mContactsProvider = ContactsProvider.getInstance();
                                        LinphoneContact registeredAccount = mContactsProvider.getRegisteredAccount();
                                        if (registeredAccount != null) {
                                            senderName = registeredAccount.getFullName();
                                        }

                                        // Add info message to the room history and notify the removed contact
                                        mdb = new XMPPDBHelper(GroupInfoActivity.this);
                                        // The info message and the notification are only produced
                                        // when the room already has a message. An empty history
                                        // skips both, but the removal below still runs.
                                        Cursor cursor = mdb.getLastMessage(mRecipientAddress);
                                        String lastUtc;
                                        String timestamp = "";
                                        String msgContent;
                                        String msgNumber = "";

                                        if (cursor.moveToLast()) {
                                            lastUtc = cursor.getString(cursor.getColumnIndex("localUtc"));

                                            String infoMsg = GroupInfoActivity.this.getString(R.string.group_chat_info_message_you_removed_user, contactFullname);
                                            // The info message is wrapped as XML first, and its
                                            // messageID tag is read back into msgNumber. That same
                                            // id then names the database row and the notification
                                            // sent to the removed contact.
                                            msgContent = Utils.wrapTextMessageInXml(infoMsg, timestamp, false);
                                            msgNumber = Utils.extractValueFromTag(msgContent, "messageID");

                                            String cipherData = null;
                                            try {
                                                // If encryption throws, the error is logged,
                                                // cipherData stays null, and the row is still
                                                // inserted with that null payload.
                                                PasswordStore passwordStore = PasswordStore.getInstance(GroupInfoActivity.this);
                                                cipherData = passwordStore.encryptMessage(msgContent);
                                            } catch (PasswordStore.PasswordStoreException e) {
                                                e.printStackTrace();
                                            }

                                            // Add one ms to timestamp so new message gets inserted after last message
                                            String updatedLocaltUtc = String.valueOf(Long.parseLong(lastUtc) + 1);
                                            // With a last localUtc of "5000" the new row gets
                                            // "5001". A non-numeric value would make
                                            // Long.parseLong throw NumberFormatException, which
                                            // none of the catch clauses here handle.
                                            mdb.insertNewMessage(mLocalJid, mRecipientAddress,
                                                    2, mUsername, updatedLocaltUtc,
                                                    null, cipherData, null, msgNumber, 0, 0);

                                            HashMap<String, String> to = new HashMap<>();
                                            to.put(contactJid, contactFullname);
                                            // The recipient map sends the notice only to the
                                            // removed contact, keyed by JID with the display name
                                            // as value. It runs on the thread pool executor, so it
                                            // does not wait for the other tasks.
                                            new SendXMPPInfoTask(mRecipientAddress, msgNumber, "ntq:muc:remove", to).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }


                                        // The cursor and helper are closed before the blocking
                                        // affiliation calls below.
                                        if (!cursor.isClosed()) {
                                            cursor.close();
                                        }
                                        mdb.close();


                                        // Granting membership first and then revoking it leaves
                                        // the contact with no affiliation, whether it was an owner
                                        // or a member before.
                                        mMultiUserChat.grantMembership(JidCreate.bareFrom(contactJid));
                                        mMultiUserChat.revokeMembership(JidCreate.bareFrom(contactJid));

                                        // Remove participant from stored participant list
                                        SharedPreferences groupsPreferences = getApplicationContext().getSharedPreferences("groups", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor groupsEditor = groupsPreferences.edit();
                                        // The set returned by getStringSet is copied into a new
                                        // HashSet before it is edited. The edited copy is then
                                        // written back under the same room-address key.
                                        Set <String> particpants = new HashSet<String>(groupsPreferences.getStringSet(mRecipientAddress, new HashSet<String>()));
                                        // Removes the exact "name;jid" string built in onCreate.
                                        // An entry stored under a different display name would
                                        // stay in the set.
                                        particpants.remove(contact);
                                        groupsEditor.putStringSet(mRecipientAddress, particpants);
                                        groupsEditor.commit();


                                        // Reached only if both affiliation calls succeed. A
                                        // failure is logged and the screen stays open.
                                        finish();
                                    } catch (XMPPException.XMPPErrorException
                                            | SmackException.NoResponseException
                                            | SmackException.NotConnectedException
                                            | InterruptedException
                                            | XmppStringprepException exception) {
                                        exception.printStackTrace();
                                    }
                                    break;

                                case 3:
                                    Intent intentChat = new Intent(GroupInfoActivity.this, XMPPChatActivity.class);
                                    // The contact's JID goes to XMPPChatActivity under the
                                    // "SipUri" key to open a one-to-one chat.
                                    intentChat.putExtra("SipUri", contactJid);
                                    startActivity(intentChat);
                                    finish();
                                    break;

                                case 4:
                                    // The call is only attempted after the microphone check
                                    // passes. This screen only closes if the call actually starts,
                                    // so a refused or failed call leaves it open.
                                    if (OutgoingCallActivity.checkMicUseAndWarnUser(GroupInfoActivity.this)) {
                                        if (OutgoingCallActivity.startOutgoingCall(GroupInfoActivity.this, contactJid, contactFullname)) {
                                            // Hide this activity and show incall view
                                            finish();
                                        }
                                    }
                                    break;
                            }
                        }
                    }).show();

        } else {
            // Non-owners only get indices 0 and 1, which map to private message and private call.
            String[] itemsForUser = {
                    getString(R.string.group_info_contact_item_private_message, contactFullname),
                    getString(R.string.group_info_contact_item_private_call, contactFullname)
            };

            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setItems(itemsForUser, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case 0:
                                    Intent intentChat = new Intent(GroupInfoActivity.this, XMPPChatActivity.class);
                                    intentChat.putExtra("SipUri", contactJid);
                                    startActivity(intentChat);
                                    finish();
                                    break;

                                case 1:
                                    if (OutgoingCallActivity.checkMicUseAndWarnUser(GroupInfoActivity.this)) {
                                        if (OutgoingCallActivity.startOutgoingCall(GroupInfoActivity.this, contactJid, contactFullname)) {
                                            // Hide this activity and show incall view
                                            finish();
                                        }
                                    }
                                    break;
                            }
                        }
                    }).show();
        }
    }

    /**
     * Closes the screen when back is pressed. Nothing else happens here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Shows the management items only to owners. The clear-content item is always visible, and
     * items not mentioned here keep the visibility given in the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_info_activity_options_menu, menu);

        MenuItem changeTitle = menu.findItem(R.id.group_info_menu_change_title);
        MenuItem addParticipants = menu.findItem(R.id.group_info_menu_add_participants);
        MenuItem changeGroupType = menu.findItem(R.id.group_info_menu_change_group_type);
        MenuItem clearContent = menu.findItem(R.id.group_info_menu_clear_group_content);
        MenuItem DeleteGroup = menu.findItem(R.id.group_info_menu_delete_group);
        clearContent.setVisible(true);
        // isUserAdmin is already set from the server query in onCreate by the time the menu is
        // built.
        if (isUserAdmin) {
            changeTitle.setVisible(true);
            addParticipants.setVisible(true);
            changeGroupType.setVisible(true);
            DeleteGroup.setVisible(true);
        } else {
            changeTitle.setVisible(false);
            addParticipants.setVisible(false);
            changeGroupType.setVisible(false);
            DeleteGroup.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles menu choices. Each one either finishes immediately or opens a confirmation dialog
     * whose positive action finishes.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.group_info_menu_add_participants) {
            // Opens the group-contacts fragment in add mode, with the room address so the chosen
            // contacts are added to this room.
            Intent intent = new Intent(GroupInfoActivity.this, FragmentContainerActivity.class);
            intent.setAction("groupContactsFragment");
            intent.putExtra("addParticipantsGroupChat", true);
            intent.putExtra("groupAddress", mRecipientAddress);
            startActivity(intent);
            finish();
            return true;
        } else if (itemId == R.id.group_info_menu_change_group_type) {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(GroupInfoActivity.this, R.style.H10Theme_AlertDialogue);
            builder.setTitle(getString(R.string.group_info_alert_change_group_type));

            // The one-element array lets the selection listener store a value that the OK listener
            // reads later. With -1 nothing starts selected, so pressing OK without choosing only
            // closes the dialog.
            final String[] selectedItem = new String[1];
            final CharSequence[] items = {"Normal", "Broadcast"};

            builder.setSingleChoiceItems(items, -1,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Records the label of the tapped choice, either "Normal" or
                            // "Broadcast".
                            selectedItem[0] = items[which].toString();
                        }
                    });


            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a made choice is acted on. "Broadcast" becomes "broadcast" and "Normal"
                    // becomes "normal" before being sent.
                    if (selectedItem[0] != null) {

                        // Room type is stored with a lower-case first letter
                        roomType = selectedItem[0].substring(0,1).toLowerCase() + selectedItem[0].substring(1);
                        try {
                            EntityBareJid recipientJid = JidCreate.entityBareFrom(mRecipientAddress);
                            // The type is sent as the room's description config field. The local
                            // "groupType" preference is not written here.
                            new XmppChangeRoomConfigTask("muc#roomconfig_roomdesc", roomType, recipientJid).execute();
                            // Hide current activity and return to chat
                            finish();
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        } else if (itemId == R.id.group_info_menu_change_title) {
            // Get new chatroom name
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this, R.style.H10Theme_AlertDialogue);
            builder.setTitle(getString(R.string.group_info_alert_change_title));

            // The field is pre-filled with the current title and fully selected, so typing
            // replaces it.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(mActionBar.getTitle());
            input.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_text));
            input.requestFocus();
            input.setSelectAllOnFocus(true);
            builder.setView(input);

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Surrounding spaces are trimmed. A blank entry is sent as an empty name.
                    roomName = input.getText().toString().trim();

                    try {
                        EntityBareJid recipientJid = JidCreate.entityBareFrom(mRecipientAddress);
                        // Only the server room name is changed. The "groups" preference that
                        // supplies the title in onCreate is not written here.
                        new XmppChangeRoomConfigTask("muc#roomconfig_roomname", roomName, recipientJid).execute();
                        // Hide current activity and return to chat
                        finish();
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
            return true;
        } else if (itemId == R.id.group_info_menu_clear_group_content) {
            // Asks for confirmation, then deletes the room's local history, leaves a single info
            // message in its place and deletes the room's local files.
            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setTitle(getString(R.string.group_info_clear_group_title))
                    .setMessage(getString(R.string.group_info_clear_group_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Replace room history with an info message
                            mdb = new XMPPDBHelper(GroupInfoActivity.this);
                            // The last message's localUtc is read before the delete, so the info
                            // row can be stamped one millisecond after the removed history.
                            Cursor cursor = mdb.getLastMessage(mRecipientAddress);
                            String lastUtc;
                            String msgContent;
                            String timestamp = "";

                            // With no stored messages, nothing is deleted or inserted, but the
                            // file cleanup below still runs.
                            if (cursor.moveToLast()) {
                                lastUtc = cursor.getString(cursor.getColumnIndex("localUtc"));

                                String infoMessage = getString(R.string.group_chat_info_message_room_content_cleared);
                                msgContent = Utils.wrapTextMessageInXml(infoMessage, timestamp, false);

                                String cipherData = null;

                                try {
                                    PasswordStore passwordStore = PasswordStore.getInstance(GroupInfoActivity.this);
                                    cipherData = passwordStore.encryptMessage(msgContent);
                                } catch (PasswordStore.PasswordStoreException e) {
                                    e.printStackTrace();
                                }

                                // Add one ms to timestamp so new message gets inserted after last message
                                String updatedLocaltUtc = String.valueOf(Long.parseLong(lastUtc) + 1);

                                // The info row is only inserted if the delete reports success.
                                // Unlike a removal notice, this message has no message number and
                                // nothing is sent to the server.
                                if (mdb.deleteRoomHistory(mRecipientAddress)) {
                                    mdb.insertNewMessage(mLocalJid, mRecipientAddress,
                                            2, mUsername, updatedLocaltUtc,
                                            null, cipherData, null, null, 0, 0);

                                }
                            }

                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            mdb.close();



                            // Delete files for this recipient
                            String recipientFullName = mRecipientAddress.split("@")[0];
                            File dir = new File(getFilesDir() + "/chatrooms/" + recipientFullName + "/files");
                            if (dir.exists()) {
                                Utils.deleteRecursive(dir);
                            }
                            finish();
                        }})
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        } else if (itemId == R.id.group_info_menu_delete_group) {
            // Asks for confirmation, then destroys the room on the server. The room's own address
            // is passed as the alternate venue together with a fixed reason.
            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setTitle(getString(R.string.group_info_destroy_room_title))
                    .setMessage(getString(R.string.group_info_destroy_room_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            try {
                                mMultiUserChat.destroy("Owner called destroy room",JidCreate.entityBareFrom(mRecipientAddress));
                                // The dialer only opens after destroy succeeds. A failure is
                                // logged and the dialog closes, leaving this screen in place.
                                Intent intent = new Intent(GroupInfoActivity.this, DialerActivity.class);
                                startActivity(intent);
                                finish();
                            } catch (SmackException.NoResponseException
                                    | XMPPException.XMPPErrorException
                                    | SmackException.NotConnectedException
                                    | InterruptedException
                                    | XmppStringprepException exception) {
                                exception.printStackTrace();
                            }
                        }})
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        } else if (itemId == R.id.group_info_menu_reset_crypto_session) {
            // Asks for confirmation, then deletes the stored crypto group sessions for this room's
            // address.
            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setTitle(getString(R.string.group_info_reset_crypto_session_title))
                    .setMessage(getString(R.string.group_info_reset_crypto_session_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // getInstance may return null here, and in that case nothing is
                            // deleted but the screen still finishes.
                            QCryptoManager qCryptoMgr = QCryptoManager.getInstance(GroupInfoActivity.this, null);
                            if(qCryptoMgr != null) {
                                qCryptoMgr.deleteGroupSessions(mRecipientAddress);
                            }

                            finish();
                        }})
                    .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
            // setCancelable(false) means the dialog can only be closed with its buttons, not with
            // back or a touch outside it.
            return true;
        }

        // Any item not handled above goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
