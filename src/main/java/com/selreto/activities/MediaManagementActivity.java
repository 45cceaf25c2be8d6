/*
 * Shows a contact's chat files in two tabs, media and documents, and lets the user act on a
 * multi-file selection. onCreate reads the recipient address and display name from the intent,
 * titles the action bar, then builds one ChatFilesFragment per file group, each pointed at the
 * same per-recipient directory. The activity is also the ActionMode callback for the selection,
 * which lives in static state on ChatFilesAdapter (mCheckedItems, isInActionMode, mActionMode).
 * Menu actions copy the selected files to a secure storage folder, show one file's details, or
 * delete files and tell the fragments.
 */
package com.selreto.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.adapters.ChatFilesAdapter;
import com.selreto.adapters.ChatFilesTabsPagerAdapter;
import com.selreto.fragments.ChatFilesFragment;
import com.selreto.helpers.Utils;
import com.selreto.models.FileWrapper;

import java.io.File;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;

public class MediaManagementActivity extends AppCompatActivity implements ActionMode.Callback {
    /**
     * Intent extra keys the caller must set: the address string is parsed by the Linphone core,
     * while the display name is optional and the manage_files string becomes the title when it is
     * missing.
     */
    public static final String INTENT_EXTRA_RECIPIENT_ADDRESS = "recipient_address";
    public static final String INTENT_EXTRA_DISPLAY_NAME = "recipient_display_name";
    /**
     * Stays null when parsing fails; setupFragments then builds no tabs.
     */
    private LinphoneAddress mRecipientAddress;
    TabLayout mTabLayout;
    ViewPager mTabsViewPager;
    ChatFilesTabsPagerAdapter chatFilesTabsPagerAdapter;
    private String mDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_management);

        final ActionBar actionBar = this.getSupportActionBar();
        Bundle extras = getIntent().getExtras();

        // Any exception while reading the extras or parsing the address, for example getExtras()
        // returning null, is recorded. finish() does not return early, so the rest of onCreate
        // still runs.
        try {
            String recipientAddressStr = extras.getString(INTENT_EXTRA_RECIPIENT_ADDRESS, null);
            mRecipientAddress = LinphoneManager.getLc().interpretUrl(recipientAddressStr);
            mDisplayName = extras.getString(INTENT_EXTRA_DISPLAY_NAME, null);
            if (mRecipientAddress == null) {
                FirebaseCrashlytics.getInstance().log("Unable to interpretUrl from recipient address extra. Possibly incorrect argument set as intent extra.");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // The activity cannot work without valid extras, so close it
            finish();
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (mDisplayName != null) {
                actionBar.setTitle(mDisplayName);
            } else {
                actionBar.setTitle(getString(R.string.manage_files));
            }
            actionBar.setSubtitle(getString(R.string.chat_files));
        }


        mTabsViewPager = findViewById(R.id.chat_files_viewpager);
        mTabLayout = findViewById(R.id.file_group_tabs);

        // Fill gravity makes the tabs share the bar width equally.
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupFragments();

    }

    private void setupFragments() {
        // Also covers the case where finish() was called above, since onCreate continues into this
        // method.
        if (mRecipientAddress == null) {
            // Since something has gone wrong, don't do anything else as all fragments will reference a invalid object
            return;
        }
        chatFilesTabsPagerAdapter = new ChatFilesTabsPagerAdapter(getSupportFragmentManager());
        // 100: media file group, 101: documents file group
        addFragmentToView(chatFilesTabsPagerAdapter, 100);
        addFragmentToView(chatFilesTabsPagerAdapter, 101);
        if (mTabsViewPager != null) {
            mTabsViewPager.setAdapter(chatFilesTabsPagerAdapter);
            mTabLayout.setupWithViewPager(mTabsViewPager);
        }
    }


    // Creates and adds a tab & fragment to the provided adapter.
    private void addFragmentToView(ChatFilesTabsPagerAdapter adapter, int fileGroup) {
        // The directory is the recipient's user name under chatrooms, e.g. user name user123 gives
        // <filesDir>/chatrooms/user123. Both tabs receive the same directory and differ only by
        // file_group.
        String internalFilesPath = getFilesDir() + "/chatrooms/";

        String chatFilesDirectory = internalFilesPath + mRecipientAddress.getUserName();

        ChatFilesFragment fragment = new ChatFilesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("file_group", fileGroup);
        bundle.putString("chat_files_directory", chatFilesDirectory);
        fragment.setArguments(bundle);

        String title;
        if (fileGroup == 100) {
            title = getString(R.string.media);
        } else {
            title = getString(R.string.documents);
        }

        adapter.addFragment(fragment, title);
        mTabLayout.addTab(mTabLayout.newTab().setText(title));
    }



    /**
     * Notifies all fragments that the given file was deleted agnostic to the specific file group
     * @param fw file wrapper describing the file deleted
     */
    private void notifyFragmentsFileDeleted(FileWrapper fw) {
        // Stops at the first fragment whose onFileDeleted returns true, so at most one fragment
        // handles the file.
        for (int i = 0; i < chatFilesTabsPagerAdapter.getCount(); i++) {
            ChatFilesFragment fragment = ((ChatFilesFragment) chatFilesTabsPagerAdapter.getItem(i));
            if (fragment.onFileDeleted(fw)) {
                // Was deleted successfully. This will no longer be the case for the other fragments for the same file so return.
                break;
            }
        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.chatfiles_action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed on this pass.
        return false;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chatfiles_menu_storage:
                int noCopies = 0;
                // Runs once per selected file. The secure storage folder is checked and created
                // inside the loop, so it is only created when at least one file is selected.
                for (FileWrapper fw : ChatFilesAdapter.mCheckedItems.values()) {
                    File file = new File(fw.fileUri.getPath());
                    // Copy the files to the secure storage folder
                    File secureStorageDirectory = new File(getFilesDir() + "/secure_storage/");
                    if (!secureStorageDirectory.exists()) {
                        // attempt to create it
                        secureStorageDirectory.mkdirs();
                    }

                    // Utils.getUniqueFilename picks the destination name inside the secure folder
                    // from the file's original name.
                    File destinationFile = Utils.getUniqueFilename(fw.filename, secureStorageDirectory);
                    try {
                        // Guava's Files.copy writes every byte of the source into the destination.
                        // A failed copy is recorded and the loop moves on, so noCopies counts only
                        // successes: with three files selected and one failing, the message
                        // reports 2.
                        Files.copy(file, destinationFile);
                        noCopies += 1;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

                String successMessage = String.format(Locale.getDefault(), getString(R.string.secure_copy_success_message), noCopies);
                Snackbar successSnackbar = Snackbar.make(findViewById(R.id.media_management_activity_root_view), successMessage, Snackbar.LENGTH_LONG);
                successSnackbar.show();
                mode.finish();

                return true;
            case R.id.chatfiles_menu_file_info:
                // Details are shown for the first value in the selection map's iteration order
                // only.
                FileWrapper fw = (FileWrapper) ChatFilesAdapter.mCheckedItems.values().toArray()[0];
                if(fw != null)  {
                    String formattedFileSize = Formatter.formatFileSize(this, fw.fileSize);
                    // The file's last-modified time is what the dialog shows as its date.
                    String dateCreated = Utils.getDateTimeString(new File(fw.fileUri.getPath()).lastModified());
                    String fileDetailsMessage = String.format(Locale.getDefault(), getString(R.string.chatfile_information_message), fw.filename, formattedFileSize, dateCreated);
                    new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.chatfile_information_title)
                            .setMessage(fileDetailsMessage)
                            .setPositiveButton(R.string.button_ok, null)
                            .show();

                }
                mode.finish();
                return true;
            case R.id.chatfiles_menu_delete:
                // The file is removed from disk first, then the fragments are notified for that
                // wrapper, even if it was already missing.
                for (FileWrapper wrapper : ChatFilesAdapter.mCheckedItems.values()) {
                    File file = new File(wrapper.fileUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    notifyFragmentsFileDeleted(wrapper);
                }

                // The count is the size of the selection, not the number of delete() calls that
                // returned true.
                String deletionSuccessMessage = String.format(Locale.getDefault(), getString(R.string.file_deletion_success_message), ChatFilesAdapter.mCheckedItems.size());
                Snackbar snackbar = Snackbar.make(findViewById(R.id.media_management_activity_root_view), deletionSuccessMessage, Snackbar.LENGTH_LONG);
                snackbar.show();

                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The shared selection state is reset before the fragments are told, so any fragment
        // reading the static map during selectionCleared finds it empty.
        ChatFilesAdapter.isInActionMode = false;
        ChatFilesAdapter.mActionMode = null;
        ChatFilesAdapter.mCheckedItems.clear();
        // Notify each fragment that the selection has cleared
        for (int i = 0; i < chatFilesTabsPagerAdapter.getCount(); i++) {
            ChatFilesFragment fragment = ((ChatFilesFragment) chatFilesTabsPagerAdapter.getItem(i));
            fragment.selectionCleared();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, simply closes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
