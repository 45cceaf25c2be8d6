/*
 * Drives the secure storage tab as a user would, under Robolectric with native graphics. A test
 * that needs the tab logs in through loggedIn unless MasterService is already ready, opens the tab
 * on DialerActivity through AppHost, and then works with menu clicks, picker results, dialogs,
 * swipes and row taps. Helpers poll with AppHost.waitUntil, and await turns a timeout into a
 * failure that describes mShown, the screen last followed to. Picked files are written to the
 * cache and handed over as FileProvider URIs. Imports are checked under files/secure_storage and
 * decrypted copies under cache/cache_storage.
 */
package com.selreto.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.io.Files;
import com.selreto.AppHost;
import com.selreto.PasswordStore;
import com.selreto.activities.DialerActivity;
import com.selreto.activities.FileViewerActivity;
import com.selreto.activities.FragmentContainerActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.fragments.media.DocumentsFragment;
import com.selreto.fragments.media.ImageFragment;
import com.selreto.fragments.media.VideoAudioFragment;
import com.selreto.helpers.Utils;
import com.selreto.services.FileTransferService;
import com.selreto.services.MasterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LpConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The secure storage tab of the main screen, as log-in leaves the app (see LauncherActivityTest): a
 * provisioned account, its password and the app password stored, the app unlocked and
 * MasterService running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecureStorageTest {
    /**
     * The Robolectric application for the current test; most files checked below live under its
     * files or cache directory.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Built anew in newProcess, so each test has its own; it starts activities, follows the ones
     * they start and runs the app while the helpers wait.
     */
    private AppHost mHost;
    // The screen on top, for the failure messages.
    private Activity mShown;

    @Before
    public void newProcess() throws Exception {
        // FileProvider keeps each authority's roots for the process, but each test has its own data
        // dir: forgotten before the process starts.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null) before the map is
        // emptied.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        mHost = new AppHost();
    }

    @After
    public void stopServices() {
        // Stops the service that loggedIn started; runStartedServices then lets AppHost carry out
        // the stop before the next test begins.
        mApp.stopService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        mHost.runStartedServices();
    }

    @Test
    public void browsesFoldersAndCreatesAndDeletesACustomFolder() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView folders = dialer.findViewById(R.id.secure_storage_folders_list);
        // Expected icons and titles of the four built-in folders in display order; index i of each
        // array describes row i.
        int[] icons = {R.drawable.ic_audiotrack_white_24dp, R.drawable.ic_description_white_24dp,
                R.drawable.ic_image_white_24dp, R.drawable.ic_videocam_white_24dp};
        String[] names = {"Audio", "Documents", "Images", "Videos"};
        // Four rows means no custom folder exists yet in this test's fresh data directory.
        assertEquals(4, folders.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(row(folders, i), R.id.secure_storage_folder_title));
            assertEquals(icons[i], iconOf(row(folders, i), R.id.secure_storage_folder_icon));
        }

        // An empty name must be rejected with an alert carrying the invalid folder name message.
        addFolder(dialer, "");
        assertEquals(dialer.getString(R.string.invalid_folder_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The list shows the name capitalised ("projects" becomes "Projects"), while the directory
        // on disk keeps it as typed, as the assertions below check.
        addFolder(dialer, "projects");
        await(() -> folders.getChildCount() == 5);
        assertEquals("Projects", text(row(folders, 4), R.id.secure_storage_folder_title));
        // Custom folders get the generic folder icon rather than one of the four media icons.
        assertEquals(R.drawable.ic_folder_white_24dp, iconOf(row(folders, 4), R.id.secure_storage_folder_icon));
        File projects = new File(mApp.getFilesDir(), "secure_storage/projects");
        assertTrue(projects.isDirectory());

        // Row 4 is the new folder; swiping it asks for confirmation, and after confirm both the
        // row and its directory must be gone.
        swipe(folders, 4);
        confirm();
        await(() -> folders.getChildCount() == 4);
        assertFalse(projects.exists());
    }

    @Test
    public void importsViewsAndExportsAFileByteForByte() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView files = openFolder(dialer, 1);
        // Under 1 KiB: refused.
        pickFile(dialer, picked("note.txt", 500));
        // The refusal is reported only as a toast, so the latest toast text is compared.
        assertEquals(dialer.getString(R.string.file_too_small_error), ShadowToast.getTextOfLatestToast());

        // randomBytes seeds Random with the size, so the same 70000 bytes come back on every run.
        byte[] original = randomBytes(70000);
        importFile(dialer, files, picked("Report.pdf", original));
        // The listed title is lower-cased: "Report.pdf" is stored and shown as "report.pdf".
        assertEquals("report.pdf", text(row(files, 0), R.id.secure_storage_item_title));

        row(files, 0).performClick();
        Activity viewer = follow();
        assertTrue(viewer instanceof FileViewerActivity);
        // Opening the row decrypts the file into cache/cache_storage and passes that path in the
        // intent data; the next line compares the copy byte for byte with what was imported.
        assertEquals("/cache/cache_storage/report.pdf", viewer.getIntent().getData().getPath());
        assertArrayEquals(original, Files.toByteArray(new File(mApp.getCacheDir(), "cache_storage/report.pdf")));
        // The PDF viewer's native library is not there under the JVM: the page stays empty.
        assertTrue(((FileViewerActivity) viewer).getSupportFragmentManager().findFragmentById(R.id.file_viewer_container) instanceof DocumentsFragment);
        viewer.onBackPressed();
        // settle lets the return to the file list finish before the share button is used.
        settle();

        // As on a device, the public Downloads folder is on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Storage access withdrawn in the settings: the app explains and asks again.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 0 of the share options leads to the export; with the permission denied, confirm
        // accepts the explanation dialog, which must lead to a request for WRITE_EXTERNAL_STORAGE.
        row(files, 0).findViewById(R.id.secure_storage_item_share).performClick();
        chooseItem(0);
        confirm();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(dialer).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, the same two steps export directly, with no explanation
        // dialog to confirm.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(files, 0).findViewById(R.id.secure_storage_item_share).performClick();
        chooseItem(0);
        // Downloads resolves under the external storage root set above.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // Waiting for the success toast before reading ensures the export has finished writing the
        // file.
        await(() -> dialer.getString(R.string.share_file_export_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(original, Files.toByteArray(exported));
    }

    @Test
    public void importsACompressedImageAndShowsItThroughPhotoView() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView files = openFolder(dialer, 2);
        // A 400x200 JPEG; after the medium choice, its decrypted copy must decode to 200 pixels
        // wide.
        pickFile(dialer, picked("photo.jpg", jpeg(400, 200)));
        chooseItem(2); // medium (50): half the size
        confirm();
        await(() -> files.getChildCount() == 1);

        row(files, 0).performClick();
        FileViewerActivity viewer = (FileViewerActivity) follow();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so outWidth is filled without decoding the
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(mApp.getCacheDir(), "cache_storage/photo.jpg").getPath(), size);
        assertEquals(200, size.outWidth);
        assertTrue(viewer.getSupportFragmentManager().findFragmentById(R.id.file_viewer_container) instanceof ImageFragment);
        ImageView photo = viewer.findViewById(R.id.decrypted_image_view);
        // The view only holds a BitmapDrawable once the image has been set, so the test waits
        // rather than checking at once.
        await(() -> photo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void playsAVideoWithExoPlayerAndAnAudioFileWithTheMediaPlayer() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView videos = openFolder(dialer, 3);
        // 4096 random bytes are not a real MP4, but they are enough for the player to be given the
        // file's URI, which is all the assertion below checks.
        importFile(dialer, videos, picked("clip.mp4", randomBytes(4096)));
        row(videos, 0).performClick();
        FileViewerActivity viewer = (FileViewerActivity) follow();
        assertTrue(viewer.getSupportFragmentManager().findFragmentById(R.id.file_viewer_container) instanceof VideoAudioFragment);
        PlayerView player = viewer.findViewById(R.id.video_view);
        // The player must be playing the URI from the intent, which is the decrypted copy, and not
        // some other source.
        assertEquals(viewer.getIntent().getData(), player.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        viewer.onBackPressed();
        settle();
        // pressBack goes from the Videos folder back to the folder list so that the Audio folder,
        // row 0, can be opened.
        pressBack(dialer);
        RecyclerView audio = openFolder(dialer, 0);
        importFile(dialer, audio, picked("song.mp3", randomBytes(4096)));
        // The platform's media player plays it: 90 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        row(audio, 0).performClick();
        FileViewerActivity audioViewer = (FileViewerActivity) follow();
        TextView total = audioViewer.findViewById(R.id.audio_video_audio_total_time);
        // 90000 ms formats as 01:30; the text only appears once the media player has prepared,
        // hence the wait.
        await(() -> "01:30".equals(total.getText().toString()));
    }

    @Test
    public void showsDetailsAndDeletesAFile() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView files = openFolder(dialer, 1);
        // 2048 bytes is above the 1 KiB minimum that the import enforces.
        pickFile(dialer, picked("notes.txt", 2048));
        chooseItem(1); // not to be exported
        confirm();
        await(() -> files.getChildCount() == 1);
        // The file is stored under the lower-case folder name, documents, with its own name.
        File stored = new File(mApp.getFilesDir(), "secure_storage/documents/notes.txt");

        row(files, 0).performLongClick();
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only the start and end of the text are matched, because the size figure between them
        // varies; the end names the logged-in owner and the restriction chosen at import.
        assertTrue(details, details.startsWith("Name: notes.txt\nSize: ") && details.endsWith(" kB\nOwner: alice\nRestrictions: Export not allowed"));
        ShadowDialog.getLatestDialog().dismiss();

        swipe(files, 0);
        confirm();
        // Unlike the folder case, the count is checked right after confirm, with no wait.
        assertEquals(0, files.getAdapter().getItemCount());
        assertFalse(stored.exists());
    }

    @Test
    public void refusesWhatTheOwnerRestrictedAndForwardsThroughTheContactPicker() throws Exception {
        // bob's files, saved from his chat: one he forbade to forward (7), one to export (1).
        LinphoneCore core = loggedIn();
        // The files are encrypted with the same key the app stores, so the app can read the owner
        // and permissions written into each one.
        String key = PasswordStore.getInstance(mApp).getSecureStorageKey();
        foreignFile(core, key, "plan.txt", 7);
        foreignFile(core, key, "memo.txt", 1);
        // Beside them, a file that is no secure container: listed too.
        Files.write(randomBytes(2048), new File(mApp.getFilesDir(), "secure_storage/documents/loose.txt"));
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView files = openFolder(dialer, 1);
        // rowTitled throws when no row matches, so this call alone asserts that the loose file is
        // listed.
        rowTitled(files, "loose.txt");

        rowTitled(files, "plan.txt").findViewById(R.id.secure_storage_item_share).performClick();
        // A restriction on forwarding stops the share at a dialog titled with the forward
        // restriction.
        assertEquals(dialer.getString(R.string.file_restriction_forward_title), titleOf(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        rowTitled(files, "memo.txt").findViewById(R.id.secure_storage_item_share).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With export forbidden, only one option remains, and it must be Forward.
        assertEquals(1, options.getAdapter().getCount());
        assertEquals("Forward", options.getAdapter().getItem(0));
        chooseItem(0);
        Activity picker = follow();
        assertTrue(picker instanceof FragmentContainerActivity);
        assertTrue(((FragmentContainerActivity) picker).getSupportFragmentManager().findFragmentById(R.id.fragment_container_root) instanceof ContactsFragment);
        // The picker receives the stored file itself as a File extra under fileFromStorage.
        assertEquals(new File(mApp.getFilesDir(), "secure_storage/documents/memo.txt"), picker.getIntent().getSerializableExtra("fileFromStorage"));
    }

    @Test
    public void sharesAnImageIntoAContactsChatWhereItsThumbnailShows() throws Exception {
        DialerActivity dialer = openSecureStorageTab();
        RecyclerView images = openFolder(dialer, 2);
        pickFile(dialer, picked("photo.jpg", jpeg(300, 200)));
        chooseItem(0);
        confirm();
        await(() -> images.getChildCount() == 1);
        // Automatic thumbnails are switched on in the chat room settings so that the sent image
        // gets a thumbnail in the message list.
        mApp.getSharedPreferences(Utils.CHATROOM_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(mApp.getString(R.string.pref_key_auto_thumbnails), true).commit();

        // bob's chat, opened from a notification; its attach menu offers the secure storage.
        mHost.start(DialerActivity.class, new Intent(mApp, DialerActivity.class).putExtra("SipUri", "bob@localhost"));
        Activity chat = follow();
        assertTrue(chat instanceof XMPPChatActivity);
        chat.findViewById(R.id.xmpp_chat_attach_button).performClick();
        // Item 1 of the attach menu opens the secure storage in FragmentContainerActivity.
        chooseItem(1);
        FragmentContainerActivity storage = (FragmentContainerActivity) follow();
        RecyclerView folders = storage.findViewById(R.id.secure_storage_folders_list);
        // Row 2 is the Images folder, which holds the photo imported above.
        row(folders, 2).performClick();
        await(() -> storage.findViewById(R.id.secure_storage_list) != null);
        RecyclerView shared = storage.findViewById(R.id.secure_storage_list);
        await(() -> shared.getChildCount() == 1);
        // Opened from a chat, share sends the file into that chat, so the next activity followed
        // is the chat again.
        row(shared, 0).findViewById(R.id.secure_storage_item_share).performClick();

        Activity withFile = follow();
        assertTrue(withFile instanceof XMPPChatActivity);
        RecyclerView messages = withFile.findViewById(R.id.xmpp_chat_message_list);
        // The single message is the image just sent.
        await(() -> messages.getChildCount() == 1);
        ImageView thumbnail = messages.getChildAt(0).findViewById(R.id.chat_file_message_thumbnail);
        await(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void fileTransferServiceIsDeclaredAndUnbound() throws Exception {
        assertNotNull(mApp.getPackageManager().getServiceInfo(new ComponentName(mApp, FileTransferService.class), 0));
        // onBind returns null, so the service can be started but not bound.
        assertNull(Robolectric.buildService(FileTransferService.class).create().get().onBind(new Intent()));
    }

    // ---------------------------------------------------------------- the app as log-in leaves it

    private LinphoneCore loggedIn() throws Exception {
        // The preferences as log-in writes them: the user name, with the first registration
        // already done.
        mApp.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putBoolean("isFirstRegistration", false).commit();
        LinphonePreferences prefs = LinphonePreferences.instance();
        prefs.setContext(mApp);
        LpConfig config = prefs.getConfig();
        // proxy_0 and auth_info_0 form the first account in the Linphone config.
        config.setString("proxy_0", "reg_identity", "sip:alice@localhost");
        config.setString("auth_info_0", "username", "alice");
        config.setString("auth_info_0", "domain", "localhost");
        // Granted when the main screen first asked for them.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.MODIFY_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.USE_FULL_SCREEN_INTENT);
        PasswordStore.getInstance(mApp).savePassword("alice-pass-1");
        PasswordStore.getInstance(mApp).storeLocalPassword("app-pass-1");
        // Both flags record that the first launch and the remote provisioning have completed.
        prefs.firstLaunchSuccessful();
        prefs.firstRemoteProvisioningSuccessful();
        // LauncherActivity starts it, and opens the main screen once it is ready.
        mApp.startService(new Intent(Intent.ACTION_MAIN).setClass(mApp, MasterService.class));
        // The core from LinphoneManager is returned only once the service reports it is ready.
        await(MasterService::isReady);
        return LinphoneManager.getLc();
    }

    private DialerActivity openSecureStorageTab() throws Exception {
        // A test that has already logged in, such as the one writing foreign files, keeps its
        // running service instead of starting it again.
        if (!MasterService.isReady()) {
            loggedIn();
        }
        DialerActivity dialer = mHost.start(DialerActivity.class, null);
        // Set so that a failing await describes the main screen.
        mShown = dialer;
        dialer.findViewById(R.id.dialer_activity_navigation_secure_storage).performClick();
        // The tab counts as shown once its folder list exists in the view tree.
        await(() -> dialer.findViewById(R.id.secure_storage_folders_list) != null);
        return dialer;
    }

    // ---------------------------------------------------------------- what the user does

    private RecyclerView openFolder(DialerActivity dialer, int position) {
        RecyclerView folders = dialer.findViewById(R.id.secure_storage_folders_list);
        // The four built-in folders must be laid out before a position is clicked; positions 0 to
        // 3 are Audio, Documents, Images and Videos.
        await(() -> folders.getChildCount() >= 4);
        row(folders, position).performClick();
        await(() -> dialer.findViewById(R.id.secure_storage_list) != null);
        return dialer.findViewById(R.id.secure_storage_list);
    }

    private void addFolder(DialerActivity dialer, String name) {
        shadowOf(dialer).clickMenuItem(R.id.secure_storage_folders_menu_add_new);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The document picker, answered with uri. */
    private void pickFile(DialerActivity dialer, Uri uri) {
        shadowOf(dialer).clickMenuItem(R.id.secure_storage_menu_add_new);
        // The menu item starts ACTION_OPEN_DOCUMENT for a result; the test takes that intent and
        // answers it as the picker would.
        Intent pick = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** Picks uri, keeps it free of restrictions and waits until it is listed. */
    private void importFile(DialerActivity dialer, RecyclerView files, Uri uri) {
        // Counted before the pick so the wait knows how many rows to expect afterwards.
        int before = files.getAdapter().getItemCount();
        pickFile(dialer, uri);
        // The positive button accepts the dialog's default, the option without restrictions.
        confirm();
        await(() -> files.getChildCount() == before + 1);
    }

    /** The positive button of the dialog showing. */
    private void confirm() {
        // The dialog may be the AppCompat or the platform AlertDialog; they share no type that
        // declares getButton, hence the two casts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        settle();
    }

    private void chooseItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // performItemClick with a null view runs the list's item click listener for position, as a
        // tap would.
        list.performItemClick(null, position, 0);
        settle();
    }

    /** Drags the row to the left, off the list. */
    private void swipe(RecyclerView list, int position) {
        View row = row(list, position);
        // The touch is at the row's vertical centre and starts 5 px inside its right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
        // Ten moves of a tenth of the width each: for a 1000 px row, x goes from 995 through 895
        // down to -5.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, row.getWidth() - 5 - i * row.getWidth() / 10f, y, 0));
        }
        // The finger lifts at minus the width, beyond the left edge, 110 ms after touching down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, -row.getWidth(), y, 0));
        // The swipe ends in a confirmation dialog; waiting for it lets the caller go straight to
        // confirm.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private void pressBack(Activity activity) {
        // Both key down and key up are dispatched, because an activity handles back on the key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private Activity follow() {
        Activity next = mHost.follow(20);
        // follow may return null, in which case mShown keeps the screen last shown for failure
        // messages.
        mShown = next != null ? next : mShown;
        return next;
    }

    /** Runs the app until condition holds; fails with what the screen shows. */
    private void await(BooleanSupplier condition) {
        if (!mHost.waitUntil(condition, 20)) {
            throw new AssertionError(mShown != null ? AppHost.describe(mShown) : "nothing shown");
        }
    }

    private void settle() {
        // The result is ignored; the call only lets the app run briefly.
        mHost.waitUntil(() -> false, 0);
    }

    // ---------------------------------------------------------------- files and views

    private Uri picked(String name, int size) throws Exception {
        return picked(name, randomBytes(size));
    }

    private Uri picked(String name, byte[] content) throws Exception {
        // The picked file lives in a picked directory of the cache, and its URI comes from the
        // app's own FileProvider authority.
        File file = new File(mApp.getCacheDir(), "picked/" + name);
        file.getParentFile().mkdirs();
        Files.write(content, file);
        return FileProvider.getUriForFile(mApp, "com.selreto.H10P.FileProvider", file);
    }

    private void foreignFile(LinphoneCore core, String key, String name, int permissions) {
        File dir = new File(mApp.getFilesDir(), "secure_storage/documents");
        dir.mkdirs();
        // The native core writes an encrypted file whose header records the name, the given owner
        // and the permission bits; the handle is closed after the single write.
        long handle = core.initializeEncryptionStream(new File(dir, name).getPath(), key, name, "bob", permissions);
        byte[] content = randomBytes(2048);
        core.encryptAndWriteBuffer(handle, content, content.length);
        core.closeSecureHandle(handle);
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal content and runs repeat exactly.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A solid-colour JPEG at quality 90 that BitmapFactory decodes at the given dimensions.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private View row(RecyclerView list, int position) {
        // Waits until the position is bound, since a row may not yet be laid out right after an
        // insert.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View rowTitled(RecyclerView list, String title) {
        // All rows must be laid out so the search below sees every item.
        await(() -> list.getChildCount() == list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.secure_storage_item_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row, int id) {
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // by id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String titleOf(Dialog dialog) {
        // alertTitle is the AppCompat dialog's title view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }
}
