package com.selreto.helpers;

import java.util.Comparator;

import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;

/**
 * Orders SIP chat rooms by the time of their last message, newest first.
 */
public class LinphoneChatRoomComparator implements Comparator<LinphoneChatRoom> {

    @Override
    public int compare(LinphoneChatRoom o1, LinphoneChatRoom o2) {
        // A room without history sorts after every room that has messages.
        LinphoneChatMessage[] history1 = o1.getHistory(1);
        LinphoneChatMessage[] history2 = o2.getHistory(1);
        if (history1.length == 0 || history2.length == 0)
            return Boolean.compare(history1.length == 0, history2.length == 0);

        return Long.compare(history2[0].getTime(), history1[0].getTime());
    }
}
