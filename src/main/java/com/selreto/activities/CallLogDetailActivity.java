/*
 * Shows the call history with one remote party. It takes a list of parcelable call log items from
 * the "logItem" extra and uses the first item to decide who that party is. The SIP address worked
 * out in onCreate feeds the header views, the contact lookup, the background permission check and
 * both menu actions. The check runs on a thread pool; its callback sets shouldShowCallButton and
 * invalidates the menu, so onCreateOptionsMenu runs again and can reveal the call item. Choosing
 * chat, or placing a call successfully, closes this screen.
 */
package com.selreto.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.adapters.CallLogDetailAdapter;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.LevelsCommsListener;
import com.selreto.helpers.Utils;
import com.selreto.helpers.VerifyLevelsCommsTask;
import com.selreto.models.ParcelableCallLogItem;

import java.util.ArrayList;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;

public class CallLogDetailActivity extends AppCompatActivity {

    private ArrayList<ParcelableCallLogItem> mCallLogItems;
    private CallLogDetailAdapter mCallLogDetailAdapter;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mCallLogList;

    private ContactsProvider mContactsProvider;
    private LinphoneContact mContact;

    private AppCompatTextView mUserAvatar;
    private AppCompatTextView mUserFullname;
    private AppCompatTextView mUserAddress;
    private AppCompatTextView mCallLogDate;

    private String mDisplayName;
    private String mSipAddress;
    /**
     * Written only by the verification callback and read by onCreateOptionsMenu. It starts false,
     * so the call item is not made visible until a check succeeds.
     */
    private boolean shouldShowCallButton = false;

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_detail);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        if (intent != null) {
            mCallLogItems = intent.getParcelableArrayListExtra("logItem");
        }

        // The return matters because finish() does not stop onCreate, and get(0) below would throw
        // on an empty list.
        if (mCallLogItems == null || mCallLogItems.isEmpty()) {
            this.finish();
            return;
        }

        ParcelableCallLogItem item = mCallLogItems.get(0);

        // The direction is compared as a string, so any value other than the incoming one,
        // outgoing included, takes the callee address.
        if (item.getCallDirection().equals(CallDirection.Incoming.toString())) {
            mSipAddress = item.getFromAddress();
        } else {
            mSipAddress = item.getToAddress();
        }

        // Needs only mSipAddress, so it can start before the views are bound; its result arrives
        // later through the callback.
        setupCallMenuItem();
        mActionBar = getSupportActionBar();
        mContactsProvider = ContactsProvider.getInstance();

        mUserFullname = (AppCompatTextView) findViewById(R.id.call_log_detail_user_name);
        mUserAvatar = (AppCompatTextView) findViewById(R.id.call_log_detail_user_avatar);
        mCallLogDate = (AppCompatTextView) findViewById(R.id.call_log_detail_item_date);
        mCallLogList = (RecyclerView) findViewById(R.id.call_log_detail_list);
        mUserAddress = (AppCompatTextView) findViewById(R.id.call_log_detail_user_address);
        // Example: "sip:1001@host" is shown as "1001@host".
        mUserAddress.setText(mSipAddress.replace("sip:", ""));

        mContact = mContactsProvider.findContactByAddress(mSipAddress );

        if (mContact != null) {
            mDisplayName = mContact.getFullName();
        } else {
            // Without a matching contact the user part is cut out of the address. For
            // "sip:1001@host" the scheme is dropped, leaving "1001@host", and the text before "@"
            // yields "1001".
            String userPart = mSipAddress.replaceFirst("^.*?sips?:", "");
            int atIndex = userPart.indexOf("@");
            mDisplayName = atIndex >= 0 ? userPart.substring(0, atIndex) : userPart;
        }

        mUserAvatar.setText(Utils.getInitialsForName(mDisplayName));
        mUserFullname.setText(mDisplayName);
        // The header date comes from the first item only; the adapter below shows every item.
        String displayTime = Utils.getDateOnly(item.getTimestamp(), this);

        mCallLogDate.setText(displayTime);
        mCallLogDetailAdapter = new CallLogDetailAdapter(mCallLogItems,this);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mCallLogList.setLayoutManager(mLayoutManager);
        mCallLogList.addItemDecoration(dividerItemDecoration);
        mCallLogList.setAdapter(mCallLogDetailAdapter);
    }

    //Checks whether the remote party may be called and refreshes the options menu accordingly
    private void setupCallMenuItem(){

        // The local username defaults to an empty string when none was saved.
        SharedPreferences mPrefs=getSharedPreferences("ntqPrefs",MODE_PRIVATE);
        String username=mPrefs.getString("username","");

        LinphoneAddress addr;
        try {
            addr = LinphoneManager.getLc().interpretUrl(mSipAddress);
        } catch (Exception e) {
            e.printStackTrace();
            // If the address cannot be parsed the task is never started, so shouldShowCallButton
            // stays false.
            return;
        }

        // The task receives the local username and the remote party as user@domain, taken from the
        // parsed address.
        final VerifyLevelsCommsTask verifyLevelsCommsTask=new VerifyLevelsCommsTask(CallLogDetailActivity.this, new LevelsCommsListener() {
            @Override
            public void onStartLevelsComms() {

            }

            @Override
            public void onFinishLevelsComms(boolean isNumberInPb, boolean isNumberInGroupList, boolean success) {
                // The flag is reset first, so the item is offered only when the check succeeded
                // and the number is in the phonebook or the group list.
                shouldShowCallButton=false;
                if(success && (isNumberInPb || isNumberInGroupList))
                    shouldShowCallButton=true;

                // Invalidating the menu makes the framework call onCreateOptionsMenu again with
                // the new flag.
                invalidateOptionsMenu();

            }
        },username,addr.getUserName()+"@"+addr.getDomain());

        // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the serial default.
        verifyLevelsCommsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_details, menu);
        final MenuItem callMenu = menu.findItem(R.id.call_details_activity_options_call);

        // The item is only ever set visible here; whether it shows before the check finishes
        // depends on the menu resource.
        if(shouldShowCallButton){
            callMenu.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.call_details_activity_options_chat:
                Intent intent = new Intent(this, XMPPChatActivity.class);

                // Splitting on ":" drops the scheme, so "sip:1001@host" is passed as "1001@host".
                intent.putExtra("SipUri",mSipAddress.split(":")[1]);

                startActivity(intent);
                this.finish();
                return true;
            case R.id.call_details_activity_options_call:
                // The call is placed only after the microphone check passes, and the screen closes
                // only if starting the call reported success.
                if (OutgoingCallActivity.checkMicUseAndWarnUser(this)) {
                    if (OutgoingCallActivity.startOutgoingCall(this, mSipAddress, mDisplayName)) {
                        this.finish();
                    }
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
