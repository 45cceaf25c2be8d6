/*
 * The one-to-one SIP chat kept by the core's own LinphoneChatRoom. The "SipUri" extra
 * (user@domain) names the peer; the room's history is shown through ChatRoomAdapter. A text is
 * wrapped in the message XML and sent through the room. A file message is built by
 * sendSecureFileMessage from a transport-encrypted copy in the room's cache folder; the adapter
 * uploads that copy, and once the upload returns a URL the message is sent with it. Files of
 * the room live under <filesDir>/chatrooms/<peer user name>/files, the copies under .../cache.
 * Nothing in the app starts this screen: ChatRoomAdapter only names it as its host.
 */
package com.selreto.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.SecureFileInfo;
import com.selreto.adapters.ChatRoomAdapter;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.FileEncryptDecryptListener;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.Utils;
import com.selreto.network.DecryptTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;

import timber.log.Timber;

public class ChatActivity extends AppCompatActivity {
    private static final String TAG = "ChatActivity";

    private LinphoneChatRoom mChatRoom;
    private List<LinphoneChatMessage> mMessages;
    private ChatRoomAdapter mAdapter;
    private RecyclerView mChatList;
    private EditText mMessageInput;
    private TextView mReplyPreview;
    private File mFilesDirectory;
    private File mCacheDirectory;
    private String mStorageKey;
    private String mReplyMessageId = Utils.NO_REPLY;

    private final FileTransferListener mFileTransferListener = new FileTransferListener() {
        @Override
        public void onCancelFileTransfer(int transferId, int status) { }

        @Override
        public void onCancelFileTransfer(int transferId, String error) {
            // Uploads and downloads report their error text here; the row is not rebound, since a
            // rebind would start the same transfer again
            Timber.tag(TAG).d("File transfer %d failed: %s", transferId, error);
            ChatRoomAdapter.FileMessageViewHolder row = fileMessageRow(transferId);
            if(row != null) row.mChatFileMessageProgress.setVisibility(View.GONE);
            Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStartFileTransfer(int transferId) { }

        @Override
        public void onFinishFileTransfer(int status, String path) {
            // The first value is the storage id of the message; the second the URL of an upload or
            // the path of a download
            LinphoneChatMessage message = Utils.getMessageWithId(status, mMessages);
            if(message == null) return;
            int position = mMessages.indexOf(message);

            if(message.isOutgoing()) {
                // The uploaded file's message goes out with its URL and takes the place of the
                // unsent one
                LinphoneChatMessage sentMessage = mChatRoom.createLinphoneChatMessage(Utils.replaceUrlInTag(message.getText(), path));
                mChatRoom.deleteMessage(message);
                mChatRoom.sendChatMessage(sentMessage);
                mMessages.set(position, sentMessage);
            } else message.setAppData(Utils.DOWNLOADED);

            mAdapter.notifyItemChanged(position);
        }

        @Override
        public void onProgressUpdate(int progress, int position, int total) {
            // Called with the storage id of the message and the percentage done
            ChatRoomAdapter.FileMessageViewHolder row = fileMessageRow(progress);
            if(row != null) row.mChatFileMessageProgress.setProgress(position);
        }

        @Override
        public void onPauseFileTransfer(int position) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);

        LinphoneAddress peerAddress;
        try {
            peerAddress = LinphoneManager.getLc().interpretUrl(getIntent().getStringExtra(Utils.INTENT_OPEN_CHAT_ADDRESS));
            mChatRoom = LinphoneManager.getLc().getChatRoom(peerAddress);
            mStorageKey = PasswordStore.getInstance(this).getSecureStorageKey();
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
            return;
        }

        String userName = peerAddress.getUserName();
        LinphoneContact contact = ContactsProvider.getInstance().findContactByUsername(userName);
        setTitle(contact != null ? contact.getFullName() : userName);

        File chatRoomDirectory = new File(getFilesDir() + Utils.CHAT_ROOM_FOLDER + userName);
        mFilesDirectory = new File(chatRoomDirectory, "files");
        mCacheDirectory = new File(chatRoomDirectory, "cache");
        mFilesDirectory.mkdirs();
        mCacheDirectory.mkdirs();

        mMessages = new ArrayList<>(Arrays.asList(mChatRoom.getHistory()));

        mAdapter = new ChatRoomAdapter(mMessages, this, mChatRoom, mFilesDirectory, mCacheDirectory, mFileTransferListener) {
            @Override
            public void forwardSelectedMessages(HashMap<Integer, LinphoneChatMessage> forwardMessages) {
                ChatActivity.this.forwardSelectedMessages(forwardMessages);
            }

            @Override
            public void deleteSelectedMessages(HashMap<Integer, LinphoneChatMessage> deleteMessages) {
                // The adapter refreshes the list when its action mode ends
                for(LinphoneChatMessage message : deleteMessages.values()) {
                    mChatRoom.deleteMessage(message);
                    mMessages.remove(message);
                }
            }

            @Override
            public void moveSelectedFileMessagesToSecure(HashMap<Integer, LinphoneChatMessage> fileMessages) {
                ChatActivity.this.copyFilesToSecureStorage(fileMessages);
            }

            @Override
            public void copyItemsToClipboard(HashMap<Integer, LinphoneChatMessage> items) {
                StringBuilder text = new StringBuilder();
                // Storage ids grow with time, so the texts are copied oldest first
                for(LinphoneChatMessage message : new TreeMap<>(items).values()) {
                    if(text.length() > 0) text.append("\n");
                    text.append(Utils.extractValueFromTag(message.getText(), "message"));
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text.toString()));
            }

            @Override
            public void replyToMessage(HashMap<Integer, LinphoneChatMessage> replyMessage) {
                if(replyMessage.size() != 1) return;
                ChatActivity.this.setReply(replyMessage.values().iterator().next());
            }

            @Override
            public void viewFile(File messageFile) {
                ChatActivity.this.viewFile(messageFile);
            }
        };
        mAdapter.setAutoLoadThumbnails(getSharedPreferences(Utils.CHATROOM_SETTINGS, MODE_PRIVATE)
                .getBoolean(getString(R.string.pref_key_auto_thumbnails), false));

        mChatList = findViewById(R.id.chat_activity_message_list);
        mChatList.setLayoutManager(new LinearLayoutManager(this));
        mChatList.setAdapter(mAdapter);
        mChatList.scrollToPosition(mMessages.size() - 1);

        mMessageInput = findViewById(R.id.chat_activity_message_input);
        mReplyPreview = findViewById(R.id.chat_activity_reply_preview);
        mReplyPreview.setOnClickListener(v -> setReply(null));
        findViewById(R.id.chat_activity_send_button).setOnClickListener(v -> sendTextMessage());
    }

    @Override
    protected void onDestroy() {
        if(mAdapter != null) mAdapter.stopAndDestroyMediaPlayer();
        super.onDestroy();
    }

    private void sendTextMessage() {
        String text = mMessageInput.getText().toString().trim();
        if(text.isEmpty()) return;

        LinphoneChatMessage message = mChatRoom.createLinphoneChatMessage(Utils.wrapTextMessageInXml(text, mReplyMessageId, false));
        mChatRoom.sendChatMessage(message);
        mMessageInput.setText("");
        setReply(null);
        showNewMessage(message);
    }

    /**
     * Shows a file message for a transport-encrypted copy in the room's cache folder. It is sent
     * once the adapter's upload of the copy returns a URL (see onFinishFileTransfer).
     */
    public void sendSecureFileMessage(SecureFileInfo secureFileInfo, File encryptedFile) {
        // Posted, so the row comes after the removal the adapter posts before calling this
        mChatList.post(() -> {
            String body = Utils.wrapFileTransferInXml("", encryptedFile.getName(), secureFileInfo, Utils.getFileType(encryptedFile),
                    String.valueOf(secureFileInfo.mFileSize), Utils.NO_REPLY, false);
            showNewMessage(mChatRoom.createLinphoneChatMessage(body));
        });
    }

    private void showNewMessage(LinphoneChatMessage message) {
        mMessages.add(message);
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        mChatList.scrollToPosition(mMessages.size() - 1);
    }

    private void setReply(LinphoneChatMessage message) {
        if(message == null) {
            mReplyMessageId = Utils.NO_REPLY;
            mReplyPreview.setVisibility(View.GONE);
            return;
        }

        String body = message.getText();
        mReplyMessageId = Utils.extractValueFromTag(body, "messageID");
        String preview = Utils.extractValueFromTag(body, "message");
        if(preview.isEmpty()) preview = Utils.extractValueFromTag(body, "fileName");
        if(preview.isEmpty()) preview = getString(R.string.attach_item_location_title);
        mReplyPreview.setText(preview);
        mReplyPreview.setVisibility(View.VISIBLE);
    }

    private void forwardSelectedMessages(HashMap<Integer, LinphoneChatMessage> forwardMessages) {
        String username = Utils.getUsername(this);
        ArrayList<String> messagesToForward = new ArrayList<>();

        for(LinphoneChatMessage message : new TreeMap<>(forwardMessages).values()) {
            String body = message.getText();
            // A file from someone else may carry the owner's "no forwarding" restriction (bit 2)
            if(Utils.extractMessageType(body) == Utils.FILE_MESSAGE_TYPE
                    && !username.equals(Utils.extractValueFromTag(body, "originator"))
                    && (Integer.parseInt(Utils.extractValueFromTag(body, "permissions")) & Utils.FILE_FORWARD_RESTRICTION) == Utils.FILE_FORWARD_RESTRICTION) {
                new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.file_restriction_forward_title)
                        .setMessage(R.string.file_restriction_forward_message)
                        .setPositiveButton(R.string.button_ok, null).show();
                return;
            }
            messagesToForward.add(body);
        }

        Intent intent = new Intent(this, FragmentContainerActivity.class);
        intent.setAction(Utils.INTENT_ACTION_CONTACTS_FRAGMENT);
        intent.putExtra(Utils.INTENT_ACTION_FORWARD_MESSAGES, true);
        intent.putStringArrayListExtra(Utils.INTENT_EXTRA_FORWARD_MESSAGES, messagesToForward);
        intent.putExtra(Utils.INTENT_EXTRA_FORWARD_FROM, mChatRoom.getPeerAddress().getUserName() + "@" + mChatRoom.getPeerAddress().getDomain());
        startActivity(intent);
    }

    private void copyFilesToSecureStorage(HashMap<Integer, LinphoneChatMessage> fileMessages) {
        File secureStorageDirectory = new File(getFilesDir() + Utils.SECURE_FOLDER_NAME);
        if(!secureStorageDirectory.exists()) secureStorageDirectory.mkdirs();

        int noCopies = 0;
        for(LinphoneChatMessage message : fileMessages.values()) {
            String body = message.getText();
            // The stored copy of a sent or downloaded file, named as the adapter names it
            String fileName = new File(Utils.extractValueFromTag(body, "fileName")).getName();
            File file = new File(mFilesDirectory + Utils.directoryForType(Utils.extractValueFromTag(body, "mimeType")) + fileName);
            try {
                Files.copy(file, Utils.getUniqueFilename(fileName, secureStorageDirectory));
                noCopies += 1;
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        String successMessage = String.format(Locale.getDefault(), getString(R.string.secure_copy_success_message), noCopies);
        Snackbar.make(mChatList, successMessage, Snackbar.LENGTH_LONG).show();
    }

    private void viewFile(File messageFile) {
        // Decrypted into cache_storage: the room's cache folder holds the copies waiting for upload
        File secureCacheDirectory = new File(getCacheDir() + Utils.SECURE_CACHE_FOLDER_NAME);
        if(!secureCacheDirectory.exists()) secureCacheDirectory.mkdirs();

        new DecryptTask(messageFile, new File(secureCacheDirectory, messageFile.getName()), mStorageKey, new FileEncryptDecryptListener() {
            @Override
            public void onStart() { }

            @Override
            public void onStartWithMessage(String message) { }

            @Override
            public void onProgressUpdate(int percentage) { }

            @Override
            public void onFinishWithFile(File file) { }

            @Override
            public void onFinishWithUri(Uri uri) {
                Intent intent = new Intent(ChatActivity.this, FileViewerActivity.class);
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }, this).execute();
    }

    private ChatRoomAdapter.FileMessageViewHolder fileMessageRow(int storageId) {
        LinphoneChatMessage message = Utils.getMessageWithId(storageId, mMessages);
        if(message == null) return null;
        RecyclerView.ViewHolder holder = mChatList.findViewHolderForAdapterPosition(mMessages.indexOf(message));
        return holder instanceof ChatRoomAdapter.FileMessageViewHolder ? (ChatRoomAdapter.FileMessageViewHolder) holder : null;
    }
}
