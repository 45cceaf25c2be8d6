package com.selreto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Screen shown while a call is ringing, the first one or a second one during a call. It attaches
 * to the ringing incoming call, answers or declines it, and hands off to InCallActivity once the
 * answered call connects.
 */
public class IncomingCallActivity extends AppCompatActivity {

    private AppCompatTextView mCallDirectionText, mCallerName, mCallerAddress, mCallerAvatar;

    private FloatingActionButton mAnswerCall, mDeclineCall;

    private ContactsProvider mContactsProvider = ContactsProvider.getInstance();

    private LinphoneAddress mPeerAddress;

    private LinphoneContact mPeerContact;

    private LinphoneCall mCurrentCall = null;

    private LinphoneCoreListener mCoreListener;

    private LinphoneCore mLinphoneCore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        // FLAG_SECURE keeps the caller details out of screenshots and the recent-apps preview.
        // FLAG_SHOW_WHEN_LOCKED, FLAG_DISMISS_KEYGUARD and FLAG_TURN_SCREEN_ON let a ringing call
        // appear over the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCallDirectionText = findViewById(R.id.incoming_call_direction);
        mCallerName = findViewById(R.id.incoming_call_caller_name);
        mCallerAddress = findViewById(R.id.incoming_call_caller_address);
        mCallerAvatar = findViewById(R.id.incoming_call_avatar);
        mAnswerCall = findViewById(R.id.incoming_call_answer);
        mDeclineCall = findViewById(R.id.incoming_call_decline);

        mAnswerCall.setOnClickListener(mAnswerCallListener);
        mDeclineCall.setOnClickListener(mDeclineCallListener);

        setupCurrentCall();
    }

    /**
     * Finds the first ringing incoming call and shows its caller. With no such call the screen
     * finishes.
     */
    private void setupCurrentCall() {

        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc());

            for (LinphoneCall call : calls) {
                if (LinphoneCall.State.IncomingReceived == call.getState()) {
                    mCurrentCall = call;
                    break;
                }
            }
        }

        if (mCurrentCall != null) {

            mPeerAddress = mCurrentCall.getRemoteAddress();

            mPeerContact = mContactsProvider.findContactByUsername(mPeerAddress.getUserName());
            String dispName = mPeerContact != null ? mPeerContact.getFullName() : mPeerAddress.getUserName();
            mCallerAvatar.setText(Utils.getInitialsForName(dispName));
            mCallDirectionText.setText(R.string.outgoing_secure_call_title);
            mCallerName.setText(dispName);
            // Example: "sip:alice@host" is shown as "alice@host".
            mCallerAddress.setText(mPeerAddress.asStringUriOnly().replace("sip:", ""));

            // mCurrentCall is compared by reference, so the states of another call (the one
            // already running when this is a second call) do not close this screen.
            mCoreListener = new LinphoneCoreListenerBase() {
                @Override
                public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                    if (call != mCurrentCall) {
                        return;
                    }
                    if (LinphoneCall.State.Connected == state || LinphoneCall.State.StreamsRunning == state) {
                        goToInCall();
                    } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased
                            || state == LinphoneCall.State.Error) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
            };

        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mLinphoneCore != null && mCoreListener != null) {
            mLinphoneCore.addListener(mCoreListener);
            // The call may have changed state while the screen was paused, for example behind the
            // permission request.
            LinphoneCall.State state = mCurrentCall.getState();
            if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
                goToInCall();
            } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased
                    || state == LinphoneCall.State.Error) {
                finish();
            }
        } else if (mLinphoneCore == null) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mLinphoneCore != null && mCoreListener != null) {
            mLinphoneCore.removeListener(mCoreListener);
        }
    }

    private View.OnClickListener mAnswerCallListener = view -> answerCurrentCall();

    private View.OnClickListener mDeclineCallListener = view -> declineCurrentCall();

    /**
     * The first call needs the microphone permission and a free microphone. A second call is
     * answered at once: the permission was granted for the first, whose own audio holds the
     * microphone.
     */
    private void answerCurrentCall() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mCurrentCall == null || linphoneCore == null) {
            finish();
            return;
        }

        if (linphoneCore.getCallsNb() > 1 || OutgoingCallActivity.checkMicUseAndWarnUser(this)) {
            mAnswerCall.setEnabled(false);
            // The answered call is the one InCallActivity shows, not a call held before it.
            MasterService.sPausedCall = null;
            try {
                linphoneCore.acceptCall(mCurrentCall);
            } catch (LinphoneCoreException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this, R.string.call_error_occured, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void declineCurrentCall() {
        if (mCurrentCall != null) {
            // Failures to terminate are recorded but do not stop the screen from closing.
            try {
                LinphoneManager.getLc().terminateCall(mCurrentCall);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        finish();
    }

    /**
     * InCallActivity picks the call up from the core itself, so no extras are passed.
     */
    private void goToInCall() {
        if (!isFinishing()) {
            startActivity(new Intent(this, InCallActivity.class));
            finish();
        }
    }
}
