/*
 * Builds the folder list for secure storage under the app's files directory: it creates four
 * default subfolders, adds any other subdirectories it finds, and moves loose files in the storage
 * root into a default folder chosen by file type. Tapping a folder stores its path in the static
 * folderPath and swaps in a SecureStorageFragment, and swiping any row after the first four offers
 * to delete it. The options menu appears only when no arguments were passed, and its add item
 * opens a name dialog that feeds addFolder. mFolders is the list handed to the adapter, so once
 * the adapter exists each add or remove is followed by an adapter notify call.
 */
package com.selreto.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.adapters.SecureStorageFoldersAdapter;
import com.selreto.helpers.DeleteItemTouchHelper;
import com.selreto.helpers.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.linphone.R;

import timber.log.Timber;

/**
 * SecureStorageFoldersFragment displays all the secure storage folders (images, videos, etc.).
 * This fragment also gives the user the ability to create their own folder which can hold data
 * such as images, videos, etc. With opening any of the folders in this fragment, the
 * SecureStorageFragment will be displayed.
 */
public class SecureStorageFoldersFragment extends Fragment {

    /**
     * Set on each folder tap to the lowercased "/name/" form; being static, the value stays set
     * after this fragment is replaced.
     */
    public static String folderPath;
    private Context mActivityContext;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mFolderListView;
    /**
     * The first four entries are always the defaults in the order audio, documents, images,
     * videos, and the swipe check position > 3 relies on that order.
     */
    private List<File> mFolders = new ArrayList<>();
    private SecureStorageFoldersAdapter mSecureStorageFoldersAdapter;
    /**
     * A fresh instance is created on every tap, so this holds only the most recently opened folder
     * view.
     */
    private SecureStorageFragment mSecureStorage;
    private String mShareDirectAddress;
    private String mShareDirectGroupAddress;
    private File mSecureStorageFolder;
    private String TAG = "SecureStorageFoldersFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;

        // Throws if the fragment is not attached to an activity; the cast below also assumes that
        // activity is an AppCompatActivity.
        Objects.requireNonNull(getActivity());
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.dialer_menu_secure_store_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments mark the second host mode: the menu, and with it folder creation, is hidden,
        // and taps replace fragment_container_root instead of the dialer container.
        if (getArguments() != null){
            setHasOptionsMenu(false);
        }
        else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
            inflater.inflate(R.menu.secure_storage_folders_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secure_storage_folders, container, false);
        mFolderListView = view.findViewById(R.id.secure_storage_folders_list);
        mLayoutManager = new LinearLayoutManager(mActivityContext);

        //Default file folders
        mFolders.clear();
        // java.io.File drops the doubled and trailing slashes, so these entries equal the File
        // objects listFiles returns, and the contains check below does not add them twice.
        mFolders.add(new File(mActivityContext.getFilesDir() + "/secure_storage//audio/"));
        mFolders.add(new File(mActivityContext.getFilesDir() + "/secure_storage//documents/"));
        mFolders.add(new File(mActivityContext.getFilesDir() + "/secure_storage//images/"));
        mFolders.add(new File(mActivityContext.getFilesDir() + "/secure_storage//videos/"));

        // mkdirs also creates the secure_storage parent on first run, so the listing that follows
        // has a directory to read.
        for (File folder  : mFolders) {
            if(!folder.exists())
                folder.mkdirs();
        }

        mSecureStorageFolder = new File(mActivityContext.getFilesDir() + "/secure_storage/");

        // Ensuring any new folders are added to the folder list
        for (File file : mSecureStorageFolder.listFiles())
        {
            // Extra folders are appended after the four defaults, in whatever order listFiles
            // returns them.
            if (!mFolders.contains(file) && file.isDirectory())
                mFolders.add(file);
        }

        // Ensuring all current files are sorted into the correct default folder
        for (File file : mSecureStorageFolder.listFiles())
        {
            // Only plain files at the root are moved, and files already inside subfolders are left
            // alone. The type string is checked for "image", then "video", then "audio", and
            // anything else goes to documents, so a file whose type contains "video" lands in
            // /videos/.
            if (!file.isDirectory()) {
                if (Utils.getFileType(file).contains("image")) {
                    file.renameTo(new File(mSecureStorageFolder + "/images/" + file.getName()));
                } else if (Utils.getFileType(file).contains("video")) {
                    file.renameTo(new File(mSecureStorageFolder + "/videos/" + file.getName()));
                } else if (Utils.getFileType(file).contains("audio")) {
                    file.renameTo(new File(mSecureStorageFolder + "/audio/" + file.getName()));
                } else {
                    file.renameTo(new File(mSecureStorageFolder + "/documents/" + file.getName()));
                }
            }
        }

        mSecureStorageFoldersAdapter = new SecureStorageFoldersAdapter(mFolders, mActivityContext) {
            @Override
            public void onItemClick(String folder) {
                Bundle bundle = null;
                // The adapter passes a folder label, for example "Images", which becomes
                // "/images/".
                folderPath = convertToFilepath(folder);

                mSecureStorage = new SecureStorageFragment();

                // The incoming arguments are forwarded so the opened folder view runs in the same
                // host mode as this fragment.
                bundle = getArguments();
                if (bundle != null) {
                    mSecureStorage.setArguments(bundle);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container_root, mSecureStorage)
                            .commit();
                }
                else
                {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.dialer_activity_fragment_container, mSecureStorage)
                            .commit();
                }
            }
        };

        mFolderListView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mActivityContext, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mFolderListView.addItemDecoration(dividerItemDecoration);
        mFolderListView.setAdapter(mSecureStorageFoldersAdapter);

        //Swipe to delete any folders (after the default 4)
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new DeleteItemTouchHelper(mActivityContext, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before the dialog opens, but the positive and dismiss
                // handlers read it again when they run.
                int position = viewHolder.getAdapterPosition();
                // Rows 0 to 3 are the default folders and cannot be deleted.
                if (position > 3)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue);
                    alertDialogBuilder.setTitle(R.string.title_delete_alert)
                            .setMessage(R.string.title_delete_message)
                            .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                                // deleteFolder may open a second dialog if the folder still has
                                // contents.
                                deleteFolder(viewHolder.getAdapterPosition());
                            })
                            .setNegativeButton(R.string.button_no, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setOnDismissListener(dialogInterface -> {
                                // Runs after either button, so the swiped row is redrawn in place
                                // instead of staying swiped off.
                                mSecureStorageFoldersAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                            }).show();
                }
                else
                {
                    // Redrawing the row undoes the swipe animation for a protected default folder.
                    mSecureStorageFoldersAdapter.notifyItemChanged(position);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mFolderListView);

        return view;
    }

    /**
     * Lowercases the name and wraps it in slashes, for example "Work" becomes "/work/". Both taps
     * and folder creation use it, so user folders are always created in lowercase.
     */
    private String convertToFilepath(String folder) {
        folder = folder.toLowerCase();
        return "/" + folder + "/";
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Only reachable when the menu was enabled, that is when no arguments were passed.
            case R.id.secure_storage_folders_menu_add_new: {
                newFolderDialog();
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    private void deleteFolder(int position) {
        try
        {
            // Files.delete fails on a non-empty directory, which leads to the catch block offering
            // a full delete. The list entry is removed only after the delete succeeds.
            Files.delete(Paths.get(mFolders.get(position).getPath()));
            mFolders.remove(position);
            mSecureStorageFoldersAdapter.notifyItemRemoved(position);
        }
        catch (IOException e)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue);
            alertDialogBuilder.setTitle(R.string.delete)
                    .setMessage(R.string.delete_full_folder)
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                        deleteFolderAndFiles(position);
                    })
                    .setNegativeButton(R.string.button_no, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setOnDismissListener(dialogInterface -> {
                        // The dismiss listener restores the swiped row, whether or not the full
                        // delete then went ahead.
                        mSecureStorageFoldersAdapter.notifyItemChanged(position);
                    }).show();
        }
    }

    private void deleteFolderAndFiles(int position) {
        File folder = new File(mFolders.get(position).getPath());
        // Deletes the children, including nested subfolders and their contents, so the
        // Files.delete below can remove the folder itself.
        for(File file: folder.listFiles())
            deleteRecursively(file);

        try
        {
            // If this still fails, the failure is only logged, and the list and adapter keep the
            // folder.
            Files.delete(Paths.get(mFolders.get(position).getPath()));
            mFolders.remove(position);
            mSecureStorageFoldersAdapter.notifyItemRemoved(position);
        }
        catch (IOException e)
        {
            Timber.tag(TAG).d("Unable to delete folder: " + e);
        }
    }

    /**
     * listFiles returns null for a plain file, which ends the recursion. Children are deleted
     * before their parent because File.delete cannot remove a non-empty directory.
     */
    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }

    private void newFolderDialog() {
        // A plain text field built from the activity becomes the dialog's content view, and its
        // text is read only when OK is pressed.
        final EditText input = new EditText(getActivity());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue);
        alertDialogBuilder.setTitle(R.string.add_new_folder_name)
                .setView(input)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    addFolder(input.getText().toString());
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void addFolder(String folderName) {
        boolean hasError = false;
        // Rejects an empty name, any name with a space or "/", and the ".." segment; other
        // characters pass through to the path.
        if (!folderName.equals("") && !folderName.contains(" ")
                && !folderName.contains("/") && !folderName.equals("..")) {
            hasError = false;
        } else {
            hasError = true;
        }

        if (!hasError) {
            // For the input "Notes" this gives filesDir + "/secure_storage//notes/". Because of
            // the lowercasing, "Notes" and "notes" map to the same folder, and the second one is
            // reported as taken.
            File folder = new File(mActivityContext.getFilesDir() + "/secure_storage/" + convertToFilepath(folderName));
            if (!folder.exists()) {
                folder.mkdirs();
            } else {
                hasError = true;
            }

            if (!hasError) {
                // New folders are appended at an index above 3, so they can be swiped away later.
                mFolders.add(folder);
                mSecureStorageFoldersAdapter.notifyDataSetChanged();
            } else {
                // The message is built from two string resources with the user's typed name placed
                // between them.
                displayErrorMsg(getString(R.string.folder_name_taken_pt1) + folderName + getString(R.string.folder_name_taken_pt2));
            }
        } else {
            displayErrorMsg(getString(R.string.invalid_folder_name));
        }
    }

    /**
     * Shows a dialog with only an OK button, which just dismisses it.
     */
    private void displayErrorMsg(String errorMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue);
        alertDialogBuilder.setTitle(R.string.error)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
}
