/*
 * Robolectric tests of ChatActivity against the LinphoneCore that MasterService brings up. Each
 * test first logs in with openCoreAsLoggedIn, then fills a chat room's history by sending
 * XML-wrapped messages and by writing encrypted files with store, and only then opens the screen
 * with open, so the history is already there when it is first shown. Checks read rows from the
 * screen's RecyclerView, drive the long-press selection menu through act, and poll through await,
 * which uses the shared AppHost. After each test, stopServices stops the service that
 * openCoreAsLoggedIn started.
 */
package com.selreto.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;
import com.selreto.helpers.Utils;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The SIP chat over the core's own chat room (needs the HTTPS stand-in for the upload). Nothing in
 * the app opens this screen; it is opened as its "SipUri" extra expects, on a history made through
 * the core.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void stopServices() {
        // The stop is followed by runStartedServices so the host handles the stop within this
        // test.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void showsTheHistoryAndSendsATextAndASecureFile() throws Exception {
        LinphoneCore lc = openCoreAsLoggedIn();
        // The address matches the "SipUri" extra that open("bob") passes, so the screen shows this
        // same room.
        LinphoneChatRoom room = lc.getChatRoom(lc.interpretUrl("bob@localhost"));
        room.sendChatMessage(room.createLinphoneChatMessage(Utils.wrapTextMessageInXml("Hello Bob", Utils.NO_REPLY, false)));
        // A stored file whose message never got its URL: the screen uploads it again.
        byte[] report = new byte[5000];
        // The bytes are unseeded, so they differ on every run; only the uploaded message's tags
        // are checked, not the content.
        new Random().nextBytes(report);
        // The path uses the room's user and the message's file name, so the screen can find the
        // encrypted file for this message.
        store(lc, new File(mApp.getFilesDir(), "chatrooms/bob/files/documents/report.pdf"), report);
        // The URL, key and IV are empty and the size is 5000, matching the stored bytes; the empty
        // URL is what makes the screen upload the file.
        room.sendChatMessage(room.createLinphoneChatMessage(Utils.wrapFileTransferInXml("", "report.pdf",
                new SecureFileInfo("", "", new SecureFileAttributes("report.pdf", "alice", 0, 0), 5000),
                "application/pdf", "5000", Utils.NO_REPLY, false)));

        ChatActivity chat = open("bob");
        RecyclerView list = chat.findViewById(R.id.chat_activity_message_list);
        assertEquals("Hello Bob", text(list, 0, R.id.chat_text_message_text));
        // Translated for transport, uploaded, then sent through the room with its URL and key.
        await(() -> !Utils.extractValueFromTag(last(room), "url").isEmpty());
        // The count stays 2: the uploaded file's message does not add a third entry next to the
        // one sent above.
        assertEquals(2, room.getHistory().length);
        assertTrue(Utils.extractValueFromTag(last(room), "url").startsWith("https://"));
        assertFalse(Utils.extractValueFromTag(last(room), "key").isEmpty());
        assertEquals("report.pdf", text(list, 1, R.id.chat_file_message_nothumb_filename));

        EditText input = chat.findViewById(R.id.chat_activity_message_input);
        input.setText("See the report");
        chat.findViewById(R.id.chat_activity_send_button).performClick();
        // Checked without waiting, so the click sends through the room at once; only the new row
        // is awaited below.
        assertEquals("See the report", Utils.extractValueFromTag(last(room), "message"));
        await(() -> list.getChildCount() == 3);
        assertEquals("See the report", text(list, 2, R.id.chat_text_message_text));
    }

    @Test
    public void repliesCopiesStoresForwardsAndDeletesSelectedMessages() throws Exception {
        LinphoneCore lc = openCoreAsLoggedIn();
        LinphoneChatRoom room = lc.getChatRoom(lc.interpretUrl("carol@localhost"));
        room.sendChatMessage(room.createLinphoneChatMessage(Utils.wrapTextMessageInXml("First", Utils.NO_REPLY, false)));
        room.sendChatMessage(room.createLinphoneChatMessage(Utils.wrapTextMessageInXml("Second", Utils.NO_REPLY, false)));
        File stored = new File(mApp.getFilesDir(), "chatrooms/carol/files/documents/notes.txt");
        store(lc, stored, "some notes".getBytes());
        // This message already has a URL and a key, so no upload happens and the history keeps all
        // three entries.
        room.sendChatMessage(room.createLinphoneChatMessage(Utils.wrapFileTransferInXml("https://localhost/files/0a1b", "notes.txt",
                new SecureFileInfo("a2V5", "aXY=", new SecureFileAttributes("notes.txt", "alice", 1, 0), 10),
                "text/plain", "10", Utils.NO_REPLY, false)));
        ChatActivity chat = open("carol");
        RecyclerView list = chat.findViewById(R.id.chat_activity_message_list);

        act(list, 0, R.id.chat_menu_copy);
        assertEquals("First", ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        act(list, 2, R.id.chat_menu_storage);
        // Both files are read raw, so this checks a byte-for-byte copy of the encrypted file, with
        // no decryption.
        assertArrayEquals(Files.toByteArray(stored), Files.toByteArray(new File(mApp.getFilesDir(), "secure_storage/notes.txt")));
        act(list, 0, R.id.chat_menu_forward);
        Intent forward = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), forward.getComponent().getClassName());
        // The forwarded extra holds the message's raw stored text (its XML), not the shown
        // "First".
        assertEquals(room.getHistory()[0].getText(), forward.getStringArrayListExtra(Utils.INTENT_EXTRA_FORWARD_MESSAGES).get(0));
        act(list, 0, R.id.chat_menu_delete);
        // Deleting row 0 removes "First" from the room itself, so history[0] is now "Second".
        assertEquals(2, room.getHistory().length);
        await(() -> list.getChildCount() == 2);
        assertEquals("Second", text(list, 0, R.id.chat_text_message_text));

        act(list, 0, R.id.chat_menu_reply);
        assertEquals("Second", ((TextView) chat.findViewById(R.id.chat_activity_reply_preview)).getText().toString());
        ((EditText) chat.findViewById(R.id.chat_activity_message_input)).setText("Answer");
        chat.findViewById(R.id.chat_activity_send_button).performClick();
        // The reply tag carries the messageID of "Second", which is now history[0] after the
        // delete.
        assertEquals(Utils.extractValueFromTag(room.getHistory()[0].getText(), "messageID"), Utils.extractValueFromTag(last(room), "reply"));
        await(() -> list.getChildCount() == 3);
        assertEquals("Second", text(list, 2, R.id.chat_replied_text));
    }

    // As log-in leaves the app: the account and its passwords stored, MasterService running.
    private LinphoneCore openCoreAsLoggedIn() throws Exception {
        mApp.getContentResolver().acquireContentProviderClient("com.selreto.H10P.firebaseinitprovider").close();
        // commit() writes synchronously, so the values are stored before the service starts below.
        mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                .putString("server", "127.0.0.1").putString("username", "alice").commit();
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(mApp);
        prefs.getConfig().setString("proxy_0", "reg_identity", "sip:alice@localhost");
        prefs.getConfig().setString("auth_info_0", "username", "alice");
        prefs.getConfig().setString("auth_info_0", "domain", "localhost");
        PasswordStore.getInstance(mApp).savePassword("alice-pass-1");
        mApp.startService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        // Blocks until the service reports ready, so LinphoneManager.getLc() then returns the core
        // it set up.
        await(MasterService::isReady);
        return LinphoneManager.getLc();
    }

    private ChatActivity open(String user) {
        return mHost.start(ChatActivity.class, new Intent(mApp, ChatActivity.class).putExtra("SipUri", user + "@localhost"));
    }

    // A file kept with the storage key, as the chat screens keep sent and downloaded files.
    private static void store(LinphoneCore lc, File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        // The handle ties the file to the storage key, its name, the owner "alice" and a final 0;
        // the whole buffer is written in one call, then the handle is closed.
        long handle = lc.initializeEncryptionStream(file.getPath(), PasswordStore.getInstance(RuntimeEnvironment.getApplication()).getSecureStorageKey(),
                file.getName(), "alice", 0);
        lc.encryptAndWriteBuffer(handle, content, content.length);
        lc.closeSecureHandle(handle);
    }

    // Long-press on the row, then the item of the selection's menu.
    private void act(RecyclerView list, int position, int menuId) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be on screen, or this throws.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chat_message_card).performLongClick();
        // The adapter's private action mode is read by reflection, since the menu only exists
        // while a selection is active.
        ActionMode mode = ReflectionHelpers.getField(list.getAdapter(), "mActionMode");
        MenuItem item = mode.getMenu().findItem(menuId);
        // Fails early if the menu hides the item for this kind of message.
        assertTrue(item.isVisible());
        mode.getMenu().performIdentifierAction(menuId, 0);
        // Waiting for the mode to clear ends the selection, so the next act begins a fresh one
        // instead of adding to this one.
        await(() -> ReflectionHelpers.getField(list.getAdapter(), "mActionMode") == null);
    }

    private static String last(LinphoneChatRoom room) {
        LinphoneChatMessage[] history = room.getHistory();
        // An empty history gives index -1 and throws, so callers use this only after a message has
        // been sent.
        return history[history.length - 1].getText();
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier condition) {
        // Fails without a message if the condition never holds within the limit of 20.
        assertTrue(mHost.waitUntil(condition, 20));
    }
}
