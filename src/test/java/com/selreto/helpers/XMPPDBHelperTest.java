/*
 * Exercises XMPPDBHelper on the Robolectric application's database. The first test stores messages
 * and reads them back per chat and as a list of recent chats. The second test backs the database
 * up and restores it with a backup key, and shows the failing cases. In the second test bodies are
 * stored encrypted by PasswordStore, because the backup must be able to open each one.
 */
package com.selreto.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.util.Base64;

import com.selreto.AppHost;
import com.selreto.PasswordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class XMPPDBHelperTest {

    @Test
    public void storesMessagesAndReturnsEachChatsLatest() {
        XMPPDBHelper db = new XMPPDBHelper(RuntimeEnvironment.getApplication());
        // The message id argument (m1, m2, m3) is what makes a later insert a repeat.
        db.insertNewMessage("alice@localhost", "bob@localhost", 1, "alice", "1700000000100", "1700000000100",
                "hello bob", null, "m1", 1, 1);
        db.insertNewMessage("alice@localhost", "bob@localhost", 0, "bob", "1700000000200", "1700000000200",
                "hi alice", null, "m2", 0, 0);
        // a repeated message id adds nothing
        db.insertNewMessage("alice@localhost", "bob@localhost", 0, "bob", "1700000000300", "1700000000300",
                "again", null, "m2", 0, 0);
        db.insertNewMessage("alice@localhost", "carol@localhost", 1, "alice", "1700000000150", "1700000000150",
                "hello carol", null, "m3", 1, 1);

        // bob's chat holds only m1 and m2, so its last row is m2's text, not the dropped repeat's
        // "again".
        try (Cursor chat = db.getData("bob@localhost")) {
            assertEquals(2, chat.getCount());
            chat.moveToLast();
            assertEquals("hi alice", chat.getString(chat.getColumnIndexOrThrow(XMPPDBHelper.TABLE_COLUMN_MESSAGE)));
        }
        // One row per remote contact: bob and carol.
        try (Cursor rooms = db.getRecentXMPPChatRooms()) {
            assertEquals(2, rooms.getCount());
        }
    }

    @Test
    public void backupAndRestoreFailOnAMessageTheyCannotCarry() throws Exception {
        // AppHost is built only for its effect on the application; the instance is not kept.
        new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        XMPPDBHelper db = new XMPPDBHelper(app);
        // The body is stored encrypted with the device key, as every stored body must be for the
        // backup to succeed.
        db.insertNewMessage("alice@localhost", "bob@localhost", 1, "alice", "1700000000100", "1700000000100",
                PasswordStore.getInstance(app).encryptMessage("hello bob"), null, "m1", 1, 1);
        String backupKey = Base64.encodeToString(new byte[32], Base64.DEFAULT);
        File backup = new File(app.getCacheDir(), "backup");
        File wrongKey = new File(app.getCacheDir(), "wrong-key");
        File restored = new File(app.getCacheDir(), "restored");
        File secondBackup = new File(app.getCacheDir(), "second-backup");
        // mkdirs returns false for a directory that already exists, so every target must be new
        // for this check to pass.
        assertTrue(backup.mkdirs() && wrongKey.mkdirs() && restored.mkdirs() && secondBackup.mkdirs());
        // Every callback is ignored; the test reads only the boolean each call returns.
        BackupRestoreListener listener = new BackupRestoreListener() {
            @Override
            public void onProgressUpdate(String indeterminateText, int backupRestoreStep, int overallSteps) { }

            @Override
            public void onStartBackupRestore(boolean isBackup) { }

            @Override
            public void onFinishBackupRestore(boolean success, boolean isRestore, String message, File backupLocation, int buildVersion) { }
        };
        assertTrue(db.backupXMPPDB(backup.getPath(), backupKey, listener));
        // Another backup key does not open the message.
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        // A different 32-byte key makes restore return false rather than throw.
        assertFalse(db.restoreXMPPDB(backup.getPath(), wrongKey.getPath(), Base64.encodeToString(otherKey, Base64.DEFAULT), listener));
        assertTrue(db.restoreXMPPDB(backup.getPath(), restored.getPath(), backupKey, listener));
        // A message the device key does not open (corrupted) fails the backup.
        db.insertNewMessage("alice@localhost", "bob@localhost", 0, "bob", "1700000000200", "1700000000200",
                "corrupted", null, "m2", 0, 0);
        // The plain body "corrupted" is not something the device key opens, so the whole backup
        // returns false.
        assertFalse(db.backupXMPPDB(secondBackup.getPath(), backupKey, listener));
    }
}
