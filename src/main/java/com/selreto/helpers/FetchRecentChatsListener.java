/*
 * Callbacks bracketing a recent-chats fetch; completion delivers the found chat rooms.
 */
package com.selreto.helpers;

import java.util.List;

import org.linphone.core.LinphoneChatRoom;

public interface FetchRecentChatsListener {
    void onStartFetchRecentChats();
    void onFinishFetchRecentChats(List<LinphoneChatRoom> chatRooms);
}
