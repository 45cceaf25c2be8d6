/*
 * Shows the screen for a secure outgoing call and follows that call until it connects, fails or is
 * cancelled. When launched with a destination extra, onCreate shows the callee, asks
 * LinphoneManager to place the call, and calls setupCurrentCall from the result callback.
 * setupCurrentCall picks the call in an outgoing state and registers a core listener. That
 * listener moves on to InCallActivity when the call connects, or shows why it ended. onResume and
 * onPause keep mLinphoneCore and the listener in step with the core. The isCancelled flag, set by
 * finish and cancel, stops a late callback from setting up a screen that is already closing.
 */
package com.selreto.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.linphone.core.Reason;

public class OutgoingCallActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate and written only by startOutgoingCall.
     */
    private static final String EXTRA_CALL_DESTINATION = "OUTGOING_CALL_ACTIVITY.DESTINATION";
    private static final String EXTRA_CALL_DISPLAY_NAME = "OUTGOING_CALL_ACTIVITY.DISPLAY_NAME";
    /**
     * Request code passed to requestPermissions when the user agrees to grant RECORD_AUDIO.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 500;
    private AppCompatTextView mCallDirectionText, mCalleeName, mCalleeAddress, mCalleeAvatar, mCallStatus, mPoorNetworkQuality;

    private FloatingActionButton mCancelCall;

    /**
     * Set by finish and cancelCurrentCall. The newOutgoingCall callback checks it so it does not
     * call setupCurrentCall after the screen has started to close.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);

    private ContactsProvider mContactsProvider = ContactsProvider.getInstance();

    private LinphoneAddress mPeerAddress;

    private LinphoneContact mPeerContact;

    /**
     * The call this screen tracks. It stays null until setupCurrentCall finds an outgoing call,
     * and onResume may replace it with the core's current call.
     */
    private LinphoneCall mCurrentCall = null;

    /**
     * Non-null only once setupCurrentCall has found a call. onResume and onPause use that as the
     * sign that there is something to follow.
     */
    private LinphoneCoreListener mCoreListener;

    /**
     * Set in onResume and onPause, not onCreate. The listener's CallEnd/Error branch and
     * toggleSpeaker read it from here.
     */
    private LinphoneCore mLinphoneCore;

    private ConnectivityManager mConnectivityManager;

    private TelephonyManager mTelephonyManager;

    private AppCompatImageView mSpeakerCall;

    /**
     * Local record of the speaker state, starting at earpiece. toggleSpeaker flips it and pushes
     * it to the core.
     */
    private boolean isSpeakerEnabled = false;

    private int mDisabledColor, mEnabledColor;

    /**
     * Haptic settings for the speaker button. The flags make the feedback play even when the
     * global or view haptic setting is off.
     */
    int mClickHapticFeedbackType = HapticFeedbackConstants.VIRTUAL_KEY;
    int mClickHapticFeedbackFlags = HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING |
            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);

        // FLAG_SECURE keeps the call screen out of screenshots and the recent-apps preview. The
        // next flags let it show over the lock screen and keep the display on during the call.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCallDirectionText = findViewById(R.id.outgoing_call_direction);
        mCalleeName = findViewById(R.id.outgoing_call_caller_name);
        mCalleeAddress = findViewById(R.id.outgoing_call_caller_address);
        mCalleeAvatar = findViewById(R.id.outgoing_call_avatar);
        mCancelCall = findViewById(R.id.outgoing_call_cancel);
        mCallStatus = findViewById(R.id.outgoing_call_status);
        mPoorNetworkQuality = findViewById(R.id.outgoing_poor_network);
        mSpeakerCall = findViewById(R.id.in_call_control_speaker);
        mEnabledColor = ContextCompat.getColor(this, R.color.selreto_accent);
        mDisabledColor = ContextCompat.getColor(this, R.color.selreto_primary_light);

        mCancelCall.setOnClickListener(mCancelCallListener);
        mSpeakerCall.setOnClickListener(mSpeakerListener);

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


        String destination = getIntent().getStringExtra(EXTRA_CALL_DESTINATION);

        String displayName = getIntent().getStringExtra(EXTRA_CALL_DISPLAY_NAME);

        // A null destination means no call is to be placed here, so the screen attaches to
        // whatever outgoing call the core already has.
        if (destination == null) {
            setupCurrentCall();
        } else {

            mPeerAddress = LinphoneUtils.getAddress(destination);
            mPeerContact = mContactsProvider.findContactByUsername(mPeerAddress.getUserName());
            String dispName = mPeerContact != null ? mPeerContact.getFullName() : mPeerAddress.getUserName();
            mCalleeAvatar.setText(Utils.getInitialsForName(dispName));
            mCallDirectionText.setText(R.string.outgoing_secure_call_title);
            mCalleeName.setText(dispName);
            // Shows the address without its scheme, so "sip:user@host" is shown as "user@host".
            mCalleeAddress.setText(mPeerAddress.asStringUriOnly().replace("sip:", ""));

            LinphoneManager.getInstance().newOutgoingCall(destination, displayName, (exception -> {
                if (exception == null) {
                    // If the screen was closed before the call was created, it skips setup so no
                    // listener is registered for a finished screen.
                    if (!isCancelled.get()) {
                        setupCurrentCall();
                    }
                } else {
                    // A LinphoneCoreException gets the generic localized error text. Any other
                    // exception shows its own message, and the screen then closes.
                    String message = exception instanceof LinphoneCoreException ?
                            getString(R.string.call_error_occured) : exception.getMessage();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }));
        }

    }

    /**
     * Finds the first call in an outgoing state, fills in the callee views from its remote
     * address, and attaches mCoreListener to the core. If no outgoing call is found, it shows a
     * connection or generic error and closes.
     */
    private void setupCurrentCall(){

        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc());

            for (LinphoneCall call : calls) {
                LinphoneCall.State callState = call.getState();

                if (LinphoneCall.State.OutgoingInit == callState || LinphoneCall.State.OutgoingProgress == callState ||
                        LinphoneCall.State.OutgoingRinging == callState || LinphoneCall.State.OutgoingEarlyMedia == callState) {
                    mCurrentCall = call;
                    break;
                }
                // A call that already has media running hands over to InCallActivity. The loop has
                // no break here, so it goes on scanning, but finish() has already made
                // isFinishing() true, so the no-call branch below shows no error toast.
                if(LinphoneCall.State.StreamsRunning == callState){
                    Intent inCallIntent = new Intent(this, InCallActivity.class);
                    startActivity(inCallIntent);
                    finish();
                }
            }
        }
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mCurrentCall != null) {

            mPeerAddress = mCurrentCall.getRemoteAddress();

            mPeerContact = mContactsProvider.findContactByUsername(mPeerAddress.getUserName());
            String dispName = mPeerContact != null ? mPeerContact.getFullName() : mPeerAddress.getUserName();
            mCalleeAvatar.setText(Utils.getInitialsForName(dispName));
            mCallDirectionText.setText(R.string.outgoing_secure_call_title);
            mCalleeName.setText(dispName);
            mCalleeAddress.setText(mPeerAddress.asStringUriOnly().replace("sip:", ""));

            mCoreListener = new LinphoneCoreListenerBase() {
                @Override
                public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                    // Only the Connected state checks that the event is for mCurrentCall. The
                    // status-text and ending branches react to the state alone.
                    if(call == mCurrentCall && LinphoneCall.State.Connected == state){
                        Intent inCallIntent = new Intent(OutgoingCallActivity.this, InCallActivity.class);
                        startActivity(inCallIntent);
                        finish();
                    } else if (state == LinphoneCall.State.OutgoingProgress) {
                        mCallStatus.setText(R.string.outgoing_status_connecting);
                    } else if (state == LinphoneCall.State.OutgoingRinging) {
                        mCallStatus.setText(R.string.outgoing_status_ringing);
                    } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
                        // The listener removes itself first, so a later event for this call cannot
                        // show a second dialog or finish the screen twice.
                        if(mCoreListener != null){
                            mLinphoneCore.removeListener(mCoreListener);
                            mCoreListener = null;
                        }
                        // Maps the end reason to a message. For example, Error with Reason.None
                        // matches none of the named reasons, fails the CallEnd test and falls to
                        // the final "unable to connect" dialog. CallEnd with Reason.None is
                        // treated as a normal hang-up.
                        Reason reason = call.getErrorInfo().getReason();
                        if (reason == Reason.Declined) {
                            displayCallFailureReason(getString(R.string.outgoing_failed_declined));
                        } else if (reason == Reason.NotFound) {
                            displayCallFailureReason(dispName + " " + getString(R.string.outgoing_failed_user_not_found));
                        } else if (reason == Reason.NotAnswered) {
                            displayCallFailureReason(getString(R.string.outgoing_failed_not_answered));
                        } else if (reason == Reason.Busy) {
                            displayCallFailureReason(getString(R.string.outgoing_failed_busy));
                        }
                        else if(state == LinphoneCall.State.CallEnd && reason == Reason.None){
                            // Uses the manager's context for the toast rather than this activity,
                            // which is about to finish.
                            Context appContext = LinphoneManager.getInstance().getContext();
                            if (appContext != null) {
                                Toast.makeText(appContext, getString(R.string.call_ended), Toast.LENGTH_SHORT).show();
                            }
                            if(!isFinishing() && !isDestroyed()) {
                                finish();
                            }
                        } else {
                            displayCallFailureReason(getString(R.string.outgoing_failed_unable_to_connect));
                        }
                    }
                }
            };
            if(linphoneCore != null) {
                linphoneCore.addListener(mCoreListener);
            }

        } else if (!isFinishing()) {
            // Without a call, it tells an unreachable network apart from other failures before
            // closing. A null core counts as a generic error.
            if(linphoneCore != null && !linphoneCore.isNetworkReachable()){
                Toast.makeText(this, R.string.call_error_no_connection, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.call_error_occured, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshes the core reference every time the screen resumes. All the work depends on a
        // listener existing, that is, on setupCurrentCall having found a call.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mLinphoneCore != null && mCoreListener != null) {
            checkNetworkQuality();
            mLinphoneCore.addListener(mCoreListener);
            // Handles a call that changed while the screen was in the background. With no current
            // call, or one already in CallEnd or Error, the screen closes. Otherwise that call
            // becomes mCurrentCall.
            LinphoneCall call = mLinphoneCore.getCurrentCall();
            if (call != null) {
                if(call.getState() == LinphoneCall.State.CallEnd || call.getState() == LinphoneCall.State.Error){
                    finish();
                } else {
                    mCurrentCall = call;
                }
            } else {
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Refreshes mLinphoneCore so the listener's self-removal in the CallEnd/Error branch goes
        // through the core that is live now.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mLinphoneCore != null && mCoreListener != null) {
            mLinphoneCore.addListener(mCoreListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Released here rather than on pause, so the core does not keep calling a closed screen.
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null && mCoreListener != null) {
            linphoneCore.removeListener(mCoreListener);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Marks the screen as cancelled on every path that closes it (back, cancel, failure
        // dialog, handoff). That way a newOutgoingCall callback still pending does not set up a
        // call.
        isCancelled.set(true);

        super.finish();
    }

    /**
     * Opens this screen to place a call only when the manager exists and the core has no calls at
     * all. It returns false otherwise so the caller can react. The call itself is placed by the
     * new activity's onCreate.
     */
    public static boolean startOutgoingCall(Context ctx, String to, String displayName) {
        boolean canStartCall = false;
        if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0) {
            Intent calleeRequestIntent = new Intent(ctx, OutgoingCallActivity.class);
            calleeRequestIntent.putExtra(EXTRA_CALL_DESTINATION, to);
            calleeRequestIntent.putExtra(EXTRA_CALL_DISPLAY_NAME, displayName);
            ctx.startActivity(calleeRequestIntent);
            canStartCall = true;
        }

        return canStartCall;
    }

    /**
     * Returns true only when RECORD_AUDIO is granted and Utils.isMicAvailable reports the mic
     * free. Without the permission, the permission dialog shows instead and the mic is not
     * checked. When the mic is busy, a warning dialog shows and the method returns false.
     */
    public static boolean checkMicUseAndWarnUser(Context ctx){
        boolean isMicAvailable  = false;

        if(microphonePermissionCheck(ctx)){
            isMicAvailable = Utils.isMicAvailable(ctx);
            if(!isMicAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.H10Theme_AlertDialogue);
                builder.setTitle(R.string.mic_unavailable);
                builder.setMessage(R.string.mic_recording_warning);
                builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            }
        }

        return isMicAvailable;
    }

    /**
     * Returns false at once when RECORD_AUDIO is missing and shows a dialog that cannot be
     * dismissed by tapping outside. The "continue" button casts ctx to Activity to request the
     * permission, so ctx must be an Activity.
     */
    private static boolean microphonePermissionCheck(Context ctx){
        boolean isGranted = true;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
            new AlertDialog.Builder(ctx, R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(ctx.getString(R.string.permission_call_record_audio, ctx.getString(R.string.app_name)))
                    .setNegativeButton(R.string.end_call, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.continue_text, (dialog, which) -> ActivityCompat.requestPermissions((Activity) ctx,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_AUDIO_PERMISSION))
                    .setCancelable(false)
                    .show();
        }

        return isGranted;
    }

    private View.OnClickListener mCancelCallListener = view -> cancelCurrentCall();

    private View.OnClickListener mSpeakerListener = view -> {
        toggleSpeaker();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    /**
     * The flag is set before the call is ended so the pending creation callback does not resume
     * setup. If no call exists yet, the screen just closes. A failure while ending the call is
     * recorded, and the screen still closes.
     */
    private void cancelCurrentCall(){
        isCancelled.set(true);

        if(mCurrentCall != null){
           try{
               LinphoneManager.getLc().terminateCall(mCurrentCall);
           }catch (Exception e){
               FirebaseCrashlytics.getInstance().recordException(e);
           }
        }

        Toast.makeText(this, getString(R.string.call_ended), Toast.LENGTH_SHORT).show();

        finish();
    }

    private void toggleSpeaker(){
        // The button is disabled while the audio route changes, so a quick second tap cannot flip
        // the state halfway through.
        mSpeakerCall.setEnabled(false);
        if(mCurrentCall != null && LinphoneManager.isInstanciated()){
            // Flips the stored state, applies it to the core and the audio route, and tints the
            // icon accent for speaker or light primary for earpiece. If there is no call or no
            // manager, the state stays as it was and a failure toast shows.
            isSpeakerEnabled = !isSpeakerEnabled;

            mLinphoneCore.enableSpeaker(isSpeakerEnabled);

            if(isSpeakerEnabled){
                LinphoneManager.getInstance().routeAudioToSpeaker();
                ImageViewCompat.setImageTintList(mSpeakerCall, ColorStateList.valueOf(mEnabledColor));
            } else {
                LinphoneManager.getInstance().routeAudioToReceiver();
                ImageViewCompat.setImageTintList(mSpeakerCall, ColorStateList.valueOf(mDisabledColor));
            }
        } else {
            Toast.makeText(this, R.string.activity_in_call_speaker_fail, Toast.LENGTH_LONG).show();
        }
        mSpeakerCall.setEnabled(true);
    }

    private void displayCallFailureReason(String reason){

        // Skipped once the screen is finishing. Both OK and dismissal close the screen, and the
        // dialog cannot be cancelled, so OK is the way out.
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue);
            builder.setMessage(reason)
                    .setOnDismissListener(dialog -> finish())
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Shows the poor-network label when the active network is mobile and is disconnecting,
     * disconnected, or 2G as judged by Utils.is2gConnection. Otherwise it hides the label. If
     * there is no active network, the null access is caught below and the label stays as it was.
     */
    private void checkNetworkQuality(){

        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        try {
            // may throw SecurityException without the phone state permission
            int type = mTelephonyManager.getNetworkType();
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                    (activeNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) ||
                            activeNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTING) || Utils.is2gConnection(type))) {
                mPoorNetworkQuality.setVisibility(View.VISIBLE);
            } else {
                mPoorNetworkQuality.setVisibility(View.GONE);
            }
        } catch (SecurityException e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
