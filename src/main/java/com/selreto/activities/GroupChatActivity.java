/*
 * The chat of an XMPP room: XMPPChatActivity with GroupChatRoomAdapter. The "SipUri" extra is the
 * room's bare JID, "groupName" its title until the "groups" preferences know it. Messages go to
 * the room through the same queue; EncryptXMPPMessageTask encrypts them for the room's owners and
 * members and SendXMPPMessageTask sends them to the room (MUC/Sub). The room's info lines (name,
 * type, admin changes, deletion) are added as they arrive. FetchMembersTask decides whether this
 * user may write: a member, and in a broadcast room an owner. An own message's delivery and read
 * state per participant is shown by MessageInfoFragment.
 */
package com.selreto.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selreto.XMPPConnection;
import com.selreto.adapters.GroupChatRoomAdapter;
import com.selreto.events.AddedToRoomEvent;
import com.selreto.events.RoomDestroyedEvent;
import com.selreto.events.RoomNameChangedEvent;
import com.selreto.events.RoomTypeChangedEvent;
import com.selreto.events.UserStatusChangedEvent;
import com.selreto.fragments.MessageInfoFragment;
import com.selreto.helpers.FetchMembersListener;
import com.selreto.helpers.Utils;
import com.selreto.network.FetchMembersTask;
import com.selreto.services.MessagingService;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.R;

public class GroupChatActivity extends XMPPChatActivity implements FetchMembersListener {

    @Override
    protected void onResume() {
        super.onResume();
        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
            new FetchMembersTask(this, this, mJid, mUsername).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.xmpp_chat_menu_group_info).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.xmpp_chat_menu_group_info) {
            Intent intent = new Intent(this, GroupInfoActivity.class);
            intent.putExtra("recipient_address", mJid);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getChatTitle() {
        String groupName = getIntent().getStringExtra(Utils.INTENT_GROUP_TITLE);
        return getSharedPreferences(Utils.XMPP_GROUPS_PREFS, MODE_PRIVATE)
                .getString(mJid.split("@")[0], groupName != null ? groupName : mJid.split("@")[0]);
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createChatAdapter() {
        return new GroupChatRoomAdapter(this, mMessages, mFilesDirectory, mCacheDirectory, this, mJid, mContactsProvider) {
            @Override
            public void forwardSelectedMessages(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.forwardSelectedMessages(mCheckedItems);
            }

            @Override
            public void replyToMessage(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.replyToMessage(mCheckedItems);
            }

            @Override
            public void scrollToReplyMessage(String mMessageId) {
                GroupChatActivity.this.scrollToReplyMessage(mMessageId);
            }

            @Override
            public void messageInfo(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.messageInfo(mCheckedItems);
            }

            @Override
            public void copyItemsToClipboard(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.copyItemsToClipboard(mCheckedItems);
            }

            @Override
            public void deleteSelectedMessages(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.deleteSelectedMessages(mCheckedItems);
            }

            @Override
            public void deleteSelectedMessagesRemotely(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.deleteSelectedMessagesRemotely(mCheckedItems);
            }

            @Override
            public void viewFile(File fileForMessage) {
                GroupChatActivity.this.viewFile(fileForMessage);
            }

            @Override
            public void moveSelectedFileMessagesToSecure(HashMap<Integer, String> mCheckedItems) {
                GroupChatActivity.this.moveSelectedFileMessagesToSecure(mCheckedItems);
            }

            @Override
            public void mediaPlayerStarted() {
                GroupChatActivity.this.mediaPlayerStarted();
            }

            @Override
            public void mediaPlayerStopped() {
                GroupChatActivity.this.mediaPlayerStopped();
            }
        };
    }

    @Override
    protected void setAutoLoadThumbnails(boolean autoLoad) {
        ((GroupChatRoomAdapter) mAdapter).setAutoLoadThumbnails(autoLoad);
    }

    @Override
    protected void setMediaPlayerAudioStream(boolean toEarPiece) {
        ((GroupChatRoomAdapter) mAdapter).setMediaPlayerAudioStream(toEarPiece);
    }

    @Override
    protected void resetMediaPlayer() {
        ((GroupChatRoomAdapter) mAdapter).resetMediaPlayer();
    }

    @Override
    protected void stopAndDestroyMediaPlayer() {
        ((GroupChatRoomAdapter) mAdapter).stopAndDestroyMediaPlayer();
    }

    /**
     * Who the own message was sent to, delivered to and read by. The adapter offers it for a
     * single own message.
     */
    private void messageInfo(HashMap<Integer, String> checkedItems) {
        String[] fields = checkedItems.values().iterator().next().split("\t");
        Bundle args = new Bundle();
        args.putString(Utils.BUNDLE_EXTRA_MESSAGE_TIMESTAMP, fields[3]);
        args.putString(Utils.BUNDLE_EXTRA_MESSAGE_INFO, fields[4]);
        args.putString(Utils.BUNDLE_EXTRA_RECIPIENT_UUID, mJid.split("@")[0]);
        MessageInfoFragment fragment = new MessageInfoFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public void onStartFetchMembers() {
    }

    @Override
    public void onFinishFetchMembers(boolean isMember, boolean isAdmin, String roomType) {
        // Only owners write in a broadcast room
        boolean canWrite = isMember && (isAdmin || !"broadcast".equalsIgnoreCase(roomType));
        mInputRoot.setVisibility(canWrite ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onAddedToRoomEvent(AddedToRoomEvent event) {
        addRoomRecord(event.groupJid, event.msgStorageId, event.msgDirection, event.msgUser, event.msgTimeStamp, event.decryptedMessage, event.msgAppData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomNameChanged(RoomNameChangedEvent event) {
        if (mJid.equals(event.groupJid) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(event.roomName);
        }
        addRoomRecord(event.groupJid, event.msgStorageId, event.msgDirection, event.msgUser, event.msgTimeStamp, event.decryptedMessage, event.msgAppData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomTypeChanged(RoomTypeChangedEvent event) {
        addRoomRecord(event.groupJid, event.msgStorageId, event.msgDirection, event.msgUser, event.msgTimeStamp, event.decryptedMessage, event.msgAppData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUserStatusChanged(UserStatusChangedEvent event) {
        addRoomRecord(event.groupJid, event.msgStorageId, event.msgDirection, event.msgUser, event.msgTimeStamp, event.decryptedMessage, event.msgAppData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomDestroyedEvent(RoomDestroyedEvent event) {
        if (mJid.equals(event.groupJid)) {
            mInputRoot.setVisibility(View.GONE);
        }
        addRoomRecord(event.groupJid, event.msgStorageId, event.msgDirection, event.msgUser, event.msgTimeStamp, event.decryptedMessage, event.msgAppData);
    }

    /**
     * An info line of this room; the events store it before they are posted.
     */
    private void addRoomRecord(String groupJid, String storageId, String direction, String user, String localUtc, String payload, String appData) {
        if (mJid.equals(groupJid) && storageId != null) {
            addRecord(storageId, direction, user, localUtc, payload, appData, Utils.XMPP_MSG_UNREAD);
        }
    }
}
