package com.selreto.activities;

import static com.selreto.XmppConnectionTest.logIn;
import static com.selreto.XmppConnectionTest.logOut;
import static com.selreto.XmppConnectionTest.startApp;
import static com.selreto.activities.CallsTest.chooseDialogItem;
import static com.selreto.activities.CallsTest.stopApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.adapters.ChatFilesAdapter;
import com.selreto.fragments.ShareLocationFragmentHMS;
import com.selreto.fragments.media.ImageFragment;
import com.selreto.fragments.media.VideoAudioFragment;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Files, voice notes and locations in the one-to-one chat, from the app's start, through the
 * stand-in servers (file store on the HTTPS stand-in, XMPP server). The users log in one after the
 * other in one app (the crypto library holds one user at a time); bob logs in once first so that
 * his keys are published. Robolectric has no camera, microphone or map: where the test does their
 * part, it says so. AppHost opens the activities the app starts but hands no results back: the test
 * gives the chat the result of the screen it started, as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    // The screen on top, for the failure messages.
    private Activity mShown;

    @Before
    public void newProcess() throws Exception {
        // FileProvider keeps each authority's roots for the process, but each test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            stopApp(mApp, mHost);
        }
    }

    /**
     * carol sends a photo from the camera; bob's chat offers it for download until he turns on
     * automatic download in the chat's settings, then downloads it, opens it and saves it to
     * secure storage.
     */
    @Test
    public void aPhotoIsSentDownloadedPerChatSettingOpenedAndSavedToSecureStorage() throws Exception {
        mHost = startApp();
        logOut(mHost, logIn(mHost, "bob", "bob-pass-2"));
        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = openChat("bob");
        byte[] photo = jpeg();
        // The camera's part: the picture CameraActivity writes to the file it was given, and its RESULT_OK.
        Intent camera = attach(chat, 0);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        Files.write(photo, (File) camera.getSerializableExtra(Utils.INTENT_EXTRA_CAMERA_FILE));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        await(() -> sentWithUrl("bob@localhost"));
        String fileName = Utils.extractValueFromTag(lastPayload("bob@localhost"), "fileName");
        chat.finish();
        logOut(mHost, dialer);

        dialer = logIn(mHost, "bob", "bob-pass-2");
        await(() -> lastPayload("carol@localhost") != null);
        await(() -> ContactsProvider.getInstance().findContactByUsername("carol") != null);
        XMPPChatActivity bobChat = openChat("carol");
        RecyclerView list = bobChat.findViewById(R.id.xmpp_chat_message_list);
        await(() -> list.getChildCount() == 1);
        // Automatic download is off: the row offers the download.
        assertTrue(row(list, 0).findViewById(R.id.chat_file_message_thumbnail_action_download).isShown());
        File received = new File(mApp.getFilesDir(), "chatrooms/carol/files/images/" + fileName);
        assertFalse(received.exists());

        // The chat's settings: automatic download on; back hands the chat RESULT_OK.
        assertTrue(shadowOf(bobChat).clickMenuItem(R.id.xmpp_chat_menu_settings));
        AppCompatActivity settings = (AppCompatActivity) follow();
        assertTrue(String.valueOf(settings), settings instanceof ChatSettingsActivity);
        await(() -> settingsFragment(settings) != null && settingsFragment(settings).isResumed());
        ((SwitchPreference) settingsFragment(settings).findPreference(mApp.getString(R.string.pref_key_auto_download))).performClick();
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(bobChat).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        mShown = bobChat;
        await(() -> received.exists() && shows(list, 0, R.id.chat_file_message_thumbnail_container)
                && !shows(list, 0, R.id.chat_file_message_thumbnail_action_download));

        // Opened: decrypted for the viewer, byte for byte.
        row(list, 0).findViewById(R.id.chat_file_message_thumbnail_container).performClick();
        Activity viewer = follow();
        assertTrue(String.valueOf(viewer), viewer instanceof FileViewerActivity);
        await(() -> shown(viewer) instanceof ImageFragment);
        assertArrayEquals(photo, Files.toByteArray(new File(mApp.getCacheDir(), "cache_storage/" + fileName)));
        viewer.finish();

        // Saved to secure storage.
        mShown = bobChat;
        await(() -> !bobChat.isFinishing() && list.findViewHolderForAdapterPosition(0) != null);
        row(list, 0).findViewById(R.id.chat_message_card).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(list.getAdapter(), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.chat_menu_storage, 0);
        assertArrayEquals(Files.toByteArray(received), Files.toByteArray(new File(mApp.getFilesDir(), "secure_storage/" + fileName)));
    }

    /**
     * carol records a voice note and shares a location; bob sees the location on a map in his
     * chat and downloads and plays the voice note in its row.
     */
    @Test
    public void aVoiceNoteAndALocationAreSentPlayedAndShown() throws Exception {
        mHost = startApp();
        logOut(mHost, logIn(mHost, "bob", "bob-pass-2"));
        DialerActivity dialer = logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = openChat("bob");
        // The microphone's part: the sound MediaRecorder writes to its output file while recording.
        chat.findViewById(R.id.xmpp_chat_record_button).performClick();
        Files.write(randomBytes(6000), (File) ReflectionHelpers.getField(chat, "mRecordingFile"));
        chat.findViewById(R.id.xmpp_chat_record_button).performClick();
        await(() -> sentWithUrl("bob@localhost"));

        // The location picker (the Huawei map stand-in, as Google Play services are missing here),
        // with a fix on the device: my location, send.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = mApp.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3731);
        fix.setLongitude(4.8922);
        shadowOf(locations).simulateLocation(fix);
        attach(chat, 2);
        await(() -> chat.getSupportFragmentManager().findFragmentById(R.id.xmpp_chat_fragment_container) instanceof ShareLocationFragmentHMS);
        chat.findViewById(R.id.my_location_hms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.send_location_hms).performClick();
        await(() -> chat.findViewById(R.id.xmpp_chat_fragment_container).getVisibility() == View.GONE
                && "52.3731".equals(Utils.extractValueFromTag(lastPayload("bob@localhost"), "lat")) && lastStatus("bob@localhost") == 1);
        chat.finish();
        logOut(mHost, dialer);

        logIn(mHost, "bob", "bob-pass-2");
        await(() -> "52.3731".equals(Utils.extractValueFromTag(lastPayload("carol@localhost"), "lat")));
        XMPPChatActivity bobChat = openChat("carol");
        RecyclerView list = bobChat.findViewById(R.id.xmpp_chat_message_list);
        await(() -> list.getChildCount() == 2);
        // The location: its map is ready and shows it.
        View location = row(list, 0);
        await(() -> location.findViewById(R.id.chat_location_message_root_hms).isShown()
                && !location.findViewById(R.id.chat_location_message_progress_hms).isShown());

        // The voice note: downloaded on a tap, then played in its row to the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        row(list, 1).findViewById(R.id.chat_file_message_thumbnail_action_download).performClick();
        await(() -> shows(list, 1, R.id.chat_file_message_audio_action));
        ImageView play = row(list, 1).findViewById(R.id.chat_file_message_audio_action);
        play.performClick();
        await(() -> icon(play) == R.drawable.ic_stop_white_36dp);
        await(() -> icon(play) == R.drawable.ic_play_arrow_white_36dp);
    }

    /**
     * carol records a video, previews it and sends it; the chat's files list it under Media, open
     * it and copy it to secure storage.
     */
    @Test
    public void aVideoIsPreviewedSentAndKeptInTheChatFiles() throws Exception {
        mHost = startApp();
        logIn(mHost, "carol", "carol-pass-3");
        XMPPChatActivity chat = openChat("bob");
        // The camera's part: CameraActivity records VID_<time>.mp4 next to the file it was given,
        // opens the preview as below, and on its send answers the chat with the preview's answer.
        Intent camera = attach(chat, 0);
        File video = new File(((File) camera.getSerializableExtra(Utils.INTENT_EXTRA_CAMERA_FILE)).getParentFile(), "VID_20260101_120000.mp4");
        Files.write(randomBytes(8000), video);
        Uri uri = FileProvider.getUriForFile(mApp, Utils.URI_AUTHORITY, video);
        Activity preview = mHost.start(FileViewerActivity.class, new Intent(mApp, FileViewerActivity.class)
                .setDataAndType(uri, mApp.getContentResolver().getType(uri)).putExtra("showSendBtn", true)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        mShown = preview;
        await(() -> preview.findViewById(R.id.video_preview_send) != null && preview.findViewById(R.id.video_preview_send).isShown());
        preview.findViewById(R.id.video_preview_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        await(preview::isDestroyed);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        mShown = chat;
        await(() -> lastPayload("bob@localhost") != null && !Utils.extractValueFromTag(lastPayload("bob@localhost"), "url").isEmpty());
        assertEquals("video/mp4", Utils.extractValueFromTag(lastPayload("bob@localhost"), "mimeType"));

        // The chat's files: the Media tab lists it, a tap opens it.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.xmpp_chat_menu_files));
        Activity files = follow();
        assertTrue(String.valueOf(files), files instanceof MediaManagementActivity);
        await(() -> files.findViewById(R.id.chat_files_list) != null && ((RecyclerView) files.findViewById(R.id.chat_files_list)).getChildCount() == 1);
        ((RecyclerView) files.findViewById(R.id.chat_files_list)).getChildAt(0).findViewById(R.id.item_root).performClick();
        Activity viewer = follow();
        assertTrue(String.valueOf(viewer), viewer instanceof FileViewerActivity);
        await(() -> shown(viewer) instanceof VideoAudioFragment);
        viewer.finish();

        // Selected and copied to secure storage.
        mShown = files;
        await(viewer::isDestroyed);
        ((RecyclerView) files.findViewById(R.id.chat_files_list)).getChildAt(0).findViewById(R.id.item_root).performLongClick();
        ChatFilesAdapter.mActionMode.getMenu().performIdentifierAction(R.id.chatfiles_menu_storage, 0);
        String fileName = Utils.extractValueFromTag(lastPayload("bob@localhost"), "fileName");
        assertArrayEquals(Files.toByteArray(new File(mApp.getFilesDir(), "chatrooms/bob/files/videos/" + fileName)),
                Files.toByteArray(new File(mApp.getFilesDir(), "secure_storage/" + fileName)));
    }

    // ---------------------------------------------------------------- steps

    private XMPPChatActivity openChat(String peer) {
        XMPPChatActivity chat = mHost.start(XMPPChatActivity.class, new Intent(mApp, XMPPChatActivity.class)
                .putExtra(Utils.INTENT_OPEN_CHAT_ADDRESS, peer + "@localhost"));
        mShown = chat;
        return chat;
    }

    /** The attach button and its item; the activity the chat then started, if any. */
    private Intent attach(XMPPChatActivity chat, int item) {
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // started before: not the chat's
        }
        chat.findViewById(R.id.xmpp_chat_attach_button).performClick();
        chooseDialogItem(item);
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Activity follow() {
        Activity next = mHost.follow(20);
        mShown = next != null ? next : mShown;
        return next;
    }

    /** The row that shows the message at position now (a changed row is shown by a new view). */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at position is laid out and shows the view id. */
    private static boolean shows(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null && holder.itemView.findViewById(id).isShown();
    }

    private static PreferenceFragmentCompat settingsFragment(AppCompatActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.chat_settings_container);
    }

    private static Fragment shown(Activity viewer) {
        return ((AppCompatActivity) viewer).getSupportFragmentManager().findFragmentById(R.id.file_viewer_container);
    }

    /** Runs the app until condition holds; fails with what the screen shows. */
    private void await(BooleanSupplier condition) {
        if (!mHost.waitUntil(condition, 60)) {
            throw new AssertionError(mShown != null ? AppHost.describe(mShown) : "nothing shown");
        }
    }

    // ---------------------------------------------------------------- the stored chat

    /** The last message with jid is on the server and names its file's URL. */
    private boolean sentWithUrl(String jid) {
        String payload = lastPayload(jid);
        return payload != null && !Utils.extractValueFromTag(payload, "url").isEmpty() && lastStatus(jid) == 1;
    }

    static String lastPayload(String jid) {
        Application app = RuntimeEnvironment.getApplication();
        try (XMPPDBHelper db = new XMPPDBHelper(app); Cursor c = db.getData(jid)) {
            return c.moveToLast() ? PasswordStore.getInstance(app).decryptMessage(c.getString(c.getColumnIndexOrThrow("message"))) : null;
        } catch (PasswordStore.PasswordStoreException e) {
            throw new AssertionError(e);
        }
    }

    private int lastStatus(String jid) {
        try (XMPPDBHelper db = new XMPPDBHelper(mApp); Cursor c = db.getData(jid)) {
            return c.moveToLast() ? c.getInt(c.getColumnIndexOrThrow("status")) : Integer.MIN_VALUE;
        }
    }

    // ---------------------------------------------------------------- content

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static byte[] jpeg() {
        int[] pixels = new int[320 * 240];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
