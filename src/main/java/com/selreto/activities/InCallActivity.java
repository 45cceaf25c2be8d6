/*
 * Drives the screen shown during an active SIP call on the Linphone core. It picks the call to
 * show (a call parked in MasterService.sPausedCall first, otherwise the core's current call),
 * shows the peer, runs the call timer and wires the buttons for hang-up, mute, speaker, hold,
 * video and minimise. A core listener, added in onResume and removed in onStop, reacts to call
 * state changes: it updates the timer and hold tint, swaps between the voice view and a tagged
 * VideoCallFragment, answers remote video requests, resumes another paused call when one ends, and
 * redials after some errors. Two main-thread Handler loops poll ZRTP/SRTP status and call quality.
 * Camera permission results feed back into accepting a remote video update or upgrading the call
 * locally.
 */
package com.selreto.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.fragments.VideoCallFragment;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.qsm.KeyServerProxy;
import com.selreto.services.MasterService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.CallManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.ErrorInfo;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;

import timber.log.Timber;

/**
 * InCallActivity
 * Call Interface
 * Active Call UI
 */
public class InCallActivity extends AppCompatActivity implements VideoCallFragment.VideoCallInterface {
    /**
     * Tag for the Timber debug lines written while fetching the sbox id.
     */
    private static final String TAG = InCallActivity.class.getSimpleName();

    private LinphoneCore mLinphoneCore;
    /**
     * The call this screen acts on. It is reassigned by endCurrentCall, pauseOrResumeCall, the
     * quality checker and the call-end handling, so it follows the core's current call rather than
     * staying fixed to the call that opened the screen.
     */
    private LinphoneCall mCurrentCall;
    private LinphoneContact mPeerContact;
    private String mPeerDisplayName;

    /**
     * Static, and assigned from ContactsProvider.getInstance() in onCreate before showPeer reads
     * it.
     */
    private static ContactsProvider mContactsProvider;

    private AppCompatTextView mAvatar;
    private AppCompatTextView mPeerFullname;
    private AppCompatImageView mMuteCall;
    private AppCompatImageView mSpeakerCall;
    private AppCompatImageView mPauseCall;
    private AppCompatImageView mStartVideoCall;
    private Chronometer mCallTimer;
    private FloatingActionButton mHangupButton;
    private FloatingActionButton mCallMinimise;
    /**
     * Local mirrors of speaker, mute and hold state. The toggles flip these flags and push the
     * result to the core, so they must be synced from the core first (initSpeakerState, onResume)
     * or a tap would apply the opposite of what the user sees.
     */
    private boolean isSpeakerEnabled = false;
    private boolean isCallMuted = false;
    private boolean isPaused = false;
    private AppCompatTextView mSboxText;
    private AppCompatTextView mSasText;
    /**
     * The verified (green) and unverified (orange) tints for the SAS lock icon.
     */
    private int mSasVerifiedColor;
    private int mSasUnverifiedColor;

    private LinphoneCoreListenerBase mCoreListener;

    /**
     * Counts the delayed extra updateAutoSas calls. The ZRTP and SRTP branches share it, so
     * together they add at most three retries on top of the periodic SAS loop.
     */
    private int mTokenRetry = 0;
    private Handler mSasHandler;
    private Runnable mSasRunnable;
    /**
     * Toggle tints: the accent colour means the function is on (muted, speaker, held), the light
     * primary colour means off.
     */
    private int mEnabledColor;
    private int mDisabledColor;
    private FragmentManager mFragmentManager;
    /**
     * Fragment tag used both to add the video fragment and to find it again when swapping between
     * voice and video.
     */
    private static final String VIDEO_FRAGMENT_TAG = "com.selreto.VIDEO_CALL";

    /**
     * Request codes that tell onRequestPermissionsResult whether the camera was asked for to
     * answer a remote video request or to start video from this side.
     */
    private static final int REQUEST_CAMERA_REMOTE = 101;
    private static final int REQUEST_CAMERA_LOCAL = 102;
    private static final String CRASHLYTICS_CALL_ERROR = "CALL_ERROR";

    private Handler micUseHandler;

    private AppCompatImageView mSasLock;

    private Handler mRefreshHandler;
    private Runnable mCallQualityUpdater;
    private AppCompatTextView mCallConditions;
    /**
     * Consecutive one-second quality checks that saw zero download bandwidth. Reaching 30 hangs
     * the call up, so about thirty seconds of silence ends it.
     */
    private int mReconnectRetry = 0;
    private AppCompatTextView mCallReconnectIndicator;

    /**
     * Consecutive checks with download bandwidth above zero but below 10. Reaching 3 re-invites
     * with low bandwidth, and any other reading resets it to zero.
     */
    private int shouldLowerBandwidth = 0;
    /**
     * Set once the SAS token counts as verified. The SAS runnable then stops re-posting itself
     * after its current run.
     */
    private boolean stopAutoSASChecker = false;

    //CONSTANTS
    int mClickHapticFeedbackType = HapticFeedbackConstants.VIRTUAL_KEY;
    /**
     * These flags make the click vibrate even when haptics are turned off for the view or for the
     * whole system.
     */
    int mClickHapticFeedbackFlags = HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING;


    /**
     * Binds views, colours and listeners, then chooses the call. finish() does not stop this
     * method, so when no manager or no call is found the later steps still run with mCurrentCall
     * null; initSpeakerState and setSBoxLabel both check for that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_call);

        /* Keep system from taking screenshot of activity/recording it */
        //hide screen when someone tries to take a screenshot
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        //show over the lock screen and keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );


        mSboxText = findViewById(R.id.in_call_sbox_text);
        mSasText = findViewById(R.id.in_call_sas_text);

        mAvatar = findViewById(R.id.in_call_avatar);
        mPeerFullname = findViewById(R.id.in_call_caller_name);
        mMuteCall = findViewById(R.id.in_call_control_mute);
        mSpeakerCall = findViewById(R.id.in_call_control_speaker);
        mPauseCall = findViewById(R.id.in_call_control_hold);
        mCallTimer = findViewById(R.id.in_call_timer);
        mHangupButton = findViewById(R.id.in_call_hangup);
        mSasLock = findViewById(R.id.in_call_sas_lock);
        mCallConditions = findViewById(R.id.incall_poor_network);
        mStartVideoCall = findViewById(R.id.in_call_control_videocall);
        mCallReconnectIndicator = findViewById(R.id.incall_reconnecting);
        mCallMinimise = findViewById(R.id.in_call_minimise);

        mEnabledColor = ContextCompat.getColor(this, R.color.selreto_accent);
        mDisabledColor = ContextCompat.getColor(this, R.color.selreto_primary_light);

        mSasVerifiedColor = ContextCompat.getColor(this, R.color.darker_green);
        mSasUnverifiedColor = ContextCompat.getColor(this, R.color.darker_orange);

        // The click listeners are lambda fields, set up when the instance is constructed, so they
        // already exist here.
        mHangupButton.setOnClickListener(mHangupListener);
        mMuteCall.setOnClickListener(mMuteCallListener);
        mSpeakerCall.setOnClickListener(mSpeakerListener);
        mPauseCall.setOnClickListener(mPauseOrResumeListener);
        mStartVideoCall.setOnClickListener(mStartVideoCallListener);
        mCallMinimise.setOnClickListener(mCallMinimiseListener);

        mContactsProvider = ContactsProvider.getInstance();
        mFragmentManager = getSupportFragmentManager();
        /* Core Listener */
        mCoreListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                // A second incoming call opens IncomingCallActivity on top. This screen stays in
                // the back stack.
                if (state == LinphoneCall.State.IncomingReceived) {
                    // Pop incoming call activity
                    Intent incallIntent = new Intent(InCallActivity.this, IncomingCallActivity.class);
                    startActivity(incallIntent);

                } else if (state == LinphoneCall.State.Paused
                        || state == LinphoneCall.State.PausedByRemote
                        || state == LinphoneCall.State.Pausing) {
                    // All three pause states freeze the timer, show the paused label and tint the
                    // hold button on, whichever side paused the call.
                    isPaused = true;
                    mCallTimer.stop();
                    mCallTimer.setText(R.string.activity_in_call_paused);
                    ImageViewCompat.setImageTintList(mPauseCall, ColorStateList.valueOf(mEnabledColor));

                    // Only the first paused call is recorded, taken from the core's current call.
                    // onCreate prefers this stored call, so a reopened screen shows the held call.
                    if (MasterService.sPausedCall == null) {
                        MasterService.sPausedCall = mLinphoneCore.getCurrentCall();
                    }
                } else if (state == LinphoneCall.State.StreamsRunning) {
                    // When video is now active, only the view is swapped. Only the audio branch
                    // restarts the timer and clears isPaused.
                    if (isVideoEnabled(call)) {
                        showVideoCall();
                    } else {
                        //if a video call is active now.
                        VideoCallFragment videoCallFragment = ((VideoCallFragment) mFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG));
                        if (videoCallFragment != null) {
                            if (videoCallFragment.isVisible()) {
                                showVoiceCall();
                            }
                        }
                        int callDuration = call.getDuration();
                        // Backdates the Chronometer base by the call's age. A duration of 75 s
                        // sets the base 75000 ms before now, so the display reads 01:15 and not
                        // 00:00.
                        mCallTimer.setBase(SystemClock.elapsedRealtime() - callDuration * 1000);
                        mCallTimer.start();
                        isPaused = false;
                        ImageViewCompat.setImageTintList(mPauseCall, ColorStateList.valueOf(mDisabledColor));
                    }
                } else if (state == LinphoneCall.State.CallUpdatedByRemote) {
                    // Compares what the remote side offers with what is running. Video offered
                    // while off, outside a conference, prompts the user. Video dropped remotely
                    // while on is accepted at once as a voice-only update.
                    boolean isVideoRequc = call.getRemoteParams().getVideoEnabled();
                    boolean isVideoOn = call.getCurrentParams().getVideoEnabled();
                    if (!isVideoOn && isVideoRequc && !LinphoneManager.getLc().isInConference()) {
                        remoteRequestsVideoCall();
                    }

                    if (!isVideoRequc && isVideoOn) {
                        try {
                            acceptCallUpdate(false);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                        }
                    }
                } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) {
                    // Looks for another call that is paused and is not the one that ended. The
                    // first match becomes the shown call, its peer is redrawn and it is resumed.
                    LinphoneCall[] calls = mLinphoneCore.getCalls();
                    for (LinphoneCall linphoneCall : calls) {
                        if (linphoneCall.getState().equals(LinphoneCall.State.Paused) && linphoneCall != call) {
                            mCurrentCall = linphoneCall;
                            showPeer();
                            mLinphoneCore.resumeCall(linphoneCall);
                            break;
                        }
                    }
                    // The screen closes only when the core reports no calls by count, by in-call
                    // state and by the call list.
                    if (lc.getCallsNb() == 0 && !lc.isIncall() && calls.length == 0) {
                        finish();
                    }
                } else if (state == LinphoneCall.State.Error) {
                    ErrorInfo errorInfo = call.getErrorInfo();
                    // Reason, protocol code and details are formatted into one line for the crash
                    // log.
                    String calldebugInfo = String.format(Locale.getDefault(), "Reason: %s\nProtocol Code: %d\nSIP Error: %s\n",
                            errorInfo.getReason(),
                            errorInfo.getProtocolCode(),
                            errorInfo.getDetails());

                    FirebaseCrashlytics.getInstance().log("6" + CRASHLYTICS_CALL_ERROR + calldebugInfo);

                    Reason errorReason = errorInfo.getReason();
                    // Only these four reasons trigger a redial of the same remote address. isOn2g
                    // comes from the mobile network type, and the screen finishes whatever the
                    // invite result is; invite errors are only printed. Any other error reason
                    // leaves the screen open.
                    if (errorReason.equals(Reason.IOError) || errorReason.equals(Reason.BadGateway) ||
                            errorReason.equals(Reason.ServerTimeout) || errorReason.equals(Reason.NotAcceptable)) {
                        boolean isOn2g = false;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        if (telephonyManager != null) {
                            int mobileNetwork = telephonyManager.getNetworkType();

                            isOn2g = Utils.is2gConnection(mobileNetwork);
                        }
                        CallManager.getInstance().inviteAddress(call.getRemoteAddress(), false, isOn2g, new CallManager.InviteAddressListener() {
                            @Override
                            public void onComplete(Exception e) {
                                if (e != null) e.printStackTrace();
                            }
                        });
                        finish();
                    }
                }
            }
        };

        // The stored paused call takes priority over the core's current call when picking what to
        // show.
        if (LinphoneManager.isInstanciated()) {
            mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

            if (mLinphoneCore != null) {
                if (MasterService.sPausedCall != null) {
                    mCurrentCall = MasterService.sPausedCall;
                } else {
                    mCurrentCall = mLinphoneCore.getCurrentCall();
                }
            }
        } else {
            finish();
        }

        if (mCurrentCall != null) {
            //start call timer
            int callDuration = mCurrentCall.getDuration();
            // Starts the timer from the call's elapsed duration, using the same backdating as the
            // StreamsRunning case, so reopening the screen keeps the running count.
            mCallTimer.setBase(SystemClock.elapsedRealtime() - callDuration * 1000);
            mCallTimer.start();

            showPeer();
            // This Handler must exist before startCallQualityChecker, which posts to it. Created
            // here, it runs the checks on the main thread.
            mRefreshHandler = new Handler();
            startCallQualityChecker();
        } else {
            finish();
        }

        initSpeakerState();

        setSBoxLabel();
    }

    /**
     * Closes the screen if the call ended while it was hidden. Otherwise it restarts the SAS loop
     * that onPause stopped, registers the listener, and resyncs mute, video and hold display from
     * the core.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            if (lc.getCallsNb() == 0 && !lc.isIncall()) {
                finish();
            } else {
                startAutoSASChecker();
                lc.addListener(mCoreListener);

                // Reads mute from the core so the next toggle flips the real state, not a stale
                // local flag.
                isCallMuted = lc.isMicMuted();
                if (isCallMuted) {
                    ImageViewCompat.setImageTintList(mMuteCall, ColorStateList.valueOf(mEnabledColor));
                } else {
                    ImageViewCompat.setImageTintList(mMuteCall, ColorStateList.valueOf(mDisabledColor));
                }

                if (mCurrentCall != null) {
                    // Connected counts as well as StreamsRunning, so video is shown again as soon
                    // as the call is up.
                    if (mCurrentCall.getState().equals(LinphoneCall.State.StreamsRunning)
                            || mCurrentCall.getState().equals(LinphoneCall.State.Connected)) {
                        if (isVideoEnabled(mCurrentCall)) {
                            showVideoCall();
                        }
                    } else if (mCurrentCall.getState().equals(LinphoneCall.State.Paused)
                            || mCurrentCall.getState().equals(LinphoneCall.State.PausedByRemote)) {
                        isPaused = true;
                        mCallTimer.stop();
                        mCallTimer.setText(R.string.activity_in_call_paused);
                        ImageViewCompat.setImageTintList(mPauseCall, ColorStateList.valueOf(mEnabledColor));
                    }
                }
            }
        }
    }

    /**
     * Stops the SAS loop while hidden. onResume creates a fresh handler and runnable.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mSasHandler != null && mSasRunnable != null) {
            mSasHandler.removeCallbacks(mSasRunnable);
        }

    }

    /**
     * Pairs with addListener in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mCoreListener);
        }
    }

    /**
     * Stops the quality loop. The runnable may already be null if the loop ended on its own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mRefreshHandler != null && mCallQualityUpdater != null) {
            mRefreshHandler.removeCallbacks(mCallQualityUpdater);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Only CAMERA is ever requested, so only grantResults[0] is checked. An empty result, as from
     * a cancelled request, sends no update for either request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_CAMERA_REMOTE:
                    {
                        //remote video call
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Answering the remote request: a grant accepts with video, a denial
                            // still answers the update but without video, and shows a toast.
                            acceptCallUpdate(true);
                        } else {
                            acceptCallUpdate(false);

                            Toast.makeText(this, R.string.activity_in_call_camera_permission_denied, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                case REQUEST_CAMERA_LOCAL:
                    //local video call
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Starting video locally: a denial calls updateCall(false), which sends a
                        // video-off update and reopens this activity.
                        updateCall(true);
                    } else {
                        updateCall(false);

                        Toast.makeText(this, R.string.activity_in_call_camera_permission_denied, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs mCurrentCall to be non-null. Uses the contact's full name when the SIP username
     * matches a contact, otherwise the bare username. mPeerDisplayName is reused in the remote
     * video request dialog.
     */
    private void showPeer() {
        mPeerContact = mContactsProvider.findContactByUsername(mCurrentCall.getRemoteAddress().getUserName());
        if (mPeerContact != null) {
            mPeerDisplayName = mPeerContact.getFullName();
        } else {
            mPeerDisplayName = mCurrentCall.getRemoteAddress().getUserName();
        }

        mAvatar.setText(Utils.getInitialsForName(mPeerDisplayName));
        mPeerFullname.setText(mPeerDisplayName);
    }

    /**
     * Fetches the call again from the core, falling back to the first call in the list when none
     * is current. Terminating does not close the screen; the listener closes it on
     * CallEnd/CallReleased once no calls remain. finish() is called here only when there is
     * nothing to end.
     */
    private void endCurrentCall() {
        mCurrentCall = mLinphoneCore.getCurrentCall();
        if (mCurrentCall == null && mLinphoneCore.getCalls().length > 0) {
            mCurrentCall = mLinphoneCore.getCalls()[0];
        }

        if (mCurrentCall != null) {
            try {
                if (mLinphoneCore != null) {
                    mLinphoneCore.terminateCall(mCurrentCall);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            finish();
        }
    }

    /**
     * Flips the local flag, applies it to the core and retints: accent means muted. Without a call
     * or core, only a failure toast is shown.
     */
    private void toggleMute() {
        mMuteCall.setEnabled(false);

        if (mCurrentCall != null && mLinphoneCore != null) {
            isCallMuted = !isCallMuted;

            mLinphoneCore.muteMic(isCallMuted);
            if (isCallMuted) {
                ImageViewCompat.setImageTintList(mMuteCall, ColorStateList.valueOf(mEnabledColor));
            } else {
                ImageViewCompat.setImageTintList(mMuteCall, ColorStateList.valueOf(mDisabledColor));
            }
        } else {
            Toast.makeText(this, R.string.activity_in_call_mute_failed, Toast.LENGTH_LONG).show();
        }

        mMuteCall.setEnabled(true);
    }

    /**
     * Each button listener runs its action first, then plays the click feedback.
     */
    private View.OnClickListener mHangupListener = view -> {
        endCurrentCall();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    private View.OnClickListener mMuteCallListener = view -> {
        toggleMute();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    private View.OnClickListener mSpeakerListener = view -> {
        toggleSpeaker();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    private View.OnClickListener mPauseOrResumeListener = view -> {
        pauseOrResumeCall();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    private View.OnClickListener mStartVideoCallListener = view -> {
        startVideoCall();
        view.performHapticFeedback(mClickHapticFeedbackType, mClickHapticFeedbackFlags);
    };

    /**
     * Opens the dialer without finishing this activity, so the call screen stays in the back
     * stack.
     */
    private View.OnClickListener mCallMinimiseListener = view -> {
        Intent dialerIntent = new Intent(InCallActivity.this, DialerActivity.class);
        startActivity(dialerIntent);
    };

    /**
     * Turns the speaker on in the core and also routes audio through LinphoneManager. The guard
     * checks that the manager exists, not mLinphoneCore itself.
     */
    private void toggleSpeaker() {
        mSpeakerCall.setEnabled(false);

        if (mCurrentCall != null && LinphoneManager.isInstanciated()) {
            isSpeakerEnabled = !isSpeakerEnabled;
            mLinphoneCore.enableSpeaker(isSpeakerEnabled);
            if (isSpeakerEnabled) {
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

    /**
     * Reads the speaker state from the core so the first toggle flips from the real routing.
     */
    private void initSpeakerState() {
        if (mLinphoneCore != null && mCurrentCall != null) {
            isSpeakerEnabled = mLinphoneCore.isSpeakerEnabled();
            if (isSpeakerEnabled) {
                ImageViewCompat.setImageTintList(mSpeakerCall, ColorStateList.valueOf(mEnabledColor));
            } else {
                ImageViewCompat.setImageTintList(mSpeakerCall, ColorStateList.valueOf(mDisabledColor));
            }
        }
    }

    /**
     * Returns at once. false means the mic is unavailable and a dialog is up: OK only tells the
     * user the call cannot resume, while End call hangs up. The caller must not resume on false.
     */
    boolean checkMicUseAndWarnUser() {
        if (!Utils.isMicAvailable(this)) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue);
            builder.setTitle(R.string.mic_unavailable);
            builder.setMessage(R.string.mic_recording_warning);
            builder.setPositiveButton(R.string.button_ok, (dialog, widget) -> {
                        Toast.makeText(this, R.string.unable_to_resume_call, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.end_call, (dialog, widget) -> {
                        endCurrentCall();
                        dialog.dismiss();
                    });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Sets isPaused right after the core call returns, so if pauseCall or resumeCall throws, the
     * flag is left as it was. Resuming is refused while the mic is unavailable.
     */
    private void pauseOrResumeCall() {
        mPauseCall.setEnabled(false);
        mCurrentCall = Utils.getCurrentCall(mLinphoneCore);

        if (mLinphoneCore != null && mCurrentCall != null) {
            try {
                if (!isPaused) {
                    mLinphoneCore.pauseCall(mCurrentCall);
                    isPaused = true;
                } else {
                    if (checkMicUseAndWarnUser()) {
                        mLinphoneCore.resumeCall(mCurrentCall);
                        isPaused = false;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            Toast.makeText(this, R.string.activity_in_call_hold_failed, Toast.LENGTH_LONG).show();
        }

        mPauseCall.setEnabled(true);
    }

    /**
     * Asks KeyServerProxy for the common sbox id of one "user@domain" address. The
     * ResultReceiver's Handler is created on this thread, so the label is updated there.
     */
    private void setSBoxLabel() {
        if (mCurrentCall != null) {
            LinphoneAddress linphoneAddress = mCurrentCall.getRemoteAddress();
            ArrayList<String> addressesList = new ArrayList<>();
            String userAddress = linphoneAddress.getUserName() + "@" + linphoneAddress.getDomain();
            addressesList.add(userAddress);

            KeyServerProxy.getInstance().getCommonSboxID(this, addressesList, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // A missing response is ignored and the label stays hidden. An empty sbox_id
                    // shows the standard cipher label. Any other value is shown in upper case, so
                    // "ab12" becomes "AB12". A missing key or bad JSON goes to the JSONException
                    // branch, which only logs.
                    String sResponse = resultData.getString("response");

                    if (sResponse != null) {

                        JSONObject receivedObject;

                        try {
                            receivedObject = new JSONObject(sResponse);
                            String commonSBox = receivedObject.getString("sbox_id");

                            if (commonSBox == null) {
                                Timber.tag(TAG).d("Failed make call: common sbox-id is null in server response");
                                String errMsg = LinphoneManager.getInstance().getContext().getString(R.string.call_error_occured);
                                Timber.tag(TAG).d(errMsg);
                            } else if (commonSBox.isEmpty()) {
                                mSboxText.setVisibility(View.VISIBLE);
                                String label = getString(R.string.activity_in_call_cipher_standard);
                                mSboxText.setText(label);
                            } else {
                                mSboxText.setVisibility(View.VISIBLE);
                                String sBoxString = commonSBox.toUpperCase();
                                String label = getString(R.string.activity_in_call_cipher_sbox, sBoxString);
                                mSboxText.setText(label);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String errMsg = LinphoneManager.getInstance().getContext().getString(R.string.call_error_occured);
                            Timber.tag(TAG).d(errMsg);

                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses the display by media encryption. ZRTP shows the SAS token, SRTP shows only the lock,
     * and any other encryption logs, toasts and hangs up, so an unencrypted call is not kept open.
     */
    private void updateAutoSas() {
        if (mCurrentCall != null) {
            Timber.tag(TAG).d("SasResult: " + mCurrentCall.getCallSasResult());

            final String sasToken = mCurrentCall.getAuthenticationToken();
            final LinphoneCore.MediaEncryption encryption = mCurrentCall.getCurrentParams().getMediaEncryption();

            if (encryption.equals(LinphoneCore.MediaEncryption.ZRTP)) {
                if (sasToken != null) {
                    mSasText.setText(sasToken.toUpperCase());
                    mSasText.setVisibility(View.VISIBLE);
                    mSasLock.setVisibility(View.VISIBLE);

                    // if call is verified stop checking sas
                    if (mCurrentCall.isAuthenticationTokenVerified() || mCurrentCall.getCallSasResult() == 1) {
                        stopAutoSASChecker = true;
                        mSasText.setTextColor(ContextCompat.getColor(this, R.color.darker_green));

                        ImageViewCompat.setImageTintList(mSasLock, ColorStateList.valueOf(mSasVerifiedColor));

                    } else {
                        mSasText.setTextColor(ContextCompat.getColor(this, R.color.darker_orange));

                        ImageViewCompat.setImageTintList(mSasLock, ColorStateList.valueOf(mSasUnverifiedColor));
                    }

                    // show dialog to verify authentication
                    mSasText.setOnClickListener(v -> {
                        String alertDetails = String.format(Locale.getDefault(), getString(R.string.activity_in_call_sas_verify_message), sasToken.toUpperCase());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue);
                        builder.setTitle(R.string.activity_in_call_sas_verify_title)
                                .setMessage(alertDetails)
                                .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                                    mCurrentCall.setAuthenticationTokenVerified(true);
                                    updateAutoSas();
                                })
                                .setNegativeButton(R.string.button_no, (dialog, which) -> {
                                    mCurrentCall.setAuthenticationTokenVerified(false);
                                    endCurrentCall();
                                })
                                .show();
                    });
                } else if (mTokenRetry < 3) {
                    //the authentication token will not show instantly, wait a moment
                    // before checking again if not any value

                    mTokenRetry++;
                    // With no token yet, the method retries itself every 500 ms. mTokenRetry goes
                    // 0, 1, 2, 3, giving three extra checks at most, after which only the 2 s loop
                    // calls this again.
                    InCallActivity inCallActivity = this;
                    mSasText.postDelayed(() -> inCallActivity.updateAutoSas(), 500);
                }
            } else if (encryption.equals(LinphoneCore.MediaEncryption.SRTP)) {
                mSasLock.setVisibility(View.VISIBLE);
                mSasText.setVisibility(View.GONE);

                ImageViewCompat.setImageTintList(mSasLock, ColorStateList.valueOf(mSasUnverifiedColor));

                // The SRTP retries every 2 s happen only when the remote user agent is present and
                // does not contain the app name.
                if (mCurrentCall.getRemoteUserAgent() != null && !mCurrentCall.getRemoteUserAgent().contains(getString(R.string.app_name))) {
                    if (mTokenRetry < 3) {
                        //next retry will be after 2 seconds
                        mTokenRetry++;
                        InCallActivity inCallActivity = this;
                        mSasText.postDelayed(() -> inCallActivity.updateAutoSas(), 2000);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().log("6" + getString(R.string.activity_in_call_crashlytics_tag) + mCurrentCall.getRemoteContact());

                Toast.makeText(this, R.string.activity_in_call_invalid_encryption, Toast.LENGTH_LONG).show();

                endCurrentCall();

            }
            //end check if call is encrypted
        }
    }

    /**
     * The first check runs after 500 ms, then every 2000 ms. The runnable re-posts itself only
     * while stopAutoSASChecker is false, so setting the flag ends the loop after the current run.
     * A new Handler replaces the old one on each call.
     */
    private void startAutoSASChecker() {
        stopAutoSASChecker = false;

        mSasHandler = new Handler();
        mSasRunnable = new Runnable() {
            @Override
            public void run() {
                if (!stopAutoSASChecker) {
                    updateAutoSas();
                    mSasHandler.postDelayed(this, 2000);
                }
            }
        };

        mSasHandler.postDelayed(mSasRunnable, 500);
    }

    /**
     * Each second it fetches the core's current call again and stops the loop when there is none.
     * Quality below 2 shows the poor-network notice. Download bandwidth then picks one of three
     * cases: zero, under 10, or anything else.
     */
    private void startCallQualityChecker() {
        mCallQualityUpdater = new Runnable() {

            public void run() {
                LinphoneCore mCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (mCore != null) {
                    mCurrentCall = mCore.getCurrentCall();
                }

                if (mCurrentCall == null) {
                    mCallQualityUpdater = null;
                    return;
                }

                float quality = mCurrentCall.getCurrentQuality();
                float downloadBandwidth = mCurrentCall.getAudioStats().getDownloadBandwidth();

                if (Float.compare(quality, 2f) < 0) {
                    mCallConditions.setText(R.string.poor_call_conditions);
                    mCallConditions.setVisibility(View.VISIBLE);
                } else {
                    mCallConditions.setVisibility(View.GONE);
                }

                //If download bandwidth is 0, the calls remote party
                // is reconnecting after network loss
                if (Float.compare(downloadBandwidth, 0f) == 0) {
                    // Both counters are reset by any reading above zero. For example, readings 0,
                    // 0, 5 leave mReconnectRetry at 0 after the third check.
                    mReconnectRetry++;
                    // A held call receives no audio either, so only a running call is shown as
                    // reconnecting.
                    if (mCurrentCall.getState() == LinphoneCall.State.StreamsRunning) {
                        mCallReconnectIndicator.setVisibility(View.VISIBLE);
                    }
                    // At 30 consecutive zero readings the call is hung up and a toast shown. The
                    // counter is not reset here, so later ticks that still read zero call
                    // endCurrentCall again.
                    if (mReconnectRetry >= 30) { //after 30 checks of trying to reconnect, end call
                        endCurrentCall();
                        Toast.makeText(InCallActivity.this, R.string.call_reconnect_failed, Toast.LENGTH_LONG).show();
                    }
                    shouldLowerBandwidth = 0;
                } else if (Float.compare(downloadBandwidth, 10f) < 0) {
                    mReconnectRetry = 0;
                    mCallReconnectIndicator.setVisibility(View.GONE);

                    // maybe re-invite remote party to lower bandwidth
                    shouldLowerBandwidth++;
                    // Three low readings in a row, for example 8, 6, 9, re-invite with the current
                    // params plus low bandwidth, then the count starts again from zero.
                    if (shouldLowerBandwidth >= 3) { //wait for 3 consecutive low-bandwidth checks
                        try {
                            LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();

                            LinphoneCallParams params = currentCall.getCurrentParams();
                            params.enableLowBandwidth(true);
                            LinphoneManager.getLc().updateCall(currentCall, params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        shouldLowerBandwidth = 0;
                    }
                } else {
                    mReconnectRetry = 0;
                    shouldLowerBandwidth = 0;
                    mCallReconnectIndicator.setVisibility(View.GONE);
                }

                // Re-posts only while the core is still in a call. Otherwise it clears the
                // runnable so onDestroy has nothing to remove.
                if (mLinphoneCore != null && mLinphoneCore.isIncall()) {
                    mRefreshHandler.postDelayed(this, 1000);
                } else {
                    mCallQualityUpdater = null;
                }
            }
        };

        mRefreshHandler.postDelayed(mCallQualityUpdater, 1000);
    }

    /**
     * A null call counts as no video.
     */
    private boolean isVideoEnabled(LinphoneCall call) {
        if (call != null) {
            return call.getCurrentParams().getVideoEnabled();
        }
        return false;
    }

    /**
     * Uses the core's current call and does nothing if there is none. Adding video is refused with
     * a toast when remote params are missing or the remote side asked for low bandwidth. Dropping
     * video sends an update with video off and starts this activity again.
     */
    private void updateCall(boolean shouldUseVideo) {
        LinphoneCall mCall = LinphoneManager.getLc().getCurrentCall();
        if (mCall == null) {
            return;
        }

        if (shouldUseVideo) {
            if (mCall.getRemoteParams() == null || mCall.getRemoteParams().isLowBandwidthEnabled()) {
                Toast.makeText(this, getString(R.string.in_video_low_bandwidth), Toast.LENGTH_LONG).show();
                return;
            }

            LinphoneManager.getInstance().addVideo();
        } else {
            LinphoneCallParams params = LinphoneManager.getLc().createCallParams(mCall);
            params.setVideoEnabled(false);
            LinphoneManager.getLc().updateCall(mCall, params);
            startActivity(new Intent(this, InCallActivity.class));
        }
    }

    /**
     * Answers a pending remote update with params built from the call. Video is set in the params
     * and turned on in the core only when requested. The view swap happens only if
     * acceptCallUpdate does not throw.
     */
    private void acceptCallUpdate(boolean shouldUseVideo) {
        LinphoneCall mCall = LinphoneManager.getLc().getCurrentCall();
        if (mCall == null) {
            return;
        }

        LinphoneCallParams params = LinphoneManager.getLc().createCallParams(mCall);

        if (shouldUseVideo) {
            params.setVideoEnabled(true);
            LinphoneManager.getLc().enableVideo(true, true);
        }

        try {
            LinphoneManager.getLc().acceptCallUpdate(mCall, params);

            if (shouldUseVideo) {
                showVideoCall();
            } else {
                showVoiceCall();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Not cancelable, so the user must pick. Reject answers without video. Accept answers with
     * video only when the camera is already allowed; otherwise the answer comes later from
     * onRequestPermissionsResult, and none is sent if the permission dialog is dismissed.
     */
    private void remoteRequestsVideoCall() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue);
        builder.setTitle(R.string.in_video_request_title)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.in_video_request_message), mPeerDisplayName))
                .setPositiveButton(R.string.in_video_request_accept, (dialog, which) -> {
                    if (checkAndRequestCameraPermissions(REQUEST_CAMERA_REMOTE)) {
                        acceptCallUpdate(true);
                    }
                })
                .setNegativeButton(R.string.in_video_request_reject, (dialog, which) -> acceptCallUpdate(false))
                .setCancelable(false)
                .show();
    }

    /**
     * With the camera allowed it adds video at once. Otherwise the permission flow ends in
     * onRequestPermissionsResult with REQUEST_CAMERA_LOCAL.
     */
    private void startVideoCall() {
        if (checkAndRequestCameraPermissions(REQUEST_CAMERA_LOCAL)) {
            updateCall(true);
        }
    }

    /**
     * Sends audio to the receiver when a wired headset is plugged in, else to the speaker. The
     * fragment is added the first time and re-attached and shown after that. commitNow applies the
     * change at once, so a lookup by tag right after sees it.
     */
    private void showVideoCall() {
        try {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (mAudioManager.isWiredHeadsetOn()) {
                LinphoneManager.getInstance().routeAudioToReceiver();
            } else {
                LinphoneManager.getInstance().routeAudioToSpeaker();
            }
            //show video call
            VideoCallFragment videoCallFragment = (VideoCallFragment) mFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG);

            FragmentTransaction transaction = mFragmentManager.beginTransaction();

            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom_to_top,
                    R.anim.slide_out_top_to_bottom
            );

            if (videoCallFragment == null) {
                videoCallFragment = new VideoCallFragment();
                transaction.add(R.id.in_call_video_container, videoCallFragment, VIDEO_FRAGMENT_TAG);
            } else {
                transaction.attach(videoCallFragment);
                transaction.show(videoCallFragment);
            }
            transaction.commitNow();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Hides and detaches but does not remove the fragment, so it stays findable by tag and
     * showVideoCall re-attaches it instead of creating a new one.
     */
    private void showVoiceCall() {
        try {
            VideoCallFragment videoCallFragment = (VideoCallFragment) mFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG);
            if (videoCallFragment != null) {
                LinphoneManager.getInstance().routeAudioToReceiver();

                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.hide(videoCallFragment);
                transaction.detach(videoCallFragment);
                transaction.commitNow();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }


    /**
     * Returns true only if CAMERA is already granted. Otherwise it returns false at once and shows
     * a dialog. Continue requests the permission with the given code, and Dismiss does nothing
     * more.
     */
    private boolean checkAndRequestCameraPermissions(int requestCode) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {


            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(getString(R.string.permission_camera_video_call, getString(R.string.app_name)))
                    .setNegativeButton(R.string.dismiss, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton(R.string.continue_text, (dialog, which) -> {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                requestCode);
                    })
                    .setCancelable(false)
                    .show();


            return false;
        }

        return true;
    }

    /**
     * Callback from VideoCallFragment, which drops video through the same path as a local denial.
     */
    @Override
    public void disableVideo() {
        updateCall(false);
    }

    /**
     * Fragment hang-up, handled through the same path as the hang-up button.
     */
    @Override
    public void endCall() {
        endCurrentCall();
    }

    /**
     * Goes through toggleMute so the local flag and the mute button tint stay in step with the
     * fragment's control.
     */
    @Override
    public void muteToggled() {
        toggleMute();
    }
}
