/*
 * Plays one media file handed over in the fragment arguments. When the MIME type contains "video",
 * an ExoPlayer instance is bound to the PlayerView; when it contains "audio", a MediaPlayer drives
 * its own play/pause button, seek bar and time labels. For video, on API 24 and above the
 * ExoPlayer is built in onStart and released in onStop, and below that it is built in onResume and
 * released in onPause. The MediaPlayer is released in every onStop and rebuilt by initPlayer on
 * the next start or resume. Audio position survives a rebuild through mAudioProgress, and video
 * position through the window index, position and play-when-ready flag that releasePlayer saves.
 */
package com.selreto.fragments.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.SecureFileInfo;
import com.selreto.helpers.SeekBarUpdater;

import java.util.Objects;

import org.linphone.R;

public class VideoAudioFragment extends Fragment {
    private String mMimeType;
    private MediaController mMediaController;
    private Uri mUri;
    private PlayerView mPlayerView;
    private AppCompatTextView mInfoText;
    private SeekBarUpdater mSeekBarUpdater;
    private ActionBar mActionBar;
    private MediaPlayer mMediaPlayer;
    /**
     * Shared with every SeekBarUpdater that getUpdater creates.
     */
    private final Handler mHandler = new Handler();
    private SeekBar mAudioSeekbar;
    private AppCompatImageView mAudioPlayPause;
    private AppCompatTextView mCurrentAudioTime;
    private AppCompatTextView mTotalAudioTime;
    private AppCompatTextView mAudioTrackName;
    /**
     * Set by onPause when audio was playing, so onResume can restart it. Cleared when playback
     * starts or when onStop releases the player.
     */
    private boolean mPausedPlayer = false;
    /**
     * Last known audio position in milliseconds. The prepared listener seeks to it, so a rebuilt
     * MediaPlayer continues where the old one stopped; completion resets it to 0.
     */
    private volatile int mAudioProgress = 0;
    private SecureFileInfo mSecureFileInfo;
    private CardView mAudioTrackRoot;
    private SimpleExoPlayer mPlayer;
    private boolean mShowSendBtn = false;
    private FloatingActionButton mSendVideo;
    private Context mActivityContext;
    /**
     * Video state captured in releasePlayer and applied in initPlayer, so a rebuilt ExoPlayer
     * continues in the same window, at the same position, with the same play/pause intent.
     */
    private boolean mPlayWhenReady = true;
    private int mCurrentWindow = 0;
    private long mPlaybackPosition = 0L;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mActivityContext = context;

        // The host must be an AppCompatActivity. Its action bar is hidden while this fragment is
        // attached and shown again in onDestroy.
        AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
        mActionBar = appCompatActivity.getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }

        // Expected arguments are the "fileUri" and "fileInfo" parcelables, the "mimeType" string
        // and an optional "showSendBtn" flag that defaults to false. Without arguments the host
        // activity is finished.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mUri = (Uri) bundle.getParcelable("fileUri");
            mSecureFileInfo = (SecureFileInfo) bundle.getParcelable("fileInfo");
            mMimeType = bundle.getString("mimeType");
            mShowSendBtn = bundle.getBoolean("showSendBtn", false);
        } else {
            ((AppCompatActivity) mActivityContext).finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_audio_view, container, false);

        if (mMimeType.contains("audio")) {
            view.setBackgroundResource(R.drawable.pattern_repeat_background);
        }

        // initPlayer resets this instance before giving it a data source, or builds a new one once
        // onStop has released it.
        mMediaPlayer = new MediaPlayer();
        mPlayerView = (PlayerView) view.findViewById(R.id.video_view);
        mInfoText = (AppCompatTextView) view.findViewById(R.id.audio_video_info_text);
        mMediaController = new MediaController(mActivityContext);

        mAudioTrackRoot = (CardView) view.findViewById(R.id.audio_video_audio_root);
        mAudioPlayPause = (AppCompatImageView) view.findViewById(R.id.audio_video_audio_play_pause);
        mCurrentAudioTime = (AppCompatTextView) view.findViewById(R.id.audio_video_audio_current_time);
        mTotalAudioTime = (AppCompatTextView) view.findViewById(R.id.audio_video_audio_total_time);
        mAudioTrackName = (AppCompatTextView) view.findViewById(R.id.audio_video_track_info);
        mAudioSeekbar = (SeekBar) view.findViewById(R.id.audio_video_audio_playback_progress);

        mSendVideo = (FloatingActionButton) view.findViewById(R.id.video_preview_send);
        if (mShowSendBtn) {
            mSendVideo.setVisibility(View.VISIBLE);
            // The button is disabled on the first tap so repeated taps can't set the result twice.
            // The activity receives RESULT_OK with the URI and MIME type as data and type, then
            // finishes.
            mSendVideo.setOnClickListener(v -> {
                mSendVideo.setEnabled(false);
                Intent intent = new Intent();
                intent.setDataAndType(mUri, mMimeType);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On API 24 and above the players are built here and the ExoPlayer is released in onStop;
        // below that, onResume and onPause take over.
        if (Util.SDK_INT >= 24) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For audio, playback resumes only when onPause paused an active track and onStop has not
        // released the player since. Otherwise the player is rebuilt when it is gone, and always
        // below API 24, where onStart skipped initPlayer.
        if (mMimeType.contains("audio")) {
            if (mPausedPlayer && mMediaPlayer != null) {
                updateAudioPlayState(true);
            } else if (mMediaPlayer == null || Util.SDK_INT < 24) {
                initPlayer();
            }
        } else {
            if (Util.SDK_INT < 24 || mPlayer == null) {
                initPlayer();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing mPausedPlayer here makes the next onResume rebuild the player instead of trying
        // to resume one that no longer exists.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPausedPlayer = false;
        }

        if (Util.SDK_INT >= 24) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    /**
     * Toggles playback. A playing track is paused whatever playSong says, and a stopped one starts
     * only when playSong is true. Pausing saves the position and interrupts the seek bar updater;
     * starting launches a fresh updater through getUpdater.
     */
    private void updateAudioPlayState(boolean playSong) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mAudioProgress = mMediaPlayer.getCurrentPosition();
                if (mSeekBarUpdater != null && mSeekBarUpdater.isAlive()) {
                    mSeekBarUpdater.interrupt();
                }
                mAudioPlayPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            } else {
                if (!mMediaPlayer.isPlaying() && playSong) {
                    mMediaPlayer.start();
                    getUpdater().start();
                    mPausedPlayer = false;
                    mAudioPlayPause.setImageResource(R.drawable.baseline_pause_white_48);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the track for resumption before pausing it. Passing false means this call only
        // pauses and never starts playback.
        if (mMimeType != null) {
            if (mMimeType.contains("audio")) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mPausedPlayer = true;
                    }
                }
                updateAudioPlayState(false);
            }
        }

        // Below API 24 the ExoPlayer's lifetime ends at pause rather than stop.
        if (Util.SDK_INT < 24) {
            releasePlayer();
        }
    }


    private void initPlayer() {
        // Keeps the screen on until releasePlayer clears the flag.
        Objects.requireNonNull(getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The video branch is checked first, so a type containing both words is treated as video.
        if (mMimeType.contains("video")) {
            mAudioTrackRoot.setVisibility(View.GONE);

            // A new ExoPlayer is built on each call. Seeking before prepare applies the state
            // saved by releasePlayer, which is window 0 at position 0 on the first run.
            mPlayer = new SimpleExoPlayer.Builder(mActivityContext).build();

            mPlayerView.setPlayer(mPlayer);

            MediaItem mediaItem = MediaItem.fromUri(mUri);
            mPlayer.setMediaItem(mediaItem);

            mPlayer.setPlayWhenReady(mPlayWhenReady);
            mPlayer.seekTo(mCurrentWindow, mPlaybackPosition);
            mPlayer.prepare();
        } else if (mMimeType.contains("audio")) {
            // Audio
            mPlayerView.setVisibility(View.GONE);
            mAudioTrackRoot.setVisibility(View.VISIBLE);
            // The button stays disabled until the prepared listener enables it, because starting
            // an unprepared MediaPlayer is not allowed.
            mAudioPlayPause.setEnabled(false);
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }
            try {
                // setDataSource is only legal on an idle player. An existing player is reset
                // above, so it is idle here.
                mMediaPlayer.setDataSource(mActivityContext, mUri);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepareAsync();

                mAudioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. The updater's setProgress calls arrive
                        // with fromUser false, so they don't feed back into seekTo. For example, a
                        // drag to 125000 ms shows 125 seconds as 02:05.
                        if (fromUser) {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.seekTo(progress);
                            }
                            mAudioProgress = progress;
                            mCurrentAudioTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Runs after every prepare, including the re-prepare after completion. It seeks to
                // mAudioProgress, sizes the seek bar to the duration in milliseconds and shows the
                // play icon, and playback waits until the button is tapped.
                mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                    mAudioTrackName.setText(mUri.getLastPathSegment());

                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.seekTo(mAudioProgress);
                    int duration = mediaPlayer.getDuration();

                    // Update Images
                    mAudioPlayPause.setImageResource(R.drawable.ic_play_arrow_white_36dp);

                    mCurrentAudioTime.setText(DateUtils.formatElapsedTime(mAudioProgress / 1000));

                    // Update progress bar
                    mAudioSeekbar.setMax(duration);
                    mAudioSeekbar.setProgress(mAudioProgress);

                    // Update ending text
                    mTotalAudioTime.setText(DateUtils.formatElapsedTime(duration / 1000));

                    mAudioPlayPause.setEnabled(true);
                    mAudioPlayPause.setOnClickListener(view -> updateAudioPlayState(true));
                });

                // At the end of the track the updater is stopped and the position reset. stop
                // followed by prepareAsync puts the player back through preparation, so the
                // prepared listener runs again and the track can be replayed from 0.
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    if (mSeekBarUpdater != null && mSeekBarUpdater.isAlive()) {
                        mSeekBarUpdater.interrupt();
                    }
                    mAudioProgress = 0;
                    mCurrentAudioTime.setText(DateUtils.formatElapsedTime(0));
                    mMediaPlayer.stop();
                    mMediaPlayer.prepareAsync();
                });
                // Returning true marks an error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                mMediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> true);
                mMediaPlayer.setOnInfoListener((mediaPlayer, i, i1) -> true);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Builds a new updater each time playback starts and keeps it in mSeekBarUpdater so pause and
     * completion can interrupt it. Its progress callbacks hop to the UI thread before touching
     * views, and they refresh mAudioProgress from the player when one exists.
     */
    private SeekBarUpdater getUpdater() {
        return mSeekBarUpdater = new SeekBarUpdater(mMediaPlayer, mHandler) {
            @Override
            public void onProgressUpdate(int newProgressIn) {
                final int newProgress = newProgressIn;
                ((Activity) mActivityContext).runOnUiThread(() -> {
                    if (mMediaPlayer != null) {
                        mAudioProgress = mMediaPlayer.getCurrentPosition();
                    }
                    mAudioSeekbar.setProgress(newProgress);
                    mCurrentAudioTime.setText(DateUtils.formatElapsedTime(newProgress / 1000));

                });
            }
        };
    }

    /**
     * Clears the keep-screen-on flag for both media types. Only a live ExoPlayer has its
     * play-when-ready flag, position and window index saved before release, and setting it to null
     * lets onResume see that a rebuild is needed.
     */
    private void releasePlayer() {
        Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPlayer != null) {
            mPlayWhenReady = mPlayer.getPlayWhenReady();
            mPlaybackPosition = mPlayer.getCurrentPosition();
            mCurrentWindow = mPlayer.getCurrentWindowIndex();

            mPlayer.release();
            mPlayer = null;
        }
    }
}
