// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
// One room per peer address for the whole process (the app compares rooms by reference). The
// history is kept in memory, in send/receive order.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {
    private final LinphoneAddress mPeer;
    private final LinphoneAddress mLocal;
    private final List<LinphoneChatMessage> mHistory = new ArrayList<>();

    LinphoneChatRoom(LinphoneAddress peer, LinphoneAddress local) {
        mPeer = peer;
        mLocal = local;
    }

    synchronized boolean hasHistory() {
        return !mHistory.isEmpty();
    }

    public LinphoneAddress getPeerAddress() {
        return mPeer;
    }

    public synchronized LinphoneChatMessage[] getHistory() {
        return mHistory.toArray(new LinphoneChatMessage[0]);
    }

    /** The last n messages (all of them when n <= 0). */
    public synchronized LinphoneChatMessage[] getHistory(int n) {
        int from = n <= 0 ? 0 : Math.max(0, mHistory.size() - n);
        return mHistory.subList(from, mHistory.size()).toArray(new LinphoneChatMessage[0]);
    }

    public synchronized void deleteHistory() {
        mHistory.clear();
    }

    /** Looks a message up by its storage id or by the messageID tag of its body. */
    public synchronized LinphoneChatMessage getMessageById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (LinphoneChatMessage message : mHistory) {
            String text = message.getText();
            if (id.equals(String.valueOf(message.getStorageId()))
                    || (text != null && text.contains("<messageID>" + id + "</messageID>"))) {
                return message;
            }
        }
        return null;
    }

    public synchronized void deleteMessage(LinphoneChatMessage message) {
        mHistory.remove(message);
    }

    public LinphoneChatMessage createLinphoneChatMessage(String text) {
        return new LinphoneChatMessage(text, mLocal, mPeer, true);
    }

    /** Adds the message to the history; with no SIP server to carry it, it is Delivered at once. */
    public synchronized void sendChatMessage(LinphoneChatMessage message) {
        message.setState(LinphoneChatMessage.State.Delivered);
        if (!mHistory.contains(message)) {
            mHistory.add(message);
        }
    }
}
