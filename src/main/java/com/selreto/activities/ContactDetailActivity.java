/*
 * Shows one contact passed as the serializable "contact" extra, with its name in the toolbar and
 * its first SIP address split into domain (subtitle) and user (text). While MasterService reports
 * ready, onCreate walks the contact's numbers and addresses. It parses the SIP ones into
 * mAddresses and keeps the very first value of any kind as mPrimaryAddress. The chat button uses
 * the first parsed SIP address and the call button uses mPrimaryAddress, and both act only when at
 * least one SIP address was parsed.
 */
package com.selreto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.services.MasterService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class ContactDetailActivity extends AppCompatActivity {

    private CollapsingToolbarLayout mCollapsingLayout;
    private AppBarLayout mAppBarLayout;

    private Toolbar mToolbar;
    private ActionBar mActionBar;

    /**
     * Holds only entries that parsed as SIP addresses, in contact order; when it is empty both
     * buttons do nothing.
     */
    private List<LinphoneAddress> mAddresses = new ArrayList<>();

    private AppCompatImageView mChatContact;
    private AppCompatImageView mCallContact;

    private LinphoneCore mLc;

    private TextView mContactAddressText;

    private String mFullname;
    private String mPrimaryAddress;
    private LinphoneContact mContact;

    /**
     * Splitting on ":" keeps the part after the scheme, e.g. "sip:1001@host" becomes "1001@host".
     */
    private View.OnClickListener mGoToChat = (v) -> {
        if (!mAddresses.isEmpty()) {
            String sipuri = mAddresses.get(0).asStringUriOnly();

            Intent intent = new Intent(this, XMPPChatActivity.class);
            intent.putExtra("SipUri", sipuri.split(":")[1]);
            startActivity(intent);
        }
    };

    private View.OnClickListener mCallContactListener = (v) -> {
        // Returns when no SIP address was parsed, even though mPrimaryAddress may hold a non-SIP
        // value.
        if (mAddresses.isEmpty()) {
            return;
        }

        if (OutgoingCallActivity.checkMicUseAndWarnUser(this)) {
            if (OutgoingCallActivity.startOutgoingCall(this, mPrimaryAddress, mContact.getFullName())) {
                this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent contactIntent = getIntent();
        mContact = (LinphoneContact) contactIntent.getSerializableExtra("contact");

        try {
            // When the service is not ready, mLc stays null and the check below closes the
            // activity.
            if (MasterService.isReady()) {
                mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

                Collection<LinphoneNumberOrAddress> addressCollection = mContact.getNumbersOrAddresses();

                for (LinphoneNumberOrAddress noa : addressCollection) {
                    final String address = noa.getValue();

                    // The first value wins whatever its type, so the call target can differ from
                    // mAddresses.get(0).
                    if (mPrimaryAddress == null) {
                        mPrimaryAddress = address;
                    }

                    if (noa.isSIPAddress()) {
                        try {
                            final LinphoneAddress lAddress = mLc.interpretUrl(address);
                            mAddresses.add(lAddress);
                        } catch (LinphoneCoreException e) {
                            // A single bad address is recorded and skipped, and the loop goes on
                            // with the rest.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // finish() only schedules the close; the method carries on to the null check below.
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
        }

        // Catches a missing extra and a core that was not available, before any view is touched.
        if (mContact == null || mLc == null) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.contact_detail_toolbar);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.contact_detail_app_bar);
        mCollapsingLayout = (CollapsingToolbarLayout) findViewById(R.id.contact_detail_toolbar_layout);
        mCallContact = (AppCompatImageView) findViewById(R.id.contact_detail_call_address);
        mChatContact = (AppCompatImageView) findViewById(R.id.contact_detail_message_address);

        mContactAddressText = (TextView) findViewById(R.id.contact_detail_sipid);

        mToolbar.setTitle(mContact.getFullName());
        setSupportActionBar(mToolbar);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Subtitle and user text are filled only from a parsed SIP address; otherwise they keep
        // their layout defaults.
        if (mAddresses.size() > 0) {
            LinphoneAddress firstAddress = mAddresses.get(0);
            String domain = firstAddress.getDomain();
            String user = firstAddress.getUserName();

            mToolbar.setSubtitle(domain);
            mContactAddressText.setText(user);
        }

        // For this device type the chat button is hidden and gets no listener, while calling stays
        // available.
        if(mContact.getDeviceType().equals("SRTP-capable phone")){
            mChatContact.setVisibility(View.GONE);
        } else {
            mChatContact.setOnClickListener(mGoToChat);
        }
        mCallContact.setOnClickListener(mCallContactListener);

    }
}
