/*
 * Reports the player's position to onProgressUpdate every 250 ms by reposting itself on the given
 * Handler, so once posted each tick runs on that handler's thread. The chain stops when the thread
 * is interrupted, the player is null or not playing, or isPaused is set. After that, a new post or
 * start is needed to resume.
 */
package com.selreto.helpers;

import android.media.MediaPlayer;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class SeekBarUpdater extends Thread {
    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private volatile boolean isPaused = false;

    public SeekBarUpdater(MediaPlayer player, Handler h) {
        mHandler = h;
        mMediaPlayer = player;
    }

    public abstract void onProgressUpdate(int pos);

    @Override
    public void run() {
        try {
            if (this.isInterrupted()) return;

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                if (isPaused) {
                    return;
                }

                onProgressUpdate(mMediaPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 250);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
