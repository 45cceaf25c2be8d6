/*
 * Orders chat rooms so the room whose latest stored history message has the largest numeric
 * localUtc comes first. Each comparison opens a new XMPPDBHelper, reads both peers' last messages
 * through getLastMessage, closes the cursors and the helper, and then compares the parsed times.
 */
package com.selreto.helpers;

import android.content.Context;
import android.database.Cursor;

import java.util.Comparator;

import org.linphone.core.LinphoneChatRoom;

public class XmppChatRoomComparator implements Comparator<LinphoneChatRoom> {

    private final Context mContext;

    public XmppChatRoomComparator(Context mContext) {
        this.mContext = mContext;
    }


    @Override
    public int compare(LinphoneChatRoom o1, LinphoneChatRoom o2) {
        XMPPDBHelper dbHelper = new XMPPDBHelper(mContext);
        // Keeps the text between the first and second colon, so "sip:x@y" becomes "x@y". An
        // address with no colon throws ArrayIndexOutOfBoundsException.
        String peerAddress1 = o1.getPeerAddress().toString().split(":")[1];
        String peerAddress2 = o2.getPeerAddress().toString().split(":")[1];

        Cursor c1 = dbHelper.getLastMessage(peerAddress1);
        long lastTime1 = 0;
        if (c1.moveToLast())
            lastTime1 = Long.parseLong(c1.getString(c1.getColumnIndex(XMPPDBHelper.TABLE_COLUMN_LOCAL_UTC)));
        if (!c1.isClosed())
            c1.close();

        Cursor c2 = dbHelper.getLastMessage(peerAddress2);
        long lastTime2 = 0;
        if (c2.moveToLast())
            lastTime2 = Long.parseLong(c2.getString(c2.getColumnIndex(XMPPDBHelper.TABLE_COLUMN_LOCAL_UTC)));
        if(!c2.isClosed())
            c2.close();

        dbHelper.close();
        // Rooms without history come after rooms with history and count as equal to each other.
        // Otherwise the room with the later numeric localUtc comes first.
        if(lastTime1 <= 0 || lastTime2 <= 0)
            return Long.compare(lastTime2 > 0 ? 1 : 0, lastTime1 > 0 ? 1 : 0);

        return Long.compare(lastTime2, lastTime1);
    }
}
