package com.selreto.helpers;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMPPDBHelperTest {

    @Test
    public void storesMessagesAndReturnsEachChatsLatest() {
        XMPPDBHelper db = new XMPPDBHelper(RuntimeEnvironment.getApplication());
        db.insertNewMessage("alice@localhost", "bob@localhost", 1, "alice", "1700000000100", "1700000000100",
                "hello bob", null, "m1", 1, 1);
        db.insertNewMessage("alice@localhost", "bob@localhost", 0, "bob", "1700000000200", "1700000000200",
                "hi alice", null, "m2", 0, 0);
        // a repeated message id adds nothing
        db.insertNewMessage("alice@localhost", "bob@localhost", 0, "bob", "1700000000300", "1700000000300",
                "again", null, "m2", 0, 0);
        db.insertNewMessage("alice@localhost", "carol@localhost", 1, "alice", "1700000000150", "1700000000150",
                "hello carol", null, "m3", 1, 1);

        try (Cursor chat = db.getData("bob@localhost")) {
            assertEquals(2, chat.getCount());
            chat.moveToLast();
            assertEquals("hi alice", chat.getString(chat.getColumnIndexOrThrow(XMPPDBHelper.TABLE_COLUMN_MESSAGE)));
        }
        try (Cursor rooms = db.getRecentXMPPChatRooms()) {
            assertEquals(2, rooms.getCount());
        }
    }
}
