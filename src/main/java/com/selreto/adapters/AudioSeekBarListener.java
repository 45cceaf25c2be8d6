/*
 * Seeks the chat adapter's shared media player when the user drags an audio row's seek bar, and
 * shows the new position in that row's time label; the touch-tracking callbacks do nothing.
 */
package com.selreto.adapters;

import android.text.format.DateUtils;
import android.widget.SeekBar;

class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final XMPPChatRoomAdapter adapter;
    final XMPPChatRoomAdapter.FileMessageViewHolder viewHolder;
    AudioSeekBarListener(XMPPChatRoomAdapter adapter, XMPPChatRoomAdapter.FileMessageViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (adapter.mMediaPlayer != null && adapter.mMediaPlayer.isPlaying()) {
                if(fromUser) {
                    adapter.mMediaPlayer.seekTo(progress);
                    // Progress goes to seekTo as it is and, divided by 1000, to formatElapsedTime,
                    // so 95000 shows as 01:35.
                    viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                }
            }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
