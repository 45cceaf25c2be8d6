/*
 * Final step of creating a group chat. Participants chosen earlier are read from the static
 * GroupChatContactsFragment.groupContactList, counted and listed here. The button starts
 * CreateGroupTask with the trimmed title, a mode and that list. Creation goes ahead only with a
 * non-empty title, while the messaging service is connected and a crypto manager exists. The
 * static highlightFlag is set false while this screen is built and set back to true when returning
 * to contact selection.
 */
package com.selreto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selreto.XMPPConnection;
import com.selreto.adapters.GroupChatContactListAdapter;
import com.selreto.fragments.ContactsFragment;
import com.selreto.fragments.GroupChatContactsFragment;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.CreateGroupTask;
import com.selreto.services.MessagingService;

import org.linphone.R;

public class CreateGroupActivity extends AppCompatActivity {

    private TextView mParticipantsCount;
    private CheckBox mBroadcastCheckbox;
    private FloatingActionButton mGroupFAB;
    private ActionBar mActionBar;
    private String TAG = "CreateGroupActivity";
    private EditText mGroupTitle;
    RecyclerView.LayoutManager mLayoutManager;
    GroupChatContactListAdapter adapter;

    private XMPPDBHelper mdb;
    /**
     * Public and static, so one value is shared across instances and is open to other classes.
     */
    public static boolean highlightFlag = true;
    public GroupChatContactsFragment mContactsFragment;

    /**
     * Returns to the contact picker through FragmentContainerActivity with the
     * "groupContactsFragment" action and the "newGroupChat" extra, then finishes. The static
     * participant list is not cleared here, so the selection carries over.
     */
    public void goBackToContactSelect() {
        ContactsFragment.resetContactsFlag=false;
        highlightFlag = true;
        Intent intent = new Intent(this, FragmentContainerActivity.class);
        intent.setAction("groupContactsFragment");
        intent.putExtra("newGroupChat", true);
        startActivity(intent);
        CreateGroupActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_create_group);


        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.group_title));
        mActionBar.setSubtitle(R.string.group_subtitle);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mGroupTitle = (EditText) findViewById(R.id.group_title_input);
        mGroupTitle.setFocusableInTouchMode(true);
        mGroupTitle.requestFocus();

        mBroadcastCheckbox = (CheckBox) findViewById(R.id.group_broadcast_checkbox);
        mParticipantsCount = (TextView) findViewById(R.id.participants_count);
        // Read once at creation, so the count does not update if the list changes later.
        mParticipantsCount.setText(String.valueOf(GroupChatContactsFragment.groupContactList.size()));
        mGroupFAB = (FloatingActionButton) findViewById(R.id.create_group_button);

        mGroupFAB.setOnClickListener((v) -> {
            if(!mGroupTitle.getText().toString().trim().isEmpty()){
                final String title = mGroupTitle.getText().toString().trim();
                // group chat is not enabled till authenticated with xmpp server
                // if connection is not authenticated with server, user can not go to next screen.
                if(MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)
                && XMPPConnection.mQCryptoManager!=null) {
                    // Removing the listener before starting the task stops repeated taps from
                    // creating several groups; the button stays inert for this instance.
                    mGroupFAB.setOnClickListener(null);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the focused view's window token.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                // A checked box sends "broadcast" and an unchecked one sends "normal".
                final String mode = mBroadcastCheckbox.isChecked() ? "broadcast" : "normal";


                CreateGroupTask setUpGroupStructureTask = new CreateGroupTask(this, title, mode, GroupChatContactsFragment.groupContactList);
                // execute() uses AsyncTask's default serial executor.
                setUpGroupStructureTask.execute();
            } else {
                    // The listener stays attached in this branch, so the user can tap again once
                    // connected.
                    Toast.makeText(getApplicationContext(),getString(R.string.group_chat_error_not_connected_to_server),Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),getString(R.string.notify_empty_title),Toast.LENGTH_SHORT).show();
            }
        });

        RecyclerView contacts = (RecyclerView) findViewById(R.id.rvParticipants);
        mLayoutManager = new LinearLayoutManager(this);

        contacts.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.line_divider));
        contacts.addItemDecoration(dividerItemDecoration);
        // Cleared before the adapter is built and restored only by goBackToContactSelect.
        highlightFlag = false;
        // The adapter gets the same static list that the task receives.
        adapter = new GroupChatContactListAdapter(this, GroupChatContactsFragment.groupContactList);
        contacts.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button goes through goBackToContactSelect instead of default parent
            // navigation, so the flags are reset before leaving.
            case android.R.id.home: {
                goBackToContactSelect();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
