/*
 * Shows the encrypted files of one secure-storage category folder as a list and lets the user
 * import, view, share, export and delete them. The folder comes from the static
 * SecureStorageFoldersFragment.folderPath, which must be set before the fragment attaches.
 * onCreateView loads the storage key and username, creates the storage and cache folders and fills
 * the adapter from fetchFiles. An import goes from a document picker through onActivityResult, an
 * optional image compression choice and a restriction dialog into an EncryptTask, while viewing
 * and exporting run a DecryptTask into the cache or the Downloads folder. Every task reports back
 * through the single mEncryptDecryptListener, which toggles the busy overlay and then updates the
 * list, opens the viewer or shows a toast.
 */
package com.selreto.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.SecureFileInfo;
import com.selreto.activities.FileViewerActivity;
import com.selreto.activities.FragmentContainerActivity;
import com.selreto.activities.GroupChatActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.adapters.SecureStorageAdapter;
import com.selreto.helpers.DeleteItemTouchHelper;
import com.selreto.helpers.FileEncryptDecryptListener;
import com.selreto.helpers.Utils;
import com.selreto.models.SecureFileWrapper;
import com.selreto.network.DecryptTask;
import com.selreto.network.EncryptTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.linphone.LinphonePreferences;
import org.linphone.R;

/**
 * mItems is the list handed to the adapter, and positions given to notifyItemRemoved,
 * notifyItemChanged and notifyItemInserted are indexes into it. A change to mItems and the
 * matching notify call therefore belong together.
 */
public class SecureStorageFragment extends Fragment {

    private SecureStorageAdapter mSecureStorageAdapter;
    private SecureStorageFoldersFragment mSecureStorageFolders;
    private RecyclerView mFileListView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static, so this value is shared by every instance and outlives one fragment. fetchFiles
     * overwrites it from the current folderPath each time it runs.
     */
    private static File mSubFolder;
    /**
     * Also static, and reassigned in every onCreateView. All stored-file paths are built as this
     * folder plus "/" plus the file name.
     */
    private static File mSecureStorageFolder;
    /**
     * Holds decrypted copies made for viewing. onDestroy wipes everything in it.
     */
    private static File mSecureCacheFolder;
    private ContentResolver mContentResolver;
    /**
     * Starts in newest-first order from fetchFiles. Files that finish importing are appended at
     * the end by the listener.
     */
    private List<SecureFileWrapper> mItems;
    /**
     * Set in onActivityCreated from the "shareWith" argument. In this mode, sharing skips the
     * options dialog and goes straight to the chat.
     */
    private boolean mShareDirectToChat;
    private boolean mShareDirectToGroup = false;
    private Context mActivityContext;
    private String mUsername;
    /**
     * Loaded in onCreateView and passed to every EncryptTask, every DecryptTask and
     * Utils.getFileInfo. It stays null if loading it throws.
     */
    private String mStorageKey;
    private String mShareDirectAddress;
    private String mShareDirectGroupAddress;
    /**
     * Busy overlay and its heading. The listener shows it while a task runs and hides it on finish
     * or error.
     */
    private RelativeLayout importExportRoot;
    private TextView importExportTitle;

    /**
     * Request code that ties the document picker's result back to onActivityResult.
     */
    private static final int FILE_IMPORT_REQUEST = 300;
    /**
     * Request code passed to requestPermissions when asking for external storage write access.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 400;

    /**
     * Runs before onCreateView. That order is why the context is captured here: nearly every other
     * method reads mActivityContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        /* Required for imports, exports, decryption and encryption. */
        mActivityContext = context;

        // requireNonNull throws if the fragment has no activity. The cast assumes an
        // AppCompatActivity host, and any other host throws ClassCastException.
        final ActionBar actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();

        if(actionBar != null) {
            // All slashes are stripped before the name is shown, so a path such as "/images/"
            // becomes "images". That result is then passed to Utils.transformFirstCharToUpperCase
            // and appended to the store title after a "/".
            String folderName = SecureStorageFoldersFragment.folderPath.replaceAll("/", "");
            actionBar.setTitle(getString(R.string.dialer_menu_secure_store_title) + "/" +
                    Utils.transformFirstCharToUpperCase(folderName));
        }
    }

    /**
     * Runs after onCreateView, so getView() below already returns the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Parse arguments. */
        final Bundle arguments = getArguments();
        // The menu is enabled by default. Only a share argument turns it off again below.
        setHasOptionsMenu(true);

        if (arguments != null) {
            // A null or empty value leaves chat-share mode off.
            mShareDirectAddress = arguments.getString("shareWith");

            if (mShareDirectAddress != null && !mShareDirectAddress.isEmpty()) {
                mShareDirectToChat = true;
                setHasOptionsMenu(false); //  <- Hides the option menu.
            }

            // Both share addresses may be present. In that case shareFileWithContact takes the
            // one-to-one chat branch first.
            mShareDirectGroupAddress = arguments.getString("shareWithGroup");

            if (mShareDirectGroupAddress != null && !mShareDirectGroupAddress.isEmpty()) {
                mShareDirectToGroup = true;
                setHasOptionsMenu(false); //  <- Hides the option menu.
            }
        }

        /* Set the focus of the view, otherwise the onKeyListener will not be triggered. */
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        // The listener only receives keys while this view holds focus, which the two calls above
        // arrange.
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View keyView, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so a single press does not replace the fragment twice
                // on both its down and up events.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    /* Replace the current fragment with a SecureStorageFoldersFragment when the back
                     * button is pressed. */
                    mSecureStorageFolders = new SecureStorageFoldersFragment();

                    // When arguments exist, they are passed on and the fragment is swapped into
                    // fragment_container_root. Without arguments it goes into the dialer
                    // activity's container.
                    if (arguments != null) {
                        mSecureStorageFolders.setArguments(arguments);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container_root, mSecureStorageFolders)
                                .commit();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.dialer_activity_fragment_container, mSecureStorageFolders)
                                .commit();
                    }

                    // Returning true consumes the back event, so the activity does not also act on
                    // it.
                    return true;
                }

                return false;
            }
        });
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_secure_storage, container, false);

        // Any failure is recorded and swallowed, and the view is still built. mStorageKey and
        // mUsername then keep their earlier values, which are null on first creation.
        try {
            final String password = PasswordStore.getInstance(mActivityContext).getPassword();

            /* Keep the account password in the Linphone config. */
            LinphonePreferences.instance().getConfig().setString("auth_info_0", "passwd", password);

            /* Load the key used for storage encryption. */
            mStorageKey = PasswordStore.getInstance(mActivityContext).getSecureStorageKey();

            /* Set the username for decryption and encryption. */
            mUsername = LinphonePreferences.instance().getAccountUsername(0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        importExportRoot = view.findViewById(R.id.secure_storage_busy_root);
        importExportTitle = view.findViewById(R.id.secure_storage_busy_heading);

        mFileListView = view.findViewById(R.id.secure_storage_list);

        /* Create and store files in the selected folder below files/secure_storage/. */
        mSecureStorageFolder = new File(mActivityContext.getFilesDir() + "/secure_storage/" + SecureStorageFoldersFragment.folderPath);

        /* Store and create temporary cache files below cache/cache_storage/. */
        mSecureCacheFolder = new File(mActivityContext.getCacheDir() + "/cache_storage/");

        mContentResolver = mActivityContext.getContentResolver();

        // mkdirs also creates missing parent folders. Its boolean result is not checked.
        if (!mSecureStorageFolder.exists()) {
            mSecureStorageFolder.mkdirs();
        }

        if (!mSecureCacheFolder.exists()) {
            mSecureCacheFolder.mkdirs();
        }

        // Must run after mStorageKey is loaded, because fetchFiles reads each container's info
        // with that key.
        mItems = fetchFiles();

        /* Configuring the layout manager. */
        mLayoutManager = new LinearLayoutManager(mActivityContext);

        /* Define the actions to take on click events in the created adapter. */
        mSecureStorageAdapter = new SecureStorageAdapter(mItems, mActivityContext) {
            @Override
            public void onItemView(String filename) {
                // Decrypts the file into the cache folder. Opening happens later, when the
                // listener receives the result.
                viewFile(filename);
            }

            @Override
            public void onItemShare(String filename, SecureFileInfo fileInfo) {
                /* Share file directly with the original contact via the file option buttons. */
                if (mShareDirectToChat || mShareDirectToGroup) {
                    // Restrictions apply only to files whose originator is not the current user.
                    // Bit 2 marks forwarding as blocked, so a foreign file with permissions 7
                    // gives 7 & 2 = 2 and shows the refusal dialog.
                    if (!mUsername.equals(fileInfo.mFileAttributes.mOriginator) &&
                            ((fileInfo.mFileAttributes.mPermissions & 2) == 2)) {
                        /* Forwarding is disallowed. */
                        final AlertDialog.Builder forwardingNotAllowed = new AlertDialog.Builder(mActivityContext,
                                R.style.H10Theme_AlertDialogue)
                                .setTitle(R.string.file_restriction_forward_title)
                                .setMessage(R.string.file_restriction_forward_message)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
                        forwardingNotAllowed.show();
                    } else {
                        /* Forwarding is allowed. */
                        shareFileWithContact(filename);
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext,
                            R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.share_file_title);

                    // Bit 1 marks export as blocked. For example, a foreign file with permissions
                    // 1 gives 1 & 1 = 1, and the dialog lists only the options after the first
                    // one.
                    if (!mUsername.equals(fileInfo.mFileAttributes.mOriginator) &&
                            ((fileInfo.mFileAttributes.mPermissions & 1) == 1)) {
                        /* Exporting is disallowed, so the export option is left out. */
                        final String[] forwardOptionsWithoutExport = Arrays
                                .copyOfRange(getResources()
                                        .getStringArray(R.array.share_file_options), 1, getResources()
                                        .getStringArray(R.array.share_file_options).length);

                        builder.setItems(forwardOptionsWithoutExport, (dialog, which) -> {
                            if (which == 0) {
                                shareFileWithContact(filename);
                            }
                        });
                    } else {
                        /* Exporting is allowed. */
                        builder.setItems(R.array.share_file_options, (dialog, which) -> {
                            // The indexes follow the order of the share_file_options resource
                            // array: 0 exports and 1 forwards.
                            switch (which) {
                                case 0:
                                    /* Export the file. */
                                    exportFile(filename);
                                    break;
                                case 1:
                                    /* Forward the file. */
                                    shareFileWithContact(filename);
                                    break;
                            }
                        });
                    }

                    builder.show();
                }
            }

            @Override
            public void onItemInfo(SecureFileInfo fileInfo) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext,
                        R.style.H10Theme_AlertDialogue);

                /* Explain the restriction set on the file. */
                if ((fileInfo.mFileAttributes.mPermissions & 2) == 2) {
                    builder.setTitle(R.string.file_restriction_forward_title);
                    builder.setMessage(R.string.file_restriction_forward_message);
                } else if ((fileInfo.mFileAttributes.mPermissions & 1) == 1) {
                    builder.setTitle(R.string.file_restriction_export_title);
                    builder.setMessage(R.string.file_restriction_export_message);
                } else {
                    builder.setTitle(R.string.file_restriction_unknown_title);
                    builder.setMessage(R.string.file_restriction_unknown_message);
                }

                builder.setPositiveButton(R.string.button_ok, ((dialogInterface, i)
                        -> dialogInterface.dismiss()));
                builder.show();
            }

            @Override
            public void onShowItemDetails(SecureFileWrapper fileWrapper) {
                final SecureFileInfo fileInfo = fileWrapper.fileInfo;

                // Nothing is shown when the container info is null or not a valid container.
                if (fileInfo != null && fileInfo.isValidContainer()) {
                    // Turns the raw byte length into a readable size string for the current
                    // locale.
                    final String fileSize = Formatter
                            .formatFileSize(mActivityContext, fileWrapper.fileSize);
                    final String fileRestrictions =
                            getRestrictions(fileInfo.mFileAttributes.mPermissions);
                    // The format resource must expect four arguments in this order: file name,
                    // size, originator and restriction label.
                    final String message =
                            String.format(Locale.getDefault(), getString(R.string.secure_file_information_message),
                                    fileInfo.mFileAttributes.mFilename, fileSize,
                                    fileInfo.mFileAttributes.mOriginator, fileRestrictions);
                    final AlertDialog.Builder fileInfoDialog =
                            new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                                    .setTitle(R.string.secure_file_information_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.button_ok, null);
                    fileInfoDialog.show();
                }
            }
        };

        mFileListView.setLayoutManager(mLayoutManager);

        final DividerItemDecoration decoration = new DividerItemDecoration(mActivityContext,
                LinearLayoutManager.VERTICAL);

        decoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mFileListView.addItemDecoration(decoration);
        mFileListView.setAdapter(mSecureStorageAdapter);

        // Drag directions are 0, so rows cannot be dragged. Only left and right swipes trigger
        // onSwiped.
        final DeleteItemTouchHelper deleteItemTouchHelper = new DeleteItemTouchHelper(mActivityContext,
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                /* Alert before deleting a file. */
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext,
                        R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.title_delete_alert)
                        .setMessage(R.string.title_delete_message)
                        .setPositiveButton(R.string.button_yes, ((dialog, which)
                                -> deleteFile(viewHolder.getAdapterPosition())))
                        .setNegativeButton(R.string.button_no, ((dialog, which)
                                -> dialog.dismiss()))
                        .setOnDismissListener(dialog -> mSecureStorageAdapter
                                .notifyItemChanged(viewHolder.getAdapterPosition()));
                builder.show();
            }
        };

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deleteItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(mFileListView);

        // Hides the RecyclerView if there are no items present
        if (mItems.isEmpty()) {
            mFileListView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result from the document picker is handled. A cancelled pick or any
        // other request code is ignored.
        if ((requestCode == FILE_IMPORT_REQUEST) && (resultCode == Activity.RESULT_OK)) {
            if (resultData != null) {
                final Uri importedUri = resultData.getData();

                if (importedUri != null) {
                    try {
                        /* Files must be in the range of 1 KiB -> 1 GiB. */
                        final long fileSize = Utils.getSizeFromUri(importedUri, mContentResolver);

                        // The bounds are 1024 bytes and 1024 * 1024 * 1024 = 1073741824 bytes,
                        // both inclusive. A 500-byte file or a 2 GiB file is rejected with the
                        // same toast.
                        if (fileSize < 1024 || fileSize > 1024 * 1024 * 1024) {
                            Toast.makeText(mActivityContext, R.string.file_too_small_error, Toast.LENGTH_LONG).show();
                        } else {
                            // A null type from the resolver falls through to the non-image branch.
                            final String mimeType = mContentResolver.getType(importedUri);

                            /* Compress and import the image with preferred compression size. */
                            if (mimeType != null && mimeType.contains("image")) {
                                compressAndStoreImage(importedUri);
                            } else {
                                /* Add file restrictions for audio, video and plain files. */
                                final EncryptTask encryptTask = new EncryptTask(mActivityContext,
                                        mUsername, mStorageKey, mEncryptDecryptListener,
                                        mSecureStorageFolder);

                                addFileRestrictions(encryptTask, importedUri);
                            }
                        }
                    } catch (Exception e) {
                        // A failure is recorded only. The user gets no message from this catch.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_secure_storage, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.secure_storage_menu_add_new:
                if(SecureStorageFoldersFragment.folderPath.contains("audio")) {
                    importFileFromDevice("audio");
                } else if(SecureStorageFoldersFragment.folderPath.contains("images")) {
                    importFileFromDevice("image");
                } else if(SecureStorageFoldersFragment.folderPath.contains("videos")) {
                    importFileFromDevice("video");
                } else {
                    /* Import any file type in other folders. */
                    importFileFromDevice("*");
                }

                /* Indicate that the menu item is selected. */
                return true;
            // The filter item is consumed and nothing else happens.
            case R.id.secure_storage_menu_filter_files:
                /* Indicate that the menu item is selected. */
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Properly wipe and delete decrypted files that might still be on the cache. */
        if (mSecureCacheFolder != null) {
            // Each file in the cache folder is passed to Utils.secureDeleteFile, clearing the
            // decrypted copies that viewFile left there.
            for (File file: mSecureCacheFolder.listFiles()) {
                Utils.secureDeleteFile(file, mSecureCacheFolder);
            }
        }
    }

    /**
     * The EncryptTask is created only after a compression option is chosen. Closing the dialog
     * without a choice imports nothing.
     */
    private void compressAndStoreImage(final Uri importedUri) {
            final AlertDialog.Builder imageSettings = new AlertDialog.Builder(mActivityContext,
                    R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.image_compression_title)
                    .setItems(R.array.image_compression_options, ((dialog, which) -> {
                        final EncryptTask encryptTask = new EncryptTask(mActivityContext,
                                mUsername, mStorageKey, mEncryptDecryptListener,
                                mSecureStorageFolder);

                        // Option indexes map to quality values: 0 to 100, 1 to 75, 2 to 50 and 3
                        // to 25. Any other index falls back to 100.
                        switch (which) {
                            case 0:
                                encryptTask.setImageCompressionSettings(100);
                                break;
                            case 1:
                                encryptTask.setImageCompressionSettings(75);
                                break;
                            case 2:
                                encryptTask.setImageCompressionSettings(50);
                                break;
                            case 3:
                                encryptTask.setImageCompressionSettings(25);
                                break;
                            default:
                                encryptTask.setImageCompressionSettings(100);
                                break;
                        }

                        addFileRestrictions(encryptTask, importedUri);
                    }));

        imageSettings.show();
    }

    private void addFileRestrictions(final EncryptTask encryptTask, final Uri importedUri) {
        // Index 0 is the "none" choice and starts checked. Indexes 1 to 3 are export, forward and
        // update. Both dialog listeners read and change this one captured array.
        final boolean[] itemsChecked = {true, false, false, false};
        final AlertDialog.Builder fileRestrictions = new AlertDialog.Builder(mActivityContext,
                R.style.H10Theme_AlertDialogue)
                .setTitle(R.string.file_permission_title)
                .setMultiChoiceItems(R.array.file_permission_restrictions, itemsChecked, (dialog, which, isChecked) -> {
                    /* Allow users to set several file restrictions at once. */
                    final AlertDialog alertDialog = (AlertDialog) dialog;

                    /* Selecting NONE clears all restrictions; selecting a restriction clears NONE. */
                    if (which == 0) {
                        // Clears every restriction in both the array and the visible list, so the
                        // checkboxes match what the OK handler will read.
                        for (int i = 1; i < itemsChecked.length; i++) {
                            itemsChecked[i] = false;
                            alertDialog.getListView().setItemChecked(i, false);
                        }
                    } else {
                        if (itemsChecked[0]) {
                            itemsChecked[0] = false;
                            alertDialog.getListView().setItemChecked(0, false);
                        }

                        // The array is set explicitly from isChecked, so it matches the checkbox
                        // the user just toggled.
                        itemsChecked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    // For example, export and update checked give 1 | 4 = 5. Forward alone gives
                    // 7, and forward with anything else also gives 7. With "none" checked the
                    // result is always 0.
                    int permissions = 0;

                    if (!itemsChecked[0]) {
                        /* Export restriction. */
                        permissions |= (itemsChecked[1] ? 1 : 0);
                        /* Forward restriction; also sets the export and update bits. */
                        permissions |= (itemsChecked[2] ? 7 : 0);
                        /* Update restriction. */
                        permissions |= (itemsChecked[3] ? 4 : 0);
                    }

                    // The encryption starts only from OK. Cancel leaves the task unexecuted and
                    // imports nothing.
                    encryptTask.setFileRestrictions(permissions);
                    encryptTask.execute(importedUri);
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());

        fileRestrictions.show();
    }

    @SuppressWarnings("ConstantConditions")
    private List<SecureFileWrapper> fetchFiles() {
        final List<SecureFileWrapper> fileList = new ArrayList<>();

        /* Folder of the currently selected category. */
        mSubFolder = new File(mActivityContext.getFilesDir() + "/secure_storage/" + SecureStorageFoldersFragment.folderPath);

        for (final File file : mSubFolder.listFiles()) {
            final SecureFileWrapper wrapper = new SecureFileWrapper();

            wrapper.filename = file.getName();
            // Stored files are addressed by name inside mSecureStorageFolder, so no Uri is kept.
            wrapper.fileUri = null;
            wrapper.fileSize = file.length();
            wrapper.mimeType = getFileType(file);

            /* May be null if the container is not a fully compatible secure file container. */
            wrapper.fileInfo = Utils.getFileInfo(file, mStorageKey);

            fileList.add(wrapper);
        }

        /* Newest files first. */
        Collections.sort(fileList, (file1, file2) -> {
            final long time1 = file1.fileInfo == null ? 0 : file1.fileInfo.mFileAttributes.mCreationTime;
            final long time2 = file2.fileInfo == null ? 0 : file2.fileInfo.mFileAttributes.mCreationTime;

            return Long.compare(time2, time1);
        });

        return fileList;
    }

    private void importFileFromDevice(final String extension) {
        /* Allow the user to pick a file from the device. */
        final Intent fileImportIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        fileImportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileImportIntent.setType(extension + "/*");

        startActivityForResult(fileImportIntent, FILE_IMPORT_REQUEST);
    }

    private void deleteFile(final int position) {
        /* Get the file that should be deleted. */
        final SecureFileWrapper fileWrapper = mItems.remove(position);
        final File dumpedFile = new File(mSecureStorageFolder + "/" + fileWrapper.filename);

        /* Do the actual file deletion. */
        if (dumpedFile.exists()) {
            dumpedFile.delete();
        }

        /* Update the adapter view when done. */
        mSecureStorageAdapter.notifyItemRemoved(position);

        // Hides the RecyclerView if there are no items present
        if (mItems.isEmpty()) {
            mFileListView.setVisibility(View.GONE);
        }
    }

    private String getFileType(final File file) {
        // The extension is taken from the text after the last dot, and a name without a dot yields
        // an empty string. For example, "report.pdf" gives "pdf", which the platform map turns
        // into "application/pdf".
        final String fileExtension = Files.getFileExtension(file.getName());
        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        final String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

        // Unknown or missing extensions fall back to the generic binary type.
        if (mimeType == null || mimeType.isEmpty()) {
            return "application/octet-stream";
        } else {
            return mimeType;
        }
    }

    private void viewFile(final String filename) {
        final File secureFile = new File(mSecureStorageFolder + "/" + filename);
        // The leading "/" in the child name still resolves inside the cache folder. The decrypted
        // copy keeps the stored file's name.
        final File decryptedFile = new File(mSecureCacheFolder, "/" + filename);

        // A missing stored file is ignored silently.
        if (secureFile.exists()) {
            /* Decrypt the file before opening it in the viewer. */
            final DecryptTask decryptTask = new DecryptTask(secureFile, decryptedFile, mStorageKey,
                    mEncryptDecryptListener, mActivityContext);
            decryptTask.execute();
        }
    }

    /**
     * The file is sent as a File extra. The one-to-one chat check comes before the group check,
     * and without either share mode the contact picker opens instead.
     */
    private void shareFileWithContact(final String filename) {
        final File secureFile = new File(mSecureStorageFolder + "/" + filename);

        if (secureFile.exists()) {
            final Intent contactsSelection;

            if (mShareDirectToChat) {
                contactsSelection = new Intent(mActivityContext, XMPPChatActivity.class);
                contactsSelection.putExtra("shareFileFromStorage", true);
                contactsSelection.putExtra("SipUri", mShareDirectAddress);
                contactsSelection.putExtra("fileFromStorage", secureFile);
                // REORDER_TO_FRONT brings an existing chat activity forward rather than stacking a
                // new one.
                contactsSelection.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(contactsSelection);

                // Finishing the hosting container stops back navigation from returning to this
                // picker after the file is handed to the chat.
                if (mActivityContext instanceof FragmentContainerActivity) {
                    ((FragmentContainerActivity) mActivityContext).finish();
                }
            } else if (mShareDirectToGroup) {
                contactsSelection = new Intent(mActivityContext, GroupChatActivity.class);
                contactsSelection.putExtra("shareFileFromStorage", true);
                contactsSelection.putExtra("SipUri", mShareDirectGroupAddress);
                contactsSelection.putExtra("fileFromStorage", secureFile);
                contactsSelection.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(contactsSelection);

                if (mActivityContext instanceof FragmentContainerActivity) {
                    ((FragmentContainerActivity) mActivityContext).finish();
                }
            } else {
                contactsSelection = new Intent(mActivityContext, FragmentContainerActivity.class);
                // The "contactsFragment" action tells the container activity which screen to show
                // so a contact can be picked.
                contactsSelection.setAction("contactsFragment");
                contactsSelection.putExtra("shareFileFromStorage", true);
                contactsSelection.putExtra("fileFromStorage", secureFile);

                startActivity(contactsSelection);
            }
        }
    }

    private void exportFile(final String filename) {
        /* Storage permission is needed before exporting. */
        if (!checkAndRequestStoragePermission()) {
            return;
        }

        final File secureFile = new File(mSecureStorageFolder + "/" + filename);

        if (secureFile.exists()) {
            try {
                /* Export files outside the private folder to ~/Downloads/. */
                final File folder = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                final File exportedFile = new File(folder, filename);

                // The result comes back through the listener. When the finishing Uri has a
                // different authority from the app's file provider, the export success toast is
                // shown.
                final DecryptTask decryptTask = new DecryptTask(secureFile, exportedFile,
                        mStorageKey, mEncryptDecryptListener, mActivityContext);
                decryptTask.execute();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(mActivityContext, R.string.share_file_export_failed, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Returns true only when write permission is already granted. Otherwise it shows a
     * non-cancelable explanation dialog and returns false at once, without waiting for the user's
     * answer.
     */
    private boolean checkAndRequestStoragePermission() {
        if (ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext,
                    R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(getString(R.string.permission_storage, getString(R.string.app_name)))
                    .setNegativeButton(R.string.dismiss, ((dialogInterface, i) -> dialogInterface.dismiss()))
                    .setPositiveButton(R.string.continue_text, (dialogInterface, i) -> requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION))
                    .setCancelable(false);

            builder.show();

            return false;
        }

        return true;
    }

    /**
     * A single listener is shared by every EncryptTask and DecryptTask started here, so the
     * overlay and list updates below serve imports, views and exports alike.
     */
    private final FileEncryptDecryptListener mEncryptDecryptListener = new FileEncryptDecryptListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStartWithMessage(String message) {
            importExportRoot.setVisibility(View.VISIBLE);
            importExportTitle.setText(message);
        }

        @Override
        public void onProgressUpdate(int progress) {
        }

        @Override
        public void onError(final String message) {
            // The overlay is hidden before the error dialog appears. The list and mItems are left
            // unchanged.
            importExportRoot.setVisibility(View.GONE);

            final AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivityContext,
                    R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.title_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null);
            errorDialog.show();
        }

        @Override
        public void onFinishWithFile(File file) {
            importExportRoot.setVisibility(View.GONE);
            // The list is made visible again, because it was hidden when the folder was empty.
            mFileListView.setVisibility(View.VISIBLE);

            /* Add new file to the adapter. */
            if (file.exists()) {
                final SecureFileWrapper wrapper = new SecureFileWrapper();
                wrapper.filename = file.getName();
                wrapper.fileUri = null;
                wrapper.fileSize = file.length();
                wrapper.mimeType = getFileType(file);

                /* May be null if the container is not a fully compatible secure file container. */
                wrapper.fileInfo = Utils.getFileInfo(file, mStorageKey);

                mItems.add(wrapper);

                // The new entry sits at the last index. For example, with three items before the
                // add, mItems.size() - 1 = 3 is the inserted position.
                mSecureStorageAdapter.notifyItemInserted(mItems.size() - 1);
            }
        }

        @Override
        public void onFinishWithUri(Uri uri) {
            importExportRoot.setVisibility(View.GONE);

            // A Uri with the app's own file provider authority means a decrypted cache copy to
            // open in the viewer. Any other Uri is treated as a finished export.
            if (uri.getAuthority().equals("com.selreto.H10P.FileProvider")) {
                final Intent intent = new Intent(mActivityContext, FileViewerActivity.class)
                        .setDataAndType(uri, mContentResolver.getType(uri))
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    final AlertDialog.Builder fileApplicationNotFoundDialog = new AlertDialog.Builder(mActivityContext,
                            R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.no_compatible_app_title)
                            .setMessage(R.string.no_compatible_app_message)
                            .setPositiveButton(R.string.button_ok, null);
                    fileApplicationNotFoundDialog.show();

                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                Toast.makeText(mActivityContext, R.string.share_file_export_success,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The order of the checks sets priority: forward, then export, then update. For example, 5
     * gives 5 & 2 = 0 and 5 & 1 = 1, so the export title is returned. A value of 4 returns the
     * update title, and 8 falls through to the unknown title.
     */
    private String getRestrictions(int permissions) {
        if (permissions == 0) {
            return getString(R.string.file_restriction_none_title);
        } else if ((permissions & 2) == 2) {
            return getString(R.string.file_restriction_forward_title);
        } else if ((permissions & 1) == 1) {
            return getString(R.string.file_restriction_export_title);
        } else if ((permissions & 4) == 4) {
            return getString(R.string.file_restriction_update_title);
        } else {
            return getString(R.string.file_restriction_unknown_title);
        }
    }
}
