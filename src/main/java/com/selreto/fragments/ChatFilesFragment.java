/*
 * Lists a chat room's stored files, either documents or media, and decrypts a file before opening
 * it on tap. The arguments supply the chat room directory and the file group. From these,
 * setupFragment derives the files and cache directories, scans the matching subfolders into
 * FileWrapper items and passes them to an adapter whose click handler calls viewFile. viewFile
 * runs a DecryptTask with the secure storage key, writes a plain copy into the cache directory and
 * launches FileViewerActivity on the resulting URI. The host reports deletions and selection
 * resets through onFileDeleted and selectionCleared.
 */
package com.selreto.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.activities.FileViewerActivity;
import com.selreto.adapters.ChatFilesAdapter;
import com.selreto.helpers.FileEncryptDecryptListener;
import com.selreto.helpers.Utils;
import com.selreto.models.FileWrapper;
import com.selreto.network.DecryptTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.R;

public class ChatFilesFragment extends Fragment {
    private static final String CHAT_ROOM_FILES = "/files/";
    private static final String CHAT_ROOM_CACHE = "/cache/";

    public static final String ARG_EXTRA_CHATROOM_DIRECTORY = "chat_files_directory";
    public static final String ARG_EXTRA_FILE_GROUP = "file_group";
    /**
     * Any group value other than FILE_GROUP_DOCUMENTS, this one included, makes fetchFiles scan
     * the images, audio and videos folders.
     */
    public static final int FILE_GROUP_MEDIA = 100;
    public static final int FILE_GROUP_DOCUMENTS = 101;

    private ChatFilesAdapter mChatFilesAdapter;

    private String mFilesDirectory;
    private String mCacheDirectory;
    private int mFileGroup;
    private List<FileWrapper> mFileList;
    private RecyclerView mFileListRecyclerView;
    /**
     * Stays null if the key lookup throws; files can then be listed but not opened.
     */
    private String mStorageKey = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_files, container, false);

        mFileListRecyclerView = view.findViewById(R.id.chat_files_list);

        setupFragment();

        // Relies on setupFragment having filled mFileList, which it does only when a file group
        // argument was supplied.
        if (mFileList.isEmpty())
            mFileListRecyclerView.setVisibility(View.GONE);

        return view;
    }

    private void setupFragment() {

        try {
            // A failure is recorded and swallowed so that the list can still be shown.
            mStorageKey = PasswordStore.getInstance(getContext()).getSecureStorageKey();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        mFileListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mFileListRecyclerView.addItemDecoration(dividerItemDecoration);

        Bundle arguments = getArguments();
        // -1 is the default for a missing group. Without a group, the method returns before it
        // builds the directories, the list and the adapter.
        if (arguments == null || arguments.getInt(ARG_EXTRA_FILE_GROUP, -1) == -1)
            return;

        // Example: a directory argument of "/data/room" gives "/data/room/files/" here and
        // "/data/room/cache/" below.
        mFilesDirectory = arguments.getString(ARG_EXTRA_CHATROOM_DIRECTORY) + CHAT_ROOM_FILES;
        mCacheDirectory = arguments.getString(ARG_EXTRA_CHATROOM_DIRECTORY) + CHAT_ROOM_CACHE;
        mFileGroup = arguments.getInt(ARG_EXTRA_FILE_GROUP);
        mFileList = fetchFiles();
        mChatFilesAdapter = new ChatFilesAdapter(mFileList, getActivity()) {
            @Override
            public void onItemClick(FileWrapper fileWrapper) {

                // Checked at click time because the key is fetched only once, during setup, and is
                // never retried.
                if (mStorageKey == null) {
                    FirebaseCrashlytics.getInstance().log("Unable to open file: Fragment was unable to get secure storage key.");
                    Toast.makeText(ChatFilesFragment.this.getContext(), R.string.unable_to_decrypt_file, Toast.LENGTH_SHORT).show();
                    return;
                }

                viewFile(fileWrapper);
            }
        };
        mFileListRecyclerView.setAdapter(mChatFilesAdapter);
    }

    public void selectionCleared() {
        if (mChatFilesAdapter != null) {
            mChatFilesAdapter.endFileActionMode();
        }
    }

    /**
     * Returns whether the wrapper was in the list, using FileWrapper equality; it does not notify
     * the adapter. A null list, meaning setup stopped early, returns false.
     */
    public boolean onFileDeleted(FileWrapper fw) {
        if (mFileList != null) {
            boolean result = mFileList.remove(fw);

            if (result && mFileList.isEmpty()) {
                mFileListRecyclerView.setVisibility(View.GONE);
            }

            return result;
        }

        return false;
    }

    private void viewFile(FileWrapper fileWrapper) {

        // The decrypted copy keeps the original file name inside the cache directory, so reopening
        // the same file targets the same cached path.
        File cachedFile = new File(mCacheDirectory, fileWrapper.filename);
        File encryptedFile = new File(fileWrapper.fileUri.getPath());

        DecryptTask decryptTask = new DecryptTask(encryptedFile, cachedFile, mStorageKey, new FileEncryptDecryptListener() {
            @Override
            public void onFinishWithUri(Uri uri) {
                // Only a non-null URI opens the viewer; the other callbacks are empty, so errors
                // and progress are never shown. getContext() is null once the fragment has
                // detached while the file was decrypting, and then no viewer is opened.
                if (uri != null && getContext() != null) {
                    Intent intent = new Intent(getContext(), FileViewerActivity.class);
                    // The content resolver supplies the MIME type for the decrypted URI, and the
                    // read grant lets the viewer open it.
                    intent.setDataAndType(uri, getContext().getContentResolver().getType(uri));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        new AlertDialog.Builder(getContext(), R.style.H10Theme_AlertDialogue)
                                .setTitle(R.string.no_compatible_app_title)
                                .setMessage(R.string.no_compatible_app_message)
                                .setPositiveButton(R.string.ok, null).show();
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }

            @Override
            public void onFinishWithFile(File file) {

            }

            @Override
            public void onError(String reason) {

            }

            @Override
            public void onStartWithMessage(String message) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgressUpdate(int value) {

            }
        }, getActivity());

        decryptTask.execute();
    }

    private List<FileWrapper> fetchFiles() {
        List<File> directories = new ArrayList<>();
        List<FileWrapper> allFiles = new ArrayList<>();
        if (mFileGroup == FILE_GROUP_DOCUMENTS) {
            // The doubled slash from concatenation does no harm: "/data/room/files/" plus
            // "/documents/" gives "/data/room/files//documents/", which File normalizes to
            // "/data/room/files/documents".
            directories.add(new File(mFilesDirectory + "/documents/"));
        } else {
            directories.add(new File(mFilesDirectory + "/images/"));
            directories.add(new File(mFilesDirectory + "/audio/"));
            directories.add(new File(mFilesDirectory + "/videos/"));
        }

        for (File folder : directories) {
            File[] folderFiles = folder.listFiles();
            // Folder may not exist yet
            if (folderFiles == null)
                continue;
            for (File file : folderFiles) {
                // Only plain files directly inside each folder are listed; subfolders are neither
                // shown nor descended into.
                if (file.isFile()) {
                    FileWrapper fileWrapper = new FileWrapper();
                    fileWrapper.filename = file.getName();
                    fileWrapper.fileSize = file.length();
                    fileWrapper.mimeType = Utils.getFileType(file);
                    fileWrapper.fileUri = Uri.fromFile(file);
                    fileWrapper.fileIconResourceId = Utils.getIconForType(fileWrapper.mimeType);
                    allFiles.add(fileWrapper);
                }
            }
        }
        return allFiles;
    }
}
