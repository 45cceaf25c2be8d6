/*
 * Shows an active Linphone video call, with the incoming stream and the camera preview on two
 * SurfaceViews and buttons for mute, camera switch, video off and hang-up. onAttach takes the core
 * and its current call and casts the host to VideoCallInterface; if no call exists, the host is
 * asked to end it. onCreateView builds an AndroidVideoWindowImpl whose callbacks hand each surface
 * to the core once it is ready. onResume attaches that window to the core and onPause detaches it,
 * both under a lock on the window, and onDestroyView releases it. Mute, video and hang-up actions
 * are reported to the host through the interface.
 */
package com.selreto.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.services.MasterService;

import org.linphone.CallManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoCallFragment extends Fragment {
    /**
     * Indices compared with getVideoDevice() in switchCamera, which only treats 1 as the front
     * camera, so any other current index, for example 0 or 2, switches to 1.
     */
    private static final int CAMERA_BACK = 0;
    private static final int CAMERA_FRONT = 1;
    private Context mActivityContext;

    private SurfaceView mIncomingStreamView;
    private SurfaceView mCameraPreview;
    private AppCompatImageView mMute, mDisableVideo, mChangeCamera;
    private FloatingActionButton mHangup;
    private AppCompatTextView mCallQualityIndicator;
    /**
     * The host activity, set by a cast in onAttach; it stays null when that cast fails, and the
     * click handlers use it without a check.
     */
    private VideoCallInterface mCallActivityInterface;
    /**
     * Created in onCreateView and released and set to null in onDestroyView, so onResume and
     * onPause check it for null before use.
     */
    private AndroidVideoWindowImpl mVideoWindow;
    /**
     * Tints for the mute icon: the accent colour while the mic is muted, white otherwise; both are
     * resolved in onCreateView.
     */
    private int mEnabledColor, mDisabledColor;

    /**
     * isCallMuted is taken from the core in onCreateView and flipped by toggleMute; the icon tint
     * always follows this flag.
     */
    private boolean isSpeakerEnabled = true, isCallMuted = false;

    /**
     * Read once at attach time; toggleMute does nothing but show an error toast while it is null.
     */
    private LinphoneCall mCurrentCall;
    private LinphoneCore mLinphoneCore;

    /**
     * Must be implemented by the host activity, which owns the call-level actions this fragment
     * triggers.
     */
    public interface VideoCallInterface {
        void muteToggled();

        void disableVideo();

        void endCall();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;

        // May return null; a null core leaves mCurrentCall null, so the host is asked to end the
        // call below.
        mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        try {
            mCurrentCall = mLinphoneCore != null ? mLinphoneCore.getCurrentCall() : null;
            // The cast comes before endCall so that the host can be told to end the call; if the
            // host does not implement the interface, the ClassCastException below finishes the
            // activity instead.
            mCallActivityInterface = (VideoCallInterface) mActivityContext;
            if (mCurrentCall == null) {
                mCallActivityInterface.endCall();
            }

        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ((AppCompatActivity) mActivityContext).finish();
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // The core may be null here if it was unavailable at attach time; the default layout is
        // then used.
        if (mLinphoneCore != null && mLinphoneCore.hasCrappyOpenGL()){
            root = inflater.inflate(R.layout.fragment_video_call_noopengl, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_video_call, container, false);
        }

        // A null core counts as unmuted, so the icon starts white.
        isCallMuted = mLinphoneCore != null && mLinphoneCore.isMicMuted();

        mCameraPreview = (SurfaceView) root.findViewById(R.id.in_video_preview);
        mIncomingStreamView = (SurfaceView) root.findViewById(R.id.in_video_incoming_stream);
        mHangup = (FloatingActionButton) root.findViewById(R.id.in_video_hangup);
        mMute = (AppCompatImageView) root.findViewById(R.id.in_video_control_mute);
        mChangeCamera = (AppCompatImageView) root.findViewById(R.id.in_video_switch_camera);
        mDisableVideo = (AppCompatImageView) root.findViewById(R.id.in_video_disable);
        mCallQualityIndicator = (AppCompatTextView) root.findViewById(R.id.in_video_poor_network);

        mEnabledColor = ContextCompat.getColor(mActivityContext, R.color.selreto_accent);
        mDisabledColor = ContextCompat.getColor(mActivityContext, R.color.white);

        mChangeCamera.setOnClickListener(mChangeCameraListener);
        mMute.setOnClickListener(mMuteCallListener);
        mDisableVideo.setOnClickListener(mDisableVideoListener);
        mHangup.setOnClickListener(mHangupCallListener);

        if (isCallMuted){
            ImageViewCompat.setImageTintList(mMute, ColorStateList.valueOf(mEnabledColor));
        } else {
            ImageViewCompat.setImageTintList(mMute, ColorStateList.valueOf(mDisabledColor));
        }

        fixZOrder(mIncomingStreamView, mCameraPreview);

        // Each callback fetches the core again, since it may have been destroyed after onAttach,
        // and hands the surface over only when a core exists.
        mVideoWindow = new AndroidVideoWindowImpl(mIncomingStreamView, mCameraPreview,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl videoWindow, SurfaceView surface) {
                        // The field is repointed to the surface the window reports as ready, so
                        // later code uses the surface actually rendering.
                        mIncomingStreamView = surface;
                        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (lc != null) {
                            lc.setVideoWindow(videoWindow);
                        }
                    }

                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {

                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl videoWindow,
                                                           SurfaceView surface) {
                        mCameraPreview = surface;
                        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (lc != null) {
                            lc.setPreviewWindow(mCameraPreview);
                        }
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl videoWindow) {

                    }
                });



        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The floating call overlay is removed while this full-screen view is visible, but only
        // when overlays are enabled in preferences.
        if (LinphonePreferences.instance().isOverlayEnabled()) {
            MasterService.instance().destroyOverlay();
        }

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mVideoWindow != null && lc != null) {
            // onPause locks the same object, so attaching and detaching the window cannot
            // interleave.
            synchronized (mVideoWindow) {
                lc.setVideoWindow(mVideoWindow);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mVideoWindow != null && lc != null) {
            synchronized (mVideoWindow) {
                // Detaching leaves the core with no render window while paused; onResume attaches
                // it again.
                lc.setVideoWindow(null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCameraPreview = null;
        mIncomingStreamView = null;

        if (mVideoWindow != null) {
            mVideoWindow.release();
            mVideoWindow = null;
        }
    }

    private View.OnClickListener mChangeCameraListener = (v) -> switchCamera();

    private View.OnClickListener mMuteCallListener = (v) -> toggleMute();

    /**
     * After the host turns video off, the hosting activity is finished, which also closes this
     * view.
     */
    private View.OnClickListener mDisableVideoListener = (v) -> {
        mCallActivityInterface.disableVideo();
        getActivity().finish();
    };

    private View.OnClickListener mHangupCallListener = (v) -> mCallActivityInterface.endCall() ;


    private void switchCamera() {
        try {
            // Example: with device 1 (front) in use the next index is 0 (back); with 0 in use it
            // is 1.
            int nextCameraIndex = LinphoneManager.getLc().getVideoDevice() == CAMERA_FRONT ? CAMERA_BACK : CAMERA_FRONT;
            LinphoneManager.getLc().setVideoDevice(nextCameraIndex);
            // The device is set before the call update, so if the update throws, the new device
            // stays selected.
            CallManager.getInstance().updateCall();
        } catch (ArithmeticException ae){
            Log.e("Cannot switch camera : no camera");
            FirebaseCrashlytics.getInstance().recordException(ae);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
    }

    private void toggleSpeaker(){

    }

    private void toggleMute(){
        // The button is disabled for the duration of the toggle and re-enabled on every path at
        // the end.
        mMute.setEnabled(false);
        boolean error = false;

        if (mCurrentCall != null){
            if (mLinphoneCore != null){
                // The local flag is flipped first and then pushed to the core, so the tint below
                // matches the state just requested.
                isCallMuted = !isCallMuted;
                mLinphoneCore.muteMic(isCallMuted);
                mCallActivityInterface.muteToggled();

                if (isCallMuted){
                    ImageViewCompat.setImageTintList(mMute, ColorStateList.valueOf(mEnabledColor));
                } else {
                    ImageViewCompat.setImageTintList(mMute, ColorStateList.valueOf(mDisabledColor));
                }
            } else {
                error = true;
            }
        } else {
            // With no current call or no core, the mute state is left untouched and the user sees
            // a failure toast.
            error = true;
        }

        if (error){
            Toast.makeText(mActivityContext, R.string.activity_in_call_mute_failed, Toast.LENGTH_LONG).show();
        }

        mMute.setEnabled(true);
    }

    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        // Keep the camera preview drawn above the incoming video
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }


}
