/*
 * Reacts to seek-bar drags on an audio file message. While the object returned by
 * GroupChatRoomAdapter.access$1200 is playing, it seeks to the new position and refreshes the
 * current-time label of the captured holder.
 */
package com.selreto.adapters;

import android.text.format.DateUtils;
import android.widget.SeekBar;

class GroupChatRoomAdapter$5 implements SeekBar.OnSeekBarChangeListener {
    final /* synthetic */ GroupChatRoomAdapter this$0;
    final /* synthetic */ GroupChatRoomAdapter.FileMessageViewHolder viewHolder;

    GroupChatRoomAdapter$5(final GroupChatRoomAdapter this$0, final GroupChatRoomAdapter.FileMessageViewHolder viewHolder) {
        this.this$0 = this$0;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags during playback seek; progress set by code is ignored. Progress is
        // treated as milliseconds for the label, so 65000 becomes 65 seconds and is shown as
        // "01:05".
        if (GroupChatRoomAdapter.access$1200(this.this$0) != null && GroupChatRoomAdapter.access$1200(this.this$0).isPlaying() && fromUser) {
            GroupChatRoomAdapter.access$1200(this.this$0).seekTo(progress);
            this.viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
        }
    }
}
