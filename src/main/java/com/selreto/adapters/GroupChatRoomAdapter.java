/*
 * Renders a group chat as a RecyclerView list whose items are tab-separated message lines: id,
 * direction, sender, timestamp in milliseconds, tagged payload, download state and download error
 * count. Each line's payload decides whether it is drawn as text, an info line, a deleted or
 * undecryptable notice, a map location or a file. Status, local timestamps and replied-to messages
 * are read from the message database during binding. Outgoing files are uploaded and incoming ones
 * downloaded through background tasks. Audio plays from a decrypted cache copy held in one shared
 * MediaPlayer. A long press opens an action mode whose selection is passed to abstract methods the
 * host subclass implements.
 */
package com.selreto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;
import com.selreto.XMPPConnection;
import com.selreto.activities.OutgoingCallActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.LevelsCommsListener;
import com.selreto.helpers.SeekBarUpdater;
import com.selreto.helpers.Utils;
import com.selreto.helpers.VerifyLevelsCommsTask;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.FileUploadTask;
import com.selreto.network.SecureFileDownloadTask;
import com.selreto.services.MessagingService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

public abstract class GroupChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds at most one entry: the URI string of the decrypted audio copy in use.
     * prepareAndPlayAudio clears and refills it, setMediaPlayerAudioStream reopens the player from
     * it, and deleteDecryptedAudio deletes the file it names while leaving the entry in place.
     */
    private ArrayList<String> mAudioFileUri;
    /**
     * Static, so every adapter instance shares it and each constructor call overwrites it.
     * RootViewHolder.setReplyMessage reads it through the class name.
     */
    private static ContactsProvider mContactsManagerInstance;
    /**
     * Reassigned to a fresh helper by each database query method and closed at the end of that
     * same method, so it never stays open between calls.
     */
    private XMPPDBHelper mdb;
    /**
     * Created on the thread that builds the adapter. It carries the audio progress updater, so the
     * updater's callbacks run on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    /**
     * Storage id of the message whose audio is loaded into the player, or -1 when none is. The
     * completion listener resets it to -1. bindAudioViewHolder compares it with each bound message
     * to restore the playing state.
     */
    private int mCurrentAudioMessage = -1;
    /**
     * Every entry is one tab-separated line in the field order given in the overview. The adapter
     * reads this list but never changes it, so the host must notify the adapter itself after
     * changing it.
     */
    private List<String> mMessages;
    /**
     * Weak so the adapter does not keep the activity alive. Every use calls get() without a null
     * check, so the adapter must not be used after its activity is gone.
     */
    private WeakReference<Context> mActivityContext;
    private File mFilesDirectory;
    private File mCacheDirectory;
    private File mDocumentDirectory;
    private File mImagesDirectory;
    private File mVoiceNoteDirectory;
    private File mVideosDirectory;
    /**
     * Passed to every upload and download task this adapter starts, and used to reattach running
     * uploads.
     */
    private FileTransferListener mFileTransferListener;
    private Animation alphaPulseAnimation;
    /**
     * The margin is the wide gap on the side a bubble does not hug; the padding is the small gap
     * on the side it aligns to. See setOutgoingParams and setIncomingParams.
     */
    private int mChatMessageMargin, mChatMessagePadding;
    private float mChatMessagePrimaryTextSize, mChatMessageSecondaryTextSize;
    private int mMsgOutgoingBg, mMsgIncomingBg, mBlue, mGrey, mTextColor;
    private Vibrator mViber;
    /**
     * mStorageKey is handed to download tasks and used to decrypt audio. It stays null if
     * PasswordStore throws in the constructor. mRecipientJid is the room address used for uploads
     * and resends.
     */
    private String mUsername, mDomain, mStorageKey, mRecipientJid;
    private LinphoneCore mLc;
    /**
     * Thumbnails stay off until setAutoLoadThumbnails(true). isGoogleAvailable is fixed in the
     * constructor and picks the Google or Huawei map layout for location messages.
     */
    private boolean mAutoLoadThumbnails = false, isGoogleAvailable = true;

    /**
     * isProximityNear is set by setMediaPlayerAudioStream. While it is true, the prepared listener
     * starts playback without starting the progress updater.
     */
    private boolean isInActionMode = false, isProximityNear;

    /**
     * Selected messages, keyed by the line's id field parsed to Integer, with the raw line as
     * value. It is a HashMap, so iteration order does not follow selection order.
     */
    private HashMap<Integer, String> mCheckedItems = new HashMap<>();
    /**
     * A new updater is built for each playback and bound to that playback's holder. It stays null
     * until the first playback.
     */
    private SeekBarUpdater mAudioProgressUpdater = null;
    /**
     * Player position in milliseconds, saved just before switching to the voice-call stream so
     * playback can resume there.
     */
    private int mAudioProgress = 0;
    /**
     * Ids whose automatic download has already started in this adapter's lifetime. Rebinding a
     * message does not start a second download. Manual downloads are not recorded here.
     */
    private final Set<Integer> mAutoDownloadsStarted = new HashSet<>();

    /**
     * Contextual action bar for selected messages. onCreateActionMode builds the menu.
     * handleActionModeClick and the validate methods later change item visibility on the live
     * menu.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reply, delete, copy and info are always shown as icons; forward appears only if
            // there is room. Storage visibility is decided later by
            // validateCheckedItemsForStorage.
            mode.getMenuInflater().inflate(R.menu.chat_activity_action_mode_menu, menu);
            MenuItem reply = menu.findItem(R.id.chat_menu_reply);
            MenuItem delete = menu.findItem(R.id.chat_menu_delete);
            MenuItem copy = menu.findItem(R.id.chat_menu_copy);
            MenuItem forward = menu.findItem(R.id.chat_menu_forward);
            MenuItem info = menu.findItem(R.id.chat_menu_message_info);

            reply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            forward.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Menu visibility is changed directly on mode.getMenu() elsewhere, followed by
            // invalidate(), so nothing is changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            // Every handled item calls mode.finish(), which runs onDestroyActionMode and clears
            // mCheckedItems. The abstract callbacks therefore get the live map only for the length
            // of the call. Delete finishes the mode only from its dialog buttons, so the selection
            // stays while the dialog is open.
            switch (item.getItemId()) {
                case R.id.chat_menu_delete:

                    // With several messages selected, only "delete for me" is offered, whatever
                    // each message's direction.
                    if (mCheckedItems.size() > 1) {
                        // Multiple messages
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                .setMessage(R.string.group_chat_delete_selection)
                                .setPositiveButton(R.string.group_chat_message_delete_for_me, (dialog, which) -> {
                                    deleteSelectedMessages(mCheckedItems);
                                    mode.finish();
                                })
                                .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    mode.finish();
                                });
                        alertDialogBuilder.show();
                    } else {
                        // Check if the selected message is outgoing
                        Map.Entry<Integer, String> entry = mCheckedItems.entrySet().iterator().next();
                        String message = entry.getValue();
                        String messageDirection = message.split("\t")[1];

                        // Direction "1" marks the user's own message, which alone gets the "delete
                        // for everyone" choice besides local deletion.
                        if (messageDirection.equals(String.valueOf(1))) {
                            // It is the message originator
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_chat_delete_message)
                                    .setPositiveButton(R.string.group_chat_message_delete_for_everyone, (dialog, which) -> {
                                        deleteSelectedMessagesRemotely(mCheckedItems);
                                        mode.finish();
                                    })
                                    .setNegativeButton(R.string.group_chat_message_delete_for_me, (dialog, which) -> {
                                        deleteSelectedMessages(mCheckedItems);
                                        mode.finish();
                                    })
                                    .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                        mode.finish();
                                    });
                            alertDialogBuilder.show();
                        } else {
                            // It is not the message originator
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_chat_delete_message)
                                    .setPositiveButton(R.string.group_chat_message_delete_for_me, (dialog, which) -> {
                                        deleteSelectedMessages(mCheckedItems);
                                        mode.finish();
                                    })
                                    .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                        mode.finish();
                                    });
                            alertDialogBuilder.show();
                        }
                    }
                    return true;
                // The copy item is only visible when every selected message is text; see
                // validateCheckedItemsForCopy.
                case R.id.chat_menu_copy:
                    copyItemsToClipboard(mCheckedItems);
                    mode.finish();
                    return true;
                // This item is visible only when every selected message is a file message, as
                // decided by validateCheckedItemsForStorage.
                case R.id.chat_menu_storage:
                    moveSelectedFileMessagesToSecure(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_forward:
                    forwardSelectedMessages(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_reply:
                    replyToMessage(mCheckedItems);
                    mode.finish();
                    return true;
                // showMessageInfo hands outgoing messages to messageInfo and shows its own dialog
                // for incoming ones.
                case R.id.chat_menu_message_info:
                    showMessageInfo(mCheckedItems);
                    mode.finish();
                    return true;
            }
            // Ids not listed above are left unhandled and the mode stays open.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every mode finish. It clears the selection state, and notifyDataSetChanged
            // rebinds all rows so the highlight colour is removed.
            isInActionMode = false;
            mActionMode = null;
            mCheckedItems.clear();
            notifyDataSetChanged();
        }
    };

    private ActionMode mActionMode;

    /**
     * activityContext must be an Activity, because startMessageActionMode casts it to start the
     * action mode. The four media subfolders are built by string concatenation under
     * chatroomFilesDirectory and created if missing.
     */
    public GroupChatRoomAdapter(Context activityContext, List<String> messages, File chatroomFilesDirectory, File cacheDirectory, FileTransferListener fileTransferListener, String selectedXMPPAddress, ContactsProvider cManager) {
        mContactsManagerInstance = cManager;
        mRecipientJid = selectedXMPPAddress;

        mMessages = messages;
        mActivityContext = new WeakReference<>(activityContext);

        mFilesDirectory = chatroomFilesDirectory;
        mCacheDirectory = cacheDirectory;
        // Each subfolder path is the files directory plus a fixed suffix, such as "/documents/".
        // File normalises the trailing slash away.
        mDocumentDirectory = new File(mFilesDirectory + "/documents/");
        mImagesDirectory = new File(mFilesDirectory + "/images/");
        mVoiceNoteDirectory = new File(mFilesDirectory + "/audio/");
        mVideosDirectory = new File(mFilesDirectory + "/videos/");

        mFileTransferListener = fileTransferListener;

        alphaPulseAnimation = AnimationUtils.loadAnimation(activityContext, R.anim.alpha_pulse);

        // Pixel sizes and colours are read once here and reused on every bind instead of being
        // looked up per row.
        mChatMessageMargin = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.chat_message_margin);
        mChatMessagePadding = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.recommended_margin);
        mChatMessagePrimaryTextSize = mActivityContext.get().getResources().getDimension(R.dimen.primary_text);
        mChatMessageSecondaryTextSize = mActivityContext.get().getResources().getDimension(R.dimen.secondary_text);

        mMsgOutgoingBg = ContextCompat.getColor(activityContext, R.color.msg_outgoing_background);
        mMsgIncomingBg = ContextCompat.getColor(activityContext, R.color.msg_incoming_background);
        mBlue = ContextCompat.getColor(activityContext, R.color.light_blue);
        mGrey = ContextCompat.getColor(activityContext, R.color.grey);
        mTextColor = ContextCompat.getColor(activityContext, R.color.default_text);
        mViber = (Vibrator) activityContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Reads the own username from the "ntqPrefs" preferences (mode 0, private), defaulting to
        // "". It is compared with reply originators and sent with resend requests.
        mUsername = mActivityContext.get().getSharedPreferences("ntqPrefs", 0)
                .getString("username", "");
        mDomain = activityContext.getString(R.string.default_domain);

        // Both lookups share one try. If the storage key throws, mLc is never assigned. The
        // failure is recorded with Crashlytics and construction continues.
        try {
            mStorageKey = PasswordStore.getInstance(mActivityContext.get()).getSecureStorageKey();
            mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The player is created up front on the music stream (loudspeaker).
        // setMediaPlayerAudioStream later moves it to the voice-call stream when the proximity
        // sensor is near.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioFileUri = new ArrayList<>();

        // mkdir creates only the last path element, so the files directory must be created before
        // its four subfolders. Results are ignored; a failed mkdir shows up later as missing
        // files.
        if (!mFilesDirectory.exists()) {
            mFilesDirectory.mkdir();
        }

        if (!mDocumentDirectory.exists()) {
            mDocumentDirectory.mkdir();
        }

        if (!mImagesDirectory.exists()) {
            mImagesDirectory.mkdir();
        }

        if (!mVoiceNoteDirectory.exists()) {
            mVoiceNoteDirectory.mkdir();
        }

        if (!mVideosDirectory.exists()) {
            mVideosDirectory.mkdir();
        }

        // Any result other than SUCCESS, such as missing, disabled or outdated services, switches
        // location messages to the Huawei map layout. It is checked once per adapter.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivityContext.get()) != ConnectionResult.SUCCESS) {
            isGoogleAvailable = false;
        }
    }

    /**
     * Clears earlier markers and moves the camera to zoom level 15. It then adds one marker titled
     * with the sender name and forces the normal map type.
     */
    private static void setMapCoOrdinates(GoogleMap map, LatLng coOrdinates, String sender) {
        map.clear();
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(coOrdinates, 15f));
        map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                .position(coOrdinates)
                .title(sender));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Same steps as setMapCoOrdinates, using the Huawei map classes.
     */
    private static void setMapCoOrdinatesHMS(com.huawei.hms.maps.HuaweiMap map, com.huawei.hms.maps.model.LatLng coOrdinates, String sender) {
        map.clear();
        map.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(coOrdinates, 15f));
        map.addMarker(new com.huawei.hms.maps.model.MarkerOptions()
                .position(coOrdinates)
                .title(sender));
        map.setMapType(com.huawei.hms.maps.HuaweiMap.MAP_TYPE_NORMAL);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RootViewHolder holder;
        View parentView;
        // The view type comes from getItemViewType, that is from the payload. Tags 1 to 4 record
        // which layout flavour each row was inflated with.
        switch (viewType) {
            case Utils.TEXT_MESSAGE_TYPE:
                parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                parentView.setTag(1);
                holder = new TextMessageViewHolder(parentView);
                break;
            case Utils.FILE_MESSAGE_TYPE:
                parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_file_message, parent, false);
                parentView.setTag(2);
                holder = new FileMessageViewHolder(parentView);
                break;
            case Utils.LOCATION_MESSAGE_TYPE:
                parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_location_message, parent, false);
                parentView.setTag(3);
                holder = new LocationMessageViewHolder(parentView);
                // The Google holder is built first and then replaced when Play services are
                // missing. onBindViewHolder tests the same flag to choose its cast, so the two
                // must agree.
                if (!isGoogleAvailable) {
                    parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_location_message_hms, parent, false);
                    holder = new LocationMessageViewHolderHMS(parentView);
                }
                break;
            // Deleted and undecryptable messages reuse the text layout. onBindViewHolder styles
            // them grey and italic.
            case Utils.DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE:
                parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                parentView.setTag(4);
                holder = new TextMessageViewHolder(parentView);
                break;
            // Unknown types fall back to a text row, but onBindViewHolder's switch has no case for
            // them, so such rows stay unfilled.
            default:
                // Default to text
                parentView = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                parentView.setTag(1);
                holder = new TextMessageViewHolder(parentView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only RootViewHolder subclasses.
        final RootViewHolder aHolder = (RootViewHolder) holder;
        // Keeps this holder out of the recycled pool, so map instances, listeners and layout rules
        // set here are not handed to another position. Scrolling therefore inflates new holders
        // instead of reusing old ones.
        aHolder.setIsRecyclable(false);

        // Precondition: the line has seven non-empty fields. String.split drops trailing empty
        // fields, and a shorter array makes the index-5 or index-6 lookup below throw.
        String message = mMessages.get(position);

        final String messageId = message.split("\t")[0];
        String messageDirection = message.split("\t")[1];
        String user = message.split("\t")[2];
        String timestamp = message.split("\t")[3];
        String payload = message.split("\t")[4];
        String messageFileDownloadState = message.split("\t")[5];
        String messageFileDownloadErrorCount = message.split("\t")[6];

        // Built from the raw username before user may be replaced by a contact's full name.
        // Contact dialogs therefore always get an address.
        String recipientJId = user + "@" + mDomain;

        // Rebinding during action mode keeps selected rows highlighted. Every other row is reset
        // to transparent explicitly.
        if (isInActionMode && mCheckedItems.containsKey(Integer.valueOf(messageId))) {
            aHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
        } else {
            aHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));
        }

        // Handle click events
        aHolder.mCellRoot.setOnClickListener(v -> handleActionModeClick(aHolder, message));
        aHolder.mCellRoot.setOnLongClickListener(v -> {
            startMessageActionMode(aHolder, message);
            return true;
        });
        aHolder.mMessageCard.setOnClickListener(v -> handleActionModeClick(aHolder, message));
        aHolder.mMessageCard.setOnLongClickListener(v -> {
            startMessageActionMode(aHolder, message);
            return true;
        });

        // Set message colour
        if (messageDirection.equals(String.valueOf(1))) {
            aHolder.mMessageCard.setCardBackgroundColor(mMsgOutgoingBg);
        } else if (messageDirection.equals(String.valueOf(0))) {
            aHolder.mMessageCard.setCardBackgroundColor(mMsgIncomingBg);
        }

        // Set reply data (if reply message)
        String repliedMessageId = Utils.extractValueFromTag(payload, "reply");
        if (repliedMessageId.equals("")) {
            aHolder.setReplyMessage(null, null);
        } else {
            // Queries the database on every bind. A null result, when the original is no longer
            // stored, hides the reply strip.
            String repliedMessage = getMessageByMessageId(repliedMessageId);

            if (repliedMessage != null) {
                aHolder.setReplyMessage(repliedMessage, repliedMessageId);
            } else {
                aHolder.setReplyMessage(null, null);
            }
        }

        switch (aHolder.getItemViewType()) {
            case Utils.TEXT_MESSAGE_TYPE:
                holder = (TextMessageViewHolder) aHolder;
                String displayText;
                // Direction "2" is an informational line shown centred in blue with no sender,
                // time or status. Its click listeners are removed so it cannot be selected.
                if (messageDirection.equals(String.valueOf(2))) {
                    aHolder.mCellRoot.setOnClickListener(null);
                    aHolder.mCellRoot.setOnLongClickListener(null);
                    aHolder.mMessageCard.setOnClickListener(null);
                    aHolder.mMessageCard.setOnLongClickListener(null);

                    aHolder.mMessageCard.setCardBackgroundColor(mBlue);
                    ((TextMessageViewHolder) holder).mChatMessageStatus.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageUser.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageTime.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageText.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageInfo.setPadding(15, 0, 15, 15);
                    ((TextMessageViewHolder) holder).mChatMessageInfo.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextMessageViewHolder) holder).mChatMessageRoot.getLayoutParams();
                    params = setGroupCreatedParams(params);
                    ((TextMessageViewHolder) holder).mChatMessageRoot.setLayoutParams(params);

                    displayText = Utils.extractValueFromTag(payload, "message");
                    ((TextMessageViewHolder) holder).mChatMessageInfo.setText(displayText);
                } else if (messageDirection.equals(String.valueOf(1))) {
                    ((TextMessageViewHolder) holder).mChatMessageInfo.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageStatus.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageUser.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageTime.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageText.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageText.setTextColor(mTextColor);
                    ((TextMessageViewHolder) holder).mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessagePrimaryTextSize);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextMessageViewHolder) holder).mChatMessageRoot.getLayoutParams();
                    params = setOutgoingParams(params);
                    ((TextMessageViewHolder) holder).mChatMessageRoot.setLayoutParams(params);

                    displayText = Utils.extractValueFromTag(payload, "message");
                    // Status and time are looked up by the payload's messageID tag, not by the
                    // line's id field.
                    int msgstatus = getMessageStatus(Utils.extractValueFromTag(payload, "messageID"));
                    // Utils maps the status code to a label and a colour resource id, used as the
                    // badge text and tint.
                    AbstractMap.SimpleEntry<String, Integer> statusValues = Utils.getXMPPMessageStatus(msgstatus);
                    int attributeColor = ContextCompat.getColor(mActivityContext.get(), statusValues.getValue());
                    ViewCompat.setBackgroundTintList(((TextMessageViewHolder) holder).mChatMessageStatus, ColorStateList.valueOf(attributeColor));
                    ((TextMessageViewHolder) holder).mChatMessageStatus.setText(statusValues.getKey());

                    // Statuses 0 and -1 get a retry tap. getMessageStatus also returns 0 when no
                    // database row exists, so a missing row offers retry too.
                    if (msgstatus == 0 || msgstatus == -1) {
                        ((TextMessageViewHolder) holder).mChatMessageStatus.setOnClickListener(view -> {
                            // Taps are ignored unless the messaging service reports CONNECTED.
                            // When connected, the phone vibrates for 260 ms as feedback.
                            if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {

                                mViber.vibrate(260);

                                // Send-queue entry: payload, room address, the stored messageID
                                // (not a fresh one), two unused nulls, own username and domain.
                                XMPPConnection.addXMPPMessageToSendQueue(new String[]{
                                        payload,
                                        mRecipientJid,
                                        Utils.extractValueFromTag(payload, "messageID"),
                                        null,
                                        null,
                                        mUsername,
                                        mDomain
                                });
                            }
                        });
                    }

                    // The database's local time replaces the line's timestamp for own messages
                    // when a row exists.
                    String messagetime = getMessageTimestamp(Utils.extractValueFromTag(payload, "messageID"));
                    if (messagetime != null) {
                        timestamp = messagetime;
                    }
                } else {
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(user);
                    if (contact != null) {
                        user = contact.getFullName();
                    }
                    ((TextMessageViewHolder) holder).mChatMessageInfo.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageStatus.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatMessageUser.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageUser.setText(user);
                    ((TextMessageViewHolder) holder).mChatMessageTime.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageText.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatMessageText.setTextColor(mTextColor);
                    ((TextMessageViewHolder) holder).mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessagePrimaryTextSize);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextMessageViewHolder) holder).mChatMessageRoot.getLayoutParams();
                    params = setIncomingParams(params);
                    ((TextMessageViewHolder) holder).mChatMessageRoot.setLayoutParams(params);

                    displayText = Utils.extractValueFromTag(payload, "message");

                    // Effectively final copies of user and contact are needed for the lambda
                    // below.
                    final String userName = user;
                    final LinphoneContact contact_user = contact;
                    ((TextMessageViewHolder) holder).mChatMessageUser.setOnClickListener(v -> displayContactActionDialog(recipientJId, userName, contact_user));
                }
                // Timestamps are milliseconds and getDateTimeString takes seconds; for example
                // 90500 becomes 90. A non-numeric timestamp throws NumberFormatException here.
                long seconds = (Long.parseLong(timestamp) / 1000);
                ((TextMessageViewHolder) holder).mChatMessageTime.setText(Utils.getDateTimeString(seconds));
                ((TextMessageViewHolder) holder).mChatMessageText.setText(displayText);

                // Display the forwarded data if the message was forwarded
                if (Utils.extractValueFromTag(payload, "forward").equals("1")) {
                    ((TextMessageViewHolder) holder).mChatMessageForwarded.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder) holder).mChatForwardedIcon.setVisibility(View.VISIBLE);
                } else {
                    ((TextMessageViewHolder) holder).mChatMessageForwarded.setVisibility(View.GONE);
                    ((TextMessageViewHolder) holder).mChatForwardedIcon.setVisibility(View.GONE);
                }

                break;
            // Deleted or undecryptable messages show their sender and time, with the payload's
            // message text in smaller grey italics.
            case Utils.DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE: {
                holder = (TextMessageViewHolder) aHolder;
                LinphoneContact contact = mContactsManagerInstance.findContactByUsername(user);
                if (contact != null) {
                    user = contact.getFullName();
                }
                ((TextMessageViewHolder) holder).mChatMessageStatus.setVisibility(View.GONE);
                ((TextMessageViewHolder) holder).mChatMessageUser.setVisibility(View.VISIBLE);
                ((TextMessageViewHolder) holder).mChatMessageUser.setText(user);
                ((TextMessageViewHolder) holder).mChatMessageTime.setVisibility(View.VISIBLE);
                ((TextMessageViewHolder) holder).mChatMessageText.setTextColor(mGrey);
                ((TextMessageViewHolder) holder).mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessageSecondaryTextSize);
                ((TextMessageViewHolder) holder).mChatMessageText.setTypeface(((TextMessageViewHolder) holder).mChatMessageText.getTypeface(), Typeface.ITALIC);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextMessageViewHolder) holder).mChatMessageRoot.getLayoutParams();
                // Own messages are aligned right without a sender name, and no resend is offered.
                if (messageDirection.equals(String.valueOf(1))) {
                    ((TextMessageViewHolder) holder).mChatMessageUser.setVisibility(View.GONE);
                    params = setOutgoingParams(params);
                    ((TextMessageViewHolder) holder).mChatMessageRoot.setLayoutParams(params);
                } else {
                    params = setIncomingParams(params);
                    ((TextMessageViewHolder) holder).mChatMessageRoot.setLayoutParams(params);

                    // Offer a resend request and an explanation for failed messages
                    if (getMessageStatus(Utils.extractValueFromTag(payload, "messageID")) == -1) {
                        ((TextMessageViewHolder) holder).mChatMessageResend.setVisibility(View.VISIBLE);
                        ((TextMessageViewHolder) holder).mChatMessageResend.setOnClickListener(view -> {
                            if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {

                                mViber.vibrate(260);

                                // The resend request has a null payload, a new random UUID as its
                                // own id, the failed message's id, and the "db:resend" marker. It
                                // goes to the original sender's personal address instead of the
                                // room.
                                XMPPConnection.addXMPPMessageToSendQueue(new String[]{
                                        null,
                                        message.split("\t")[2] + "@" + mActivityContext.get().getString(R.string.default_domain),
                                        UUID.randomUUID().toString(),
                                        Utils.extractValueFromTag(payload, "messageID"),
                                        "db:resend",
                                        mUsername,
                                        mDomain
                                });
                            }
                        });

                        ((TextMessageViewHolder) holder).mChatMessageLearnMore.setVisibility(View.VISIBLE);
                        ((TextMessageViewHolder) holder).mChatMessageLearnMore.setOnClickListener(v -> {
                            new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_chat_dialog_decryption_failed_learn_more)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                                    .show();
                        });
                    }

                    final String userName = user;
                    ((TextMessageViewHolder) holder).mChatMessageText.setOnClickListener(view -> displayContactActionDialog(recipientJId, userName, contact));
                }

                // This type always uses the line's own timestamp; the database time is not
                // consulted.
                String groupText = Utils.extractValueFromTag(payload, "message");
                long groupTextSeconds = (Long.parseLong(timestamp) / 1000);
                ((TextMessageViewHolder) holder).mChatMessageTime.setText(Utils.getDateTimeString(groupTextSeconds));
                ((TextMessageViewHolder) holder).mChatMessageText.setText(groupText);
                break;
            }
            case Utils.LOCATION_MESSAGE_TYPE:
                // The Google branch; the Huawei branch below repeats the same steps with Huawei
                // map types.
                if (isGoogleAvailable) {
                    holder = (LocationMessageViewHolder) aHolder;
                    String lat = Utils.extractValueFromTag(payload, "lat");
                    String lng = Utils.extractValueFromTag(payload, "long");

                    // "lat" and "long" must parse as doubles. A missing tag leaves the map empty.
                    LatLng location = null;
                    try {
                        location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Own locations use a placeholder sender string as the marker title and show
                    // the delivery status badge.
                    if (messageDirection.equals(String.valueOf(1))) {
                        user = mActivityContext.get().getString(R.string.placeholder_chat_message_sender);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LocationMessageViewHolder) holder).mChatLocationRoot.getLayoutParams();
                        params = setOutgoingParams(params);
                        ((LocationMessageViewHolder) holder).mChatLocationRoot.setLayoutParams(params);
                        ((LocationMessageViewHolder) holder).mChatLocationMessageStatus.setVisibility(View.VISIBLE);

                        int msgstatus = getMessageStatus(Utils.extractValueFromTag(payload, "messageID"));
                        AbstractMap.SimpleEntry<String, Integer> statusValues = Utils.getXMPPMessageStatus(msgstatus);
                        int attributeColor = ContextCompat.getColor(mActivityContext.get(), statusValues.getValue());
                        ViewCompat.setBackgroundTintList(((LocationMessageViewHolder) holder).mChatLocationMessageStatus, ColorStateList.valueOf(attributeColor));
                        ((LocationMessageViewHolder) holder).mChatLocationMessageStatus.setText(statusValues.getKey());

                        String messagetime = getMessageTimestamp(Utils.extractValueFromTag(payload, "messageID"));
                        if (messagetime != null) {
                            timestamp = messagetime;
                        }
                    } else {
                        // Incoming locations show the sender's contact name, or the raw username,
                        // and make it tappable.
                        LinphoneContact contact = mContactsManagerInstance.findContactByUsername(user);
                        if (contact != null) {
                            user = contact.getFullName();
                        }
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LocationMessageViewHolder) holder).mChatLocationRoot.getLayoutParams();
                        params = setIncomingParams(params);
                        ((LocationMessageViewHolder) holder).mChatLocationRoot.setLayoutParams(params);
                        ((LocationMessageViewHolder) holder).mChatLocationMessageStatus.setVisibility(View.GONE);

                        ((LocationMessageViewHolder) holder).mChatLocationUser.setVisibility(View.VISIBLE);
                        ((LocationMessageViewHolder) holder).mChatLocationUser.setText(user);

                        final String userName = user;
                        final LinphoneContact contact_user = contact;
                        ((LocationMessageViewHolder) holder).mChatLocationUser.setOnClickListener(v -> displayContactActionDialog(recipientJId, userName, contact_user));
                    }

                    ((LocationMessageViewHolder) holder).mChatLocationMessageProgress.setVisibility(View.VISIBLE);
                    // Unparseable coordinates clear any earlier marker rather than leaving a stale
                    // location.
                    if (location == null) {
                        if (((LocationMessageViewHolder) holder).mMap != null) ((LocationMessageViewHolder) holder).mMap.clear();
                        ((LocationMessageViewHolder) holder).mChatLocationMessageProgress.setVisibility(View.GONE);
                    } else if (((LocationMessageViewHolder) holder).mMap == null) {
                        ((LocationMessageViewHolder) holder).initMapView(location, user);
                    } else {
                        // A map already exists in this holder, so it is repositioned at once.
                        setMapCoOrdinates(((LocationMessageViewHolder) holder).mMap, location, user);
                        ((LocationMessageViewHolder) holder).mChatLocationMessageProgress.setVisibility(View.GONE);
                    }

                    long locationSeconds = (Long.parseLong(timestamp) / 1000);
                    ((LocationMessageViewHolder) holder).mChatLocationMessageTime.setText(Utils.getDateTimeString(locationSeconds));

                    // Display additional data if the message was forwarded
                    if (Utils.extractValueFromTag(payload, "forward").equals("1")) {
                        ((LocationMessageViewHolder) holder).mChatLocationMessageForwarded.setVisibility(View.VISIBLE);
                        ((LocationMessageViewHolder) holder).mChatLocationForwardedIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((LocationMessageViewHolder) holder).mChatLocationMessageForwarded.setVisibility(View.GONE);
                        ((LocationMessageViewHolder) holder).mChatLocationForwardedIcon.setVisibility(View.GONE);
                    }
                } else {
                    // Mirrors the Google branch using the Huawei holder, LatLng and map types.
                    holder = (LocationMessageViewHolderHMS) aHolder;
                    String lat = Utils.extractValueFromTag(payload, "lat");
                    String lng = Utils.extractValueFromTag(payload, "long");

                    com.huawei.hms.maps.model.LatLng location = null;
                    try {
                        location = new com.huawei.hms.maps.model.LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (messageDirection.equals(String.valueOf(1))) {
                        user = mActivityContext.get().getString(R.string.placeholder_chat_message_sender);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LocationMessageViewHolderHMS) holder).mChatLocationRoot.getLayoutParams();
                        params = setOutgoingParams(params);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationRoot.setLayoutParams(params);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageStatus.setVisibility(View.VISIBLE);

                        int msgstatus = getMessageStatus(Utils.extractValueFromTag(payload, "messageID"));
                        AbstractMap.SimpleEntry<String, Integer> statusValues = Utils.getXMPPMessageStatus(msgstatus);
                        int attributeColor = ContextCompat.getColor(mActivityContext.get(), statusValues.getValue());
                        ViewCompat.setBackgroundTintList(((LocationMessageViewHolderHMS) holder).mChatLocationMessageStatus, ColorStateList.valueOf(attributeColor));
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageStatus.setText(statusValues.getKey());

                        String messagetime = getMessageTimestamp(Utils.extractValueFromTag(payload, "messageID"));
                        if (messagetime != null) {
                            timestamp = messagetime;
                        }
                    } else {
                        LinphoneContact contact = mContactsManagerInstance.findContactByUsername(user);
                        if (contact != null) {
                            user = contact.getFullName();
                        }
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LocationMessageViewHolderHMS) holder).mChatLocationRoot.getLayoutParams();
                        params = setIncomingParams(params);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationRoot.setLayoutParams(params);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageStatus.setVisibility(View.GONE);

                        ((LocationMessageViewHolderHMS) holder).mChatLocationUser.setVisibility(View.VISIBLE);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationUser.setText(user);

                        final String userName = user;
                        final LinphoneContact contact_user = contact;
                        ((LocationMessageViewHolderHMS) holder).mChatLocationUser.setOnClickListener(v -> displayContactActionDialog(recipientJId, userName, contact_user));
                    }

                    ((LocationMessageViewHolderHMS) holder).mChatLocationMessageProgress.setVisibility(View.VISIBLE);
                    if (location == null) {
                        if (((LocationMessageViewHolderHMS) holder).mMap != null) ((LocationMessageViewHolderHMS) holder).mMap.clear();
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageProgress.setVisibility(View.GONE);
                    } else if (((LocationMessageViewHolderHMS) holder).mMap == null) {
                        ((LocationMessageViewHolderHMS) holder).initMapView(location, user);
                    } else {
                        setMapCoOrdinatesHMS(((LocationMessageViewHolderHMS) holder).mMap, location, user);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageProgress.setVisibility(View.GONE);
                    }

                    long locationSeconds = (Long.parseLong(timestamp) / 1000);
                    ((LocationMessageViewHolderHMS) holder).mChatLocationMessageTime.setText(Utils.getDateTimeString(locationSeconds));

                    // Display additional data if the message was forwarded
                    if (Utils.extractValueFromTag(payload, "forward").equals("1")) {
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageForwarded.setVisibility(View.VISIBLE);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationForwardedIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((LocationMessageViewHolderHMS) holder).mChatLocationMessageForwarded.setVisibility(View.GONE);
                        ((LocationMessageViewHolderHMS) holder).mChatLocationForwardedIcon.setVisibility(View.GONE);
                    }
                }
                break;
            case Utils.FILE_MESSAGE_TYPE:
                holder = (FileMessageViewHolder) aHolder;
                String url = Utils.extractValueFromTag(payload, "url");
                String filename = Utils.extractValueFromTag(payload, "fileName");
                String filenameMimeType = Utils.extractValueFromTag(payload, "mimeType");
                String fileSizeString = Utils.extractValueFromTag(payload, "fileSize");
                // A missing size counts as 0 bytes; a non-numeric one throws
                // NumberFormatException.
                long fileSize = 0;
                if (!fileSizeString.isEmpty()) {
                    fileSize = Long.parseLong(fileSizeString);
                }

                if (messageDirection.equals(String.valueOf(1))) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((FileMessageViewHolder) holder).mChatFileMessageRoot.getLayoutParams();
                    params = setOutgoingParams(params);
                    ((FileMessageViewHolder) holder).mChatFileMessageRoot.setLayoutParams(params);
                    ((FileMessageViewHolder) holder).mChatFileMessageProgress.setProgress(0);
                    ((FileMessageViewHolder) holder).mChatFileMessageProgress.setVisibility(View.GONE);
                    ((FileMessageViewHolder) holder).mChatFileErrorText.setVisibility(View.GONE);
                    ((FileMessageViewHolder) holder).mChatFileStatus.setVisibility(View.VISIBLE);
                    ((FileMessageViewHolder) holder).mChatFileUser.setVisibility(View.GONE);

                    int msgstatus = getMessageStatus(Utils.extractValueFromTag(payload, "messageID"));
                    AbstractMap.SimpleEntry<String, Integer> statusValues = Utils.getXMPPMessageStatus(msgstatus);
                    int attributeColor = ContextCompat.getColor(mActivityContext.get(), statusValues.getValue());
                    ViewCompat.setBackgroundTintList(((FileMessageViewHolder) holder).mChatFileStatus, ColorStateList.valueOf(attributeColor));
                    ((FileMessageViewHolder) holder).mChatFileStatus.setText(statusValues.getKey());

                    String messagetime = getMessageTimestamp(Utils.extractValueFromTag(payload, "messageID"));
                    if (messagetime != null) {
                        timestamp = messagetime;
                    }

                    // Concatenated without separators, so Utils.directoryForType must supply the
                    // slashes around the type folder.
                    File fileForMessage = new File(mFilesDirectory + Utils.directoryForType(filenameMimeType) + filename);

                    if (fileForMessage.exists()) {
                        // An empty url on an own file means no download URL is recorded yet, so
                        // the upload is resumed or started from the cache copy.
                        if (url.isEmpty()) {
                            ((FileMessageViewHolder) holder).mChatFileMessageProgress.setVisibility(View.VISIBLE);
                            File cacheFile = new File(mCacheDirectory + "/" + filename);
                            if (cacheFile.exists()) {
                                // Transfer key format: file name, message id and room address
                                // joined by "@", for example "clip.mp4@42@" followed by the room
                                // address.
                                String recipientJIDanID = filename + "@" + messageId + "@" + mRecipientJid;
                                FileUploadTask uploadTask = new FileUploadTask(mFileTransferListener, cacheFile, Integer.parseInt(messageId), recipientJIDanID, mActivityContext.get());
                                // updateActiveFileTransfer returns true when a transfer with this
                                // key is already running and now reports to this listener. Only
                                // otherwise is a new upload started, so repeated binds do not
                                // upload twice.
                                if (!LinphoneManager.updateActiveFileTransfer(recipientJIDanID, mFileTransferListener)) {
                                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mRecipientJid);
                                }
                            }
                        } else {
                            ((FileMessageViewHolder) holder).mChatFileMessageProgress.setVisibility(View.GONE);
                        }
                        // Mime types are matched by substring, so any type containing "image" or
                        // "video" gets the thumbnail container.
                        if (filenameMimeType.contains("image") || filenameMimeType.contains("video")) {
                            ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
                            ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                            ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.GONE);

                            ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setOnClickListener(view -> viewFile(fileForMessage));
                            ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setOnLongClickListener(view -> {
                                startMessageActionMode(aHolder, message);
                                return true;
                            });

                            if (filenameMimeType.contains("video")) {
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.VISIBLE);
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnClickListener(view -> viewFile(fileForMessage));
                            } else {
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.GONE);
                            }

                            // Only images with auto-load on get a real thumbnail. Videos, and
                            // images with auto-load off, show a dark placeholder with a play or
                            // image icon that opens the file and also starts selection on long
                            // press.
                            if (!mAutoLoadThumbnails || !filenameMimeType.contains("image")) {
                                ((FileMessageViewHolder) holder).mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.VISIBLE);
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setImageResource(filenameMimeType.contains("image") ? R.drawable.ic_image_white_24dp : R.drawable.ic_play_arrow_white_36dp);
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnClickListener(view -> viewFile(fileForMessage));
                                ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnLongClickListener(view -> {
                                    startMessageActionMode(aHolder, message);
                                    return true;
                                });
                            } else {
                                // Glide shows the thumbnail colour while loading and on error.
                                Glide.with(mActivityContext.get()).load(fileForMessage).apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail)).into(((FileMessageViewHolder) holder).mChatFileMessageThumbnail);
                            }
                        } else if (filenameMimeType.contains("audio")) {
                            bindAudioViewHolder(((FileMessageViewHolder) holder), messageId, fileForMessage);
                        } else {
                            ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                            ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                            ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.VISIBLE);
                            ((FileMessageViewHolder) holder).mChatFileMessageIcon.setText(Utils.getIconText(filenameMimeType));
                            ((FileMessageViewHolder) holder).mChatFileName.setText(filename);
                            String sizeString = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                            ((FileMessageViewHolder) holder).mChatFileSize.setText(sizeString);

                            ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setOnClickListener(view -> viewFile(fileForMessage));
                        }
                    } else {
                        ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileErrorText.setVisibility(View.VISIBLE);
                        ((FileMessageViewHolder) holder).mChatFileErrorText.setText(R.string.file_deleted);
                    }
                } else {
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(user);
                    if (contact != null) {
                        user = contact.getFullName();
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((FileMessageViewHolder) holder).mChatFileMessageRoot.getLayoutParams();
                    params = setIncomingParams(params);
                    ((FileMessageViewHolder) holder).mChatFileMessageRoot.setLayoutParams(params);

                    ((FileMessageViewHolder) holder).mChatFileStatus.setVisibility(View.GONE);
                    ((FileMessageViewHolder) holder).mChatFileMessageProgress.setProgress(0);
                    ((FileMessageViewHolder) holder).mChatFileMessageProgress.setVisibility(View.GONE);
                    ((FileMessageViewHolder) holder).mChatFileUser.setVisibility(View.VISIBLE);
                    ((FileMessageViewHolder) holder).mChatFileUser.setText(user);

                    final String userName = user;
                    final LinphoneContact contact_user = contact;
                    ((FileMessageViewHolder) holder).mChatFileUser.setOnClickListener(v -> displayContactActionDialog(recipientJId, userName, contact_user));

                    // An incoming file with no URL cannot be fetched, so only an error text is
                    // shown.
                    if (url.isEmpty()) {
                        ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                        ((FileMessageViewHolder) holder).mChatFileErrorText.setText(R.string.error_no_download_url);
                        ((FileMessageViewHolder) holder).mChatFileErrorText.setVisibility(View.VISIBLE);
                    } else {
                        File downloadDirectoryFile = new File(mFilesDirectory + Utils.directoryForType(filenameMimeType));
                        File fileForMessage = new File(downloadDirectoryFile + "/" + filename);

                        ((FileMessageViewHolder) holder).mChatFileMessageAction.setEnabled(true);
                        // Any state other than DOWNLOAD_COMPLETE shows the download button with
                        // auto-download allowed (showErrorMessage true).
                        if (messageFileDownloadState == null || !messageFileDownloadState.equals("DOWNLOAD_COMPLETE")) {
                            createDownloadButton(filename, payload, url, downloadDirectoryFile, (FileMessageViewHolder) holder, messageId, fileSize, true);
                        } else if (isInsideDirectory(fileForMessage, downloadDirectoryFile) && fileForMessage.exists()) {
                            ((FileMessageViewHolder) holder).mChatFileErrorText.setVisibility(View.GONE);
                            ((FileMessageViewHolder) holder).mChatFileMessageActionDownload.clearAnimation();
                            ((FileMessageViewHolder) holder).mChatFileMessageActionDownload.setVisibility(View.GONE);

                            if (filenameMimeType.contains("image") || filenameMimeType.contains("video")) {
                                ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                                ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                                ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);

                                ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setOnClickListener(view -> viewFile(fileForMessage));
                                ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setOnLongClickListener(view -> {
                                    startMessageActionMode(aHolder, message);
                                    return true;
                                });

                                if (filenameMimeType.contains("video")) {
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.VISIBLE);
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnClickListener(view -> viewFile(fileForMessage));
                                } else {
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.GONE);
                                }

                                if (!mAutoLoadThumbnails || !filenameMimeType.contains("image")) {
                                    ((FileMessageViewHolder) holder).mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setVisibility(View.VISIBLE);
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setImageResource(filenameMimeType.contains("image") ? R.drawable.ic_image_white_24dp : R.drawable.ic_play_arrow_white_36dp);
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnClickListener(view -> viewFile(fileForMessage));
                                    ((FileMessageViewHolder) holder).mChatFileMessageAction.setOnLongClickListener(view -> {
                                        startMessageActionMode(aHolder, message);
                                        return true;
                                    });
                                } else {
                                    // Image file:
                                    Glide.with(mActivityContext.get()).load(fileForMessage).apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail)).into(((FileMessageViewHolder) holder).mChatFileMessageThumbnail);
                                }
                            } else if (filenameMimeType.contains("audio")) {
                                bindAudioViewHolder(((FileMessageViewHolder) holder), messageId, fileForMessage);
                            } else {
                                ((FileMessageViewHolder) holder).mChatFileAudioContainer.setVisibility(View.GONE);
                                ((FileMessageViewHolder) holder).mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                                ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setVisibility(View.VISIBLE);
                                ((FileMessageViewHolder) holder).mChatFileMessageIcon.setText(Utils.getIconText(filenameMimeType));
                                ((FileMessageViewHolder) holder).mChatFileName.setText(filename);
                                String sizeString = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                                ((FileMessageViewHolder) holder).mChatFileSize.setText(sizeString);

                                ((FileMessageViewHolder) holder).mChatFileMessageNoThumbContainer.setOnClickListener(view -> viewFile(fileForMessage));
                            }
                        } else {
                            // Marked complete, but the file is missing or outside its folder: the
                            // download button is offered again, without auto-download and without
                            // the invalid-crypto text.
                            createDownloadButton(filename, payload, url, downloadDirectoryFile, (FileMessageViewHolder) holder, messageId, fileSize, false);
                        }
                    }
                }
                // Milliseconds to seconds, as for text rows; for example 90500 becomes 90.
                long fileseconds = (Long.parseLong(timestamp) / 1000);
                ((FileMessageViewHolder) holder).mChatFileTime.setText(Utils.getDateTimeString(fileseconds));

                // Display additional data if the message was forwarded
                if (Utils.extractValueFromTag(payload, "forward").equals("1")) {
                    ((FileMessageViewHolder) holder).mChatFileMessageDescription.setText(R.string.chat_forwarded_text);
                    ((FileMessageViewHolder) holder).mChatFileDescriptionIcon.setImageResource(R.drawable.ic_forward);
                    ((FileMessageViewHolder) holder).mChatFileMessageDescription.setVisibility(View.VISIBLE);
                    ((FileMessageViewHolder) holder).mChatFileDescriptionIcon.setVisibility(View.VISIBLE);
                } else if (Utils.extractValueFromTag(payload, "screenShot").equals("true")) {
                    ((FileMessageViewHolder) holder).mChatFileMessageDescription.setText(R.string.chat_screenshot_text);
                    ((FileMessageViewHolder) holder).mChatFileDescriptionIcon.setImageResource(R.drawable.ic_screenshot);
                    ((FileMessageViewHolder) holder).mChatFileMessageDescription.setVisibility(View.VISIBLE);
                    ((FileMessageViewHolder) holder).mChatFileDescriptionIcon.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Each bind first resets the audio controls to idle and then restores the playing state only
     * if this message is the one loaded in the player.
     */
    private void bindAudioViewHolder(final FileMessageViewHolder holder, final String msgStorageId, final File fileForMessage) {
        holder.mChatFileAudioContainer.setVisibility(View.VISIBLE);
        holder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
        holder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
        holder.mChatFileAudioSeekbar.setProgress(0);
        holder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
        holder.mChatFileAudioSeekbar.setEnabled(false);
        holder.mChatFileAudioTotalTime.setVisibility(View.GONE);
        holder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);

        // msgStorageId is the line's id field and must be numeric, or parseInt throws.
        if (mCurrentAudioMessage == Integer.parseInt(msgStorageId)) {
            // Audio file matches the player's data source
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                holder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            } else { // Audio file is playing
                holder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);
                holder.mChatFileAudioSeekbar.setEnabled(true);
                // Posts the existing updater again so progress updates resume after a rebind while
                // playing.
                mHandler.post(mAudioProgressUpdater);
            }
        } else {
            // Audio file doesn't match the data source
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mAudioProgressUpdater != null) {
                // Stop the progress updates
                mHandler.removeCallbacks(mAudioProgressUpdater);
            }
        }

        holder.mChatFileAudioAction.setOnClickListener(v -> {
            // With the player idle, this message becomes current and playback starts.
            // mediaPlayerStarted fires right away, before preparation finishes.
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                mCurrentAudioMessage = Integer.parseInt(msgStorageId);
                Utils.hlog(1, "about to play msg id: " + mCurrentAudioMessage);
                prepareAndPlayAudio(holder, fileForMessage);
                mediaPlayerStarted();
            } else {
                // Only the message that is playing can stop playback. While another message plays,
                // a tap here does nothing.
                if (mCurrentAudioMessage == Integer.parseInt(msgStorageId)) {
                    mMediaPlayer.stop();
                    mediaPlayerStopped();
                    // Stopping deletes the decrypted cache copy; mCurrentAudioMessage keeps its
                    // value until the next play or completion.
                    deleteDecryptedAudio();
                    holder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    holder.mChatFileAudioSeekbar.setActivated(false);
                    holder.mChatFileAudioSeekbar.setEnabled(false);
                    holder.mChatFileAudioSeekbar.setProgress(0);
                    holder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
                    holder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the download state for an incoming file that has not been downloaded yet. The key,
     * IV, originator, permissions and creation time all come from the payload. A missing
     * "permissions" or "creationTime" counts as 0; a non-numeric value throws.
     * showErrorMessage does two jobs: it allows auto-download, and it chooses whether the
     * invalid-crypto text is set.
     */
    private void createDownloadButton(final String filename, final String payload, final String filename_url, final File downloadFolder, final FileMessageViewHolder holder, final String msgStorageId, final long dataSize, boolean showErrorMessage) {
        // Utils.getUniqueFilename picks the target file inside the download folder; the
        // containment check below verifies it stays there.
        File file = Utils.getUniqueFilename(filename, downloadFolder);

        String cryptoKey = Utils.extractValueFromTag(payload, "key");
        String cryptoIv = Utils.extractValueFromTag(payload, "ivBase64");
        String originator = Utils.extractValueFromTag(payload, "originator");
        String rawPermissions = Utils.extractValueFromTag(payload, "permissions");
        String rawCreateDate = Utils.extractValueFromTag(payload, "creationTime");
        // Missing permissions or creation time count as 0; values such as "abc" throw
        // NumberFormatException.
        int filePermissions = !rawPermissions.isEmpty() ? Integer.parseInt(rawPermissions) : 0;
        long createDate = !rawCreateDate.isEmpty() ? Long.parseLong(rawCreateDate) : 0;

        SecureFileAttributes attributes = new SecureFileAttributes(filename, originator, createDate, filePermissions);
        SecureFileInfo secFileInfo = new SecureFileInfo(cryptoKey, cryptoIv, attributes, dataSize);

        // Puts the cell into its download state: a dark placeholder, no open action and the
        // download button visible.
        holder.mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
        holder.mChatFileMessageThumbnailContainer.setOnClickListener(null);
        holder.mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
        holder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
        holder.mChatFileAudioContainer.setVisibility(View.GONE);
        holder.mChatFileMessageAction.setEnabled(false);
        holder.mChatFileMessageActionDownload.setEnabled(true);
        holder.mChatFileMessageAction.setVisibility(View.GONE);
        holder.mChatFileMessageActionDownload.setVisibility(View.VISIBLE);

        Drawable downloadIcon = AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.ic_file_download_white_36dp);
        holder.mChatFileMessageActionDownload.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);

        String sizeString = Formatter.formatFileSize(mActivityContext.get(), dataSize);
        // The button's label is the formatted payload size, for example 1500000 shown as about
        // "1.5 MB" depending on locale.
        holder.mChatFileMessageActionDownload.setText(sizeString);

        // Needs a valid key/IV container and a target file inside the download folder; otherwise
        // the error branch runs.
        if (secFileInfo.isValidContainer() && isInsideDirectory(file, downloadFolder)) {
            SharedPreferences prefs = mActivityContext.get().getSharedPreferences("_chatSettings", 0);
            boolean autoDownloadEnabled = prefs.getBoolean(mActivityContext.get().getString(R.string.pref_key_auto_download), false);
            // The preference is in millions of bytes, multiplied with int arithmetic. The default
            // 32 gives 32,000,000 bytes, so a 40,000,000-byte file waits for a tap.
            int maxDownloadFileSize = prefs.getInt(mActivityContext.get().getString(R.string.pref_key_auto_download_max_size), 32) * 1000000;

            // The add is the last condition, so an id is recorded only when every other check
            // passes. It returns false on later binds, which stops a second automatic download.
            if (showErrorMessage && autoDownloadEnabled && dataSize <= maxDownloadFileSize && mAutoDownloadsStarted.add(Integer.valueOf(msgStorageId))) {
                holder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                // Removes any earlier tap handler so a tap cannot start a second download during
                // the automatic one.
                holder.mChatFileMessageActionDownload.setOnClickListener(null);

                SecureFileDownloadTask downloadTask = new SecureFileDownloadTask(mFileTransferListener, file, mStorageKey, secFileInfo, Integer.valueOf(msgStorageId), mActivityContext.get());

                holder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename_url);
            } else {
                // Manual download: the button is disabled after the tap so it cannot be started
                // twice from the same cell.
                holder.mChatFileMessageActionDownload.setOnClickListener(view -> {
                    holder.mChatFileMessageProgress.setVisibility(View.VISIBLE);

                    SecureFileDownloadTask downloadTask = new SecureFileDownloadTask(mFileTransferListener, file, mStorageKey, secFileInfo, Integer.valueOf(msgStorageId), mActivityContext.get());
                    holder.mChatFileMessageActionDownload.setEnabled(false);
                    holder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename_url);
                });
            }
        } else {
            // Invalid crypto data or an escaping path hides all content and shows the error text
            // view. With showErrorMessage false, the view keeps whatever text it already had.
            holder.mChatFileAudioContainer.setVisibility(View.GONE);
            holder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
            holder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
            holder.mChatFileErrorText.setVisibility(View.VISIBLE);
            if (showErrorMessage) {
                holder.mChatFileErrorText.setText(R.string.error_invalid_crypto);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The file must start with the directory path plus a
     * separator: "/x/images/a.jpg" passes, "/x/images/../a.jpg" becomes "/x/a.jpg" and fails, and
     * the directory itself fails. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File file, File directory) {
        try {
            String directoryPath = directory.getCanonicalPath();
            return file.getCanonicalPath().startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns "sender\tpayload" for the last row stored under this id, or null when there is none.
     * RootViewHolder.setReplyMessage splits this format.
     */
    private String getMessageByMessageId(String messageId) {
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        Cursor c = mdb.getMessageByMessageId(messageId);
        if (c.moveToLast()) {
            String sender = c.getString(c.getColumnIndex("userid"));
            String msg = c.getString(c.getColumnIndex("message"));
            String dbgMsg = null;
            try {
                // If decryption throws, dbgMsg stays null and the concatenation below yields the
                // payload text "null".
                dbgMsg = PasswordStore.getInstance(mActivityContext.get().getApplicationContext()).decryptMessage(msg);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
            }
            if (!c.isClosed()) {
                c.close();
            }
            mdb.close();
            return (sender + "\t" + dbgMsg);
        }
        if (!c.isClosed()) {
            c.close();
        }
        mdb.close();
        return null;
    }

    /**
     * Returns the status of the last row stored under this id, or 0 when there is none.
     */
    private int getMessageStatus(String messageId) {
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        Cursor c = mdb.getMessageByMessageId(messageId);
        if (c.moveToLast()) {
            int status = c.getInt(c.getColumnIndex("status"));
            if (!c.isClosed()) {
                c.close();
            }
            mdb.close();
            return status;
        }
        if (!c.isClosed()) {
            c.close();
        }
        mdb.close();
        return 0;
    }

    /**
     * Returns the stored localUtc of the last matching row, or null when none exists, in which
     * case callers keep the line's timestamp.
     */
    private String getMessageTimestamp(String messageId) {
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        Cursor c = mdb.getMessageByMessageId(messageId);
        String ts = null;
        if (c.moveToLast()) {
            ts = c.getString(c.getColumnIndex("localUtc"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        mdb.close();
        return ts;
    }

    /**
     * Used for senders not in the address book. A background check decides whether the call option
     * is added to the contact dialog.
     */
    private void verifyLevelsCommsAndShowContactActionDialog(final String contactXmppAddress, final String contactFullName, final String[] participantOptionsArray, final String permissionOption) {
        String currentUser = mActivityContext.get().getSharedPreferences("ntqPrefs", 0)
                .getString("username", "");

        VerifyLevelsCommsTask task = new VerifyLevelsCommsTask(mActivityContext.get(), new LevelsCommsListener() {
            @Override
            public void onStartLevelsComms() {

            }

            @Override
            public void onFinishLevelsComms(boolean isContact, boolean isGroupMember, boolean success) {
                // Copies the base options and appends the call option only on a successful check
                // that finds a contact or fellow group member. This keeps "message" at index 0 and
                // "call" at index 1, matching the dialog's switch.
                ArrayList<String> options = new ArrayList<>(Arrays.asList(participantOptionsArray));
                if (success && (isContact || isGroupMember)) {
                    options.add(permissionOption);
                }
                showContactActionDialogWithOptions(contactXmppAddress, contactFullName, options.toArray(new String[0]));
            }
        }, currentUser, contactXmppAddress);
        // Runs on the shared thread pool; the dialog is built in the listener callback.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showContactActionDialogWithOptions(String contactXmppAddress, String contactFullName, String[] participantDataOptions) {
        new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                .setItems(participantDataOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Options map to indices: 0 opens a private chat, and 1 starts a call
                        // after the microphone check. Other indices do nothing.
                        switch (which) {
                            case 0: // Private message
                            {
                                Intent intent = new Intent(mActivityContext.get(), XMPPChatActivity.class);
                                intent.putExtra("SipUri", contactXmppAddress);
                                mActivityContext.get().startActivity(intent);
                                break;
                            }
                            case 1: // Voice call
                            {
                                // checkMicUseAndWarnUser decides whether the call may start; when
                                // it returns false no call is made.
                                boolean actionAllowed = OutgoingCallActivity.checkMicUseAndWarnUser(mActivityContext.get());
                                if (actionAllowed) {
                                    OutgoingCallActivity.startOutgoingCall(mActivityContext.get(), contactXmppAddress, contactFullName);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Address-book contacts get both options at once. Unknown senders get the message option now,
     * and the call option only after VerifyLevelsCommsTask succeeds.
     */
    private void displayContactActionDialog(String contactXmppAddress, String contactFullName, LinphoneContact foundInAddressBook) {
        if (foundInAddressBook != null) {
            String[] participantOptions = {
                    mActivityContext.get().getString(R.string.group_info_contact_item_private_message, contactFullName),
                    mActivityContext.get().getString(R.string.group_info_contact_item_private_call, contactFullName)
            };
            showContactActionDialogWithOptions(contactXmppAddress, contactFullName, participantOptions);
        } else {
            String[] participantOptions = {
                    mActivityContext.get().getString(R.string.group_info_contact_item_private_message, contactFullName)
            };
            String permissionOption = mActivityContext.get().getString(R.string.group_info_contact_item_private_call, contactFullName);
            verifyLevelsCommsAndShowContactActionDialog(contactXmppAddress, contactFullName, participantOptions, permissionOption);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is derived from the payload field of the line, the same way
        // validateCheckedItemsForStorage and validateCheckedItemsForCopy classify selections.
        return Utils.extractMessageType(mMessages.get(position).split("\t")[4]);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Each selection callback gets the live mCheckedItems map: message id to raw line. The map is
     * cleared by the mode finish that follows, so implementations must copy anything they keep.
     */
    public abstract void forwardSelectedMessages(HashMap<Integer, String> mCheckedItems);

    public abstract void replyToMessage(HashMap<Integer, String> mCheckedItems);

    /**
     * Receives the replied-to message id taken from the reply tag, when the user taps a reply
     * strip.
     */
    public abstract void scrollToReplyMessage(String mMessageId);

    /**
     * Called only for the user's own messages; incoming ones get the dialog built in
     * showMessageInfo.
     */
    public abstract void messageInfo(HashMap<Integer, String> mCheckedItems);

    public abstract void copyItemsToClipboard(HashMap<Integer, String> mCheckedItems);

    public abstract void deleteSelectedMessages(HashMap<Integer, String> mCheckedItems);

    public abstract void deleteSelectedMessagesRemotely(HashMap<Integer, String> mCheckedItems);

    /**
     * Receives the local file of an image, video or other file message when its thumbnail, action
     * button or row is tapped.
     */
    public abstract void viewFile(File fileForMessage);

    public abstract void moveSelectedFileMessagesToSecure(HashMap<Integer, String> mCheckedItems);

    /**
     * Host hooks: started fires right after playback is requested. Stopped fires on manual stop,
     * completion, reset and destroy.
     */
    public abstract void mediaPlayerStarted();

    public abstract void mediaPlayerStopped();

    public void stopActionMode() {
        // Ends the action mode only if one is open; the mode's destroy callback then clears the
        // selection.
        if (isInActionMode && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Releases the player, deletes the decrypted copy and builds a fresh music-stream player.
     * notifyDataSetChanged then rebinds every row so audio controls return to idle. Any exception
     * is recorded and swallowed.
     */
    public void resetMediaPlayer() {
        try {
            if (mMediaPlayer != null) {
                mHandler.removeCallbacks(mAudioProgressUpdater);
                mMediaPlayer.release();
                deleteDecryptedAudio();
                mediaPlayerStopped();
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                notifyDataSetChanged();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isMediaPlayerPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Proximity switch while playing: near moves playback to the voice-call stream at the same
     * position, and far ends playback through resetMediaPlayer. Nothing happens when the player is
     * idle.
     */
    public void setMediaPlayerAudioStream(boolean isActive) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            if (isActive) {
                isProximityNear = true;
                // The position is saved before stop and reset, which lose it, and is restored with
                // seekTo after the new prepare.
                mAudioProgress = mMediaPlayer.getCurrentPosition();
                mHandler.removeCallbacks(mAudioProgressUpdater);
                mMediaPlayer.stop();

                // The stream type must be set before prepare, so it is set here before the source
                // is reopened.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.reset();

                try {
                    // Reopens the decrypted copy recorded by prepareAndPlayAudio. Playing implies
                    // that list was filled; only IOException is caught here.
                    mMediaPlayer.setDataSource(mActivityContext.get(), Uri.parse(mAudioFileUri.get(0)));
                    mMediaPlayer.setLooping(false);
                    // A synchronous prepare, so seekTo can follow at once.
                    mMediaPlayer.prepare();
                    mMediaPlayer.seekTo(mAudioProgress);
                } catch (IOException e) {
                    e.printStackTrace();
                    resetMediaPlayer();
                }

            } else {
                // Moving away from the sensor does not switch back to the speaker: playback ends
                // and the player is replaced.
                isProximityNear = false;
                // Remove the audio progress updater and release the media player
                resetMediaPlayer();

            }
        }
    }

    /**
     * The player is stopped if playing and released. After this the field is null, and callers
     * check for that.
     */
    public void stopAndDestroyMediaPlayer() {
        // Unlike resetMediaPlayer, no replacement player is created and no rebind is requested.
        try {
            if (mMediaPlayer != null) {
                mHandler.removeCallbacks(mAudioProgressUpdater);
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                deleteDecryptedAudio();
                mediaPlayerStopped();
            }
        } catch (Exception e) {
            mMediaPlayer = null;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setAutoLoadThumbnails(boolean enabled) {
        // Takes effect on the next bind; existing rows keep their current thumbnails until
        // rebound.
        mAutoLoadThumbnails = enabled;
    }

    private void startMessageActionMode(RootViewHolder aHolder, String message) {
        // Selection starts only outside action mode and only while the player exists and is idle,
        // so a long press during playback is ignored.
        if (!isInActionMode && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            String messageId = message.split("\t")[0];

            mCheckedItems.put(Integer.valueOf(messageId), message);
            aHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
            // Requires the context to be an Activity; the title shows the selection count, which
            // starts at "1".
            mActionMode = ((Activity) mActivityContext.get()).startActionMode(mActionModeCallback);
            mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            // The flag is set before validation because validateCheckedItemsForStorage does
            // nothing unless it is true.
            isInActionMode = true;

            validateCheckedItemsForStorage();
        }
    }

    private void handleActionModeClick(RootViewHolder aHolder, String message) {
        // Taps outside action mode do nothing here; other listeners such as file opening handle
        // them.
        if (isInActionMode && mActionMode != null) {

            String messageId = message.split("\t")[0];

            if (mCheckedItems.containsKey(Integer.valueOf(messageId))) {

                aHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));
                mCheckedItems.remove(Integer.valueOf(messageId));
                // Deselecting the last item finishes the mode, and onDestroyActionMode clears the
                // rest.
                if (mCheckedItems.size() == 0) {
                    mActionMode.finish();
                    return;
                } else {
                    mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
                }
            } else {
                mCheckedItems.put(Integer.valueOf(messageId), message);
                aHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
                mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            }
            // With two or more selected, reply, forward, copy and info are hidden. With one they
            // are shown again, before the type checks below may hide copy.
            if (mCheckedItems.size() > 1) {
                mActionMode.getMenu().findItem(R.id.chat_menu_reply).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(false);
                mActionMode.invalidate();
            } else {
                mActionMode.getMenu().findItem(R.id.chat_menu_reply).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(true);
                mActionMode.invalidate();
            }

            validateCheckedItemsForStorage();
        }
    }

    /**
     * Storage is shown only if every selected message is a file. Examples: one text message hides
     * storage and leaves copy as set; one file shows storage and then hides copy.
     */
    private void validateCheckedItemsForStorage() {
        if (isInActionMode && mActionMode != null) {
            for (String message : mCheckedItems.values()) {
                if (Utils.extractMessageType(message.split("\t")[4]) != Utils.FILE_MESSAGE_TYPE) {
                    // Message hold no file data - hide Save to Secure Storage
                    mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(false);
                    mActionMode.invalidate();
                    return;
                }
            }
            // All messages hold actual files - show Save to Secure Storage
            mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(true);
            mActionMode.invalidate();
            // Reached only when every selection is a file, so copy is always hidden on this path.
            validateCheckedItemsForCopy();
        }
    }

    /**
     * Copy is shown only if every selected message is text; one file or location in the selection
     * hides it.
     */
    private void validateCheckedItemsForCopy() {
        if (isInActionMode && mActionMode != null) {
            for (String message : mCheckedItems.values()) {
                if (Utils.extractMessageType(message.split("\t")[4]) != Utils.TEXT_MESSAGE_TYPE) {
                    // Message holds no text - hide Copy
                    mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
                    mActionMode.invalidate();
                    return;
                }
            }
            // All messages hold actual text - show Copy
            mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
            mActionMode.invalidate();
        }
    }

    private void showMessageInfo(HashMap<Integer, String> selectedItems) {
        if (selectedItems.size() > 0) {

            // Takes the first HashMap value; info is only reachable with one selection, since the
            // item is hidden for more.
            String message = selectedItems.values().iterator().next();

            if (message.split("\t")[1].equals(String.valueOf(1))) {
                messageInfo(selectedItems);
            } else {
                String user = message.split("\t")[2];
                String timestamp = message.split("\t")[3];
                String payload = message.split("\t")[4];

                // The payload's ntqTime, when present, is shown as the first time; the second is
                // always the line's own timestamp.
                String ntqTime = Utils.extractValueFromTag(payload, "ntqTime");
                String localTimestamp = ntqTime.equals("") ? timestamp : ntqTime;

                String fileSize = Utils.extractValueFromTag(payload, "fileSize");
                String filePermissions = Utils.extractValueFromTag(payload, "permissions");

                // Both are milliseconds converted to seconds for display, for example 90500
                // becomes 90.
                long ntq_tsseconds = (Long.parseLong(localTimestamp) / 1000);
                long serv_tsseconds = (Long.parseLong(timestamp) / 1000);

                String ntq_tsdt = Utils.getDateTimeSecondsString(ntq_tsseconds);
                String serv_tsdt = Utils.getDateTimeSecondsString(serv_tsseconds);


                String dateTimeString;

                // A non-empty fileSize picks the file variant, which also needs a numeric
                // permissions tag or Integer.valueOf throws.
                if (!fileSize.isEmpty()) {
                    String fileSizeString = Formatter.formatFileSize(mActivityContext.get().getApplicationContext(), Long.valueOf(fileSize));
                    String fileRestrictionsString = getRestrictions(Integer.valueOf(filePermissions));
                    dateTimeString = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.group_chat_message_timestamp_info_incoming_file), ntq_tsdt, serv_tsdt, fileSizeString, fileRestrictionsString);
                } else {
                    dateTimeString = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.group_chat_message_timestamp_info_incoming), ntq_tsdt, serv_tsdt);
                }

                LinphoneContact msgSender = mContactsManagerInstance.findContactByUsername(user);
                if (msgSender != null) {
                    user = msgSender.getFullName();
                }

                // The dialog title names the sender by contact name when one is found, otherwise
                // by raw username.
                String title = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.message_info_alert_title_groupchat), user);

                new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                        .setTitle(title)
                        .setMessage(dateTimeString)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        }
    }

    /**
     * Bits are tested in a fixed order: 0 means none, then bit 2 (forward), bit 1 (export), bit 4
     * (update). For example 3 reads as forward, 5 as export and 8 as unknown.
     */
    private String getRestrictions(int filePermissions) {
        String restrictions;

        if (filePermissions == 0) {
            restrictions = mActivityContext.get().getString(R.string.file_restriction_none_title);
        } else if ((filePermissions & 2) == 2) {
            restrictions = mActivityContext.get().getString(R.string.file_restriction_forward_title);
        } else if ((filePermissions & 1) == 1) {
            restrictions = mActivityContext.get().getString(R.string.file_restriction_export_title);
        } else if ((filePermissions & 4) == 4) {
            restrictions = mActivityContext.get().getString(R.string.file_restriction_update_title);
        } else {
            restrictions = mActivityContext.get().getString(R.string.file_restriction_unknown_title);
        }

        return restrictions;
    }

    private void deleteDecryptedAudio() {
        if (!mAudioFileUri.isEmpty()) {
            // Deletes the file named by the stored URI; the URI entry itself stays in the list
            // until the next playback.
            new File(Uri.parse(mAudioFileUri.get(0)).getPath()).delete();
        }
    }

    /**
     * Playback goes through a decrypted copy in the cache folder, made with the storage key. The
     * copy is deleted when playback completes, is stopped or fails. The URI is kept in
     * mAudioFileUri so the proximity switch can reopen the same file.
     */
    private void prepareAndPlayAudio(final FileMessageViewHolder audioHolder, final File audioFile) {
        try {
            File decryptFile = new File(mCacheDirectory + "/" + audioFile.getName());
            // The core from LinphoneManager decrypts into the cache with the storage key. An
            // exception here skips playback and shows the init error text.
            mLc.decryptFileToPath(audioFile.getPath(), decryptFile.getPath(), mStorageKey);

            mAudioFileUri.clear();
            mAudioFileUri.add(Uri.fromFile(decryptFile).toString());

            // The updater writes to this holder's seekbar and time text, turning milliseconds into
            // seconds, for example 61000 into "1:01".
            mAudioProgressUpdater = new SeekBarUpdater(mMediaPlayer, mHandler) {
                @Override
                public void onProgressUpdate(int progressValue) {
                    audioHolder.mChatFileAudioSeekbar.setProgress(progressValue);
                    audioHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progressValue / 1000));
                }
            };

            Context context = mActivityContext.get().getApplicationContext();

            if (mMediaPlayer != null) {
                // Reset returns a used player to idle, which setDataSource requires.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(context, Uri.fromFile(decryptFile));
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepareAsync();
            }

            // prepareAsync returns at once and reports later through the player's looper, so
            // setting the listeners just after it still catches the prepared and error events.
            mMediaPlayer.setOnErrorListener((player, what, extra) -> {

                if (player != null) {
                    audioHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                    audioHolder.mChatFileErrorText.setText(R.string.error_playing_audio);

                    mHandler.removeCallbacks(mAudioProgressUpdater);
                    mMediaPlayer.reset();
                    decryptFile.delete();
                }
                // Returning true marks the error handled, so the completion listener is not called
                // after an error.
                return true;
            });

            mMediaPlayer.setOnPreparedListener(player -> {
                mMediaPlayer.setVolume(1f, 1f);
                int duration = mMediaPlayer.getDuration();
                audioHolder.mChatFileErrorText.setVisibility(View.GONE);
                audioHolder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);
                audioHolder.mChatFileAudioTotalTime.setText(DateUtils.formatElapsedTime(duration / 1000));
                // Seekbar units are milliseconds, matching getCurrentPosition and seekTo.
                audioHolder.mChatFileAudioSeekbar.setMax(duration);
                audioHolder.mChatFileAudioSeekbar.setActivated(true);
                audioHolder.mChatFileAudioSeekbar.setEnabled(true);
                audioHolder.mChatFileAudioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress updates from the updater are
                        // ignored.
                        if (mMediaPlayer != null && fromUser) {
                            mMediaPlayer.seekTo(progress);
                            audioHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                mMediaPlayer.start();
                // When the phone is held to the ear, playback starts without seekbar updates.
                if (isProximityNear == false)
                    mAudioProgressUpdater.start();
                audioHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);

            });

            mMediaPlayer.setOnCompletionListener(player -> {
                mediaPlayerStopped();
                audioHolder.mChatFileAudioSeekbar.setProgress(0);
                audioHolder.mChatFileAudioSeekbar.setActivated(false);
                audioHolder.mChatFileAudioSeekbar.setEnabled(false);
                audioHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                audioHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
                mHandler.removeCallbacks(mAudioProgressUpdater);
                // Resetting to -1 means no rebound row shows this audio as playing.
                mCurrentAudioMessage = -1;
                mMediaPlayer.reset();

                decryptFile.delete();
            });
        } catch (Exception e) {
            // Any failure before playback is recorded, and the error text is set without changing
            // its visibility.
            FirebaseCrashlytics.getInstance().recordException(e);
            audioHolder.mChatFileErrorText.setText(R.string.media_player_init_error);
        }
    }

    /**
     * Views shared by every row layout: the row, the bubble card and the reply strip.
     */
    public class RootViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mCellRoot;
        CardView mMessageCard;
        ConstraintLayout mReplyCellRoot;

        public RootViewHolder(View v) {
            super(v);
            mCellRoot = v.findViewById(R.id.chat_item_cell);
            mMessageCard = v.findViewById(R.id.chat_message_card);
            mReplyCellRoot = v.findViewById(R.id.chat_reply_cell);

        }

        /**
         * Expects the "sender\tpayload" format from getMessageByMessageId; null hides the strip.
         */
        public void setReplyMessage(String message, String _messageId) {
            if (message == null) {
                mReplyCellRoot.setVisibility(View.GONE);
            } else {
                mReplyCellRoot.setVisibility(View.VISIBLE);
                TextView replyText = mReplyCellRoot.findViewById(R.id.chat_replied_text);
                TextView replyOriginatorText = mReplyCellRoot.findViewById(R.id.chat_replied_originator_text);
                AppCompatImageView replyIcon = mReplyCellRoot.findViewById(R.id.chat_replied_icon);
                FrameLayout replyThumbnailContainer = mReplyCellRoot.findViewById(R.id.chat_replied_file_message_thumbnail_container);
                AppCompatImageView replyThumbnail = mReplyCellRoot.findViewById(R.id.chat_replied_file_message);

                replyThumbnailContainer.setVisibility(View.GONE);

                mReplyCellRoot.setOnClickListener(v -> scrollToReplyMessage(_messageId));

                // Field 1 of the reply line is the replied message's decrypted payload.
                String originalMessagePayload = message.split("\t")[1];

                int type = Utils.extractMessageType(originalMessagePayload);
                replyIcon.setVisibility(View.VISIBLE);

                switch (type) {
                    case Utils.TEXT_MESSAGE_TYPE:
                        String replyMessage = Utils.extractValueFromTag(originalMessagePayload, "message");
                        replyIcon.setVisibility(View.GONE);
                        replyText.setText(replyMessage);
                        break;
                    case Utils.LOCATION_MESSAGE_TYPE:
                        String attachTitle = mActivityContext.get().getString(R.string.attach_item_location_title);
                        replyIcon.setImageResource(R.drawable.ic_location_on_white_24dp);
                        replyText.setText(attachTitle);
                        break;
                    case Utils.FILE_MESSAGE_TYPE:
                        String filename = Utils.extractValueFromTag(originalMessagePayload, "fileName");
                        replyIcon.setImageResource(R.drawable.ic_attach_file_black_24dp);

                        String replyMimeType = Utils.extractValueFromTag(originalMessagePayload, "mimeType");
                        // A reply thumbnail is shown only with auto-load on, an image mime type
                        // and the file present inside its folder; otherwise the file name is
                        // shown.
                        if (mAutoLoadThumbnails && replyMimeType.contains("image")) {
                            File fileForMessage = new File(mFilesDirectory + Utils.directoryForType(replyMimeType) + filename);
                            File replyDirectory = new File(mFilesDirectory + Utils.directoryForType(replyMimeType));
                            if (isInsideDirectory(fileForMessage, replyDirectory) && fileForMessage.exists()) {
                                replyThumbnailContainer.setVisibility(View.VISIBLE);
                                Glide.with(mActivityContext.get()).load(fileForMessage).apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail)).into(replyThumbnail);
                            } else {
                                replyText.setText(filename);
                            }
                        } else {
                            replyText.setText(filename);
                        }
                        break;
                    // Unknown types hide the strip, though the originator text below is still set.
                    default:
                        mReplyCellRoot.setVisibility(View.GONE);
                        break;
                }

                String replyOriginator = message.split("\t")[0];
                String replyToString = mActivityContext.get().getString(R.string.reply_to_name);

                // Own messages show the reply_to_name string; others show the contact's full name
                // or the raw username.
                if (!replyOriginator.equals(mUsername)) {
                    LinphoneContact replyMsgSender = GroupChatRoomAdapter.mContactsManagerInstance.findContactByUsername(replyOriginator);
                    replyToString = replyMsgSender != null ? replyMsgSender.getFullName() : replyOriginator;
                }

                replyOriginatorText.setText(replyToString);
            }
        }
    }

    /**
     * One holder serves every file kind. Binding switches between the thumbnail, no-thumbnail and
     * audio containers, plus the error text.
     */
    public class FileMessageViewHolder extends RootViewHolder {

        public RelativeLayout mChatFileMessageRoot;

        public ProgressBar mChatFileMessageProgress;
        public TextView mChatFileErrorText;
        public TextView mChatFileTime;
        public TextView mChatFileStatus;
        public AppCompatTextView mChatFileUser;
        public AppCompatTextView mChatFileMessageDescription;
        public AppCompatImageView mChatFileDescriptionIcon;
        public FrameLayout mChatFileMessageThumbnailContainer;
        public AppCompatImageView mChatFileMessageThumbnail;
        /**
         * mChatFileMessageAction is the icon over the thumbnail that opens the file;
         * mChatFileMessageActionDownload is the sized download button.
         */
        public AppCompatImageButton mChatFileMessageAction;
        public AppCompatButton mChatFileMessageActionDownload;
        public RelativeLayout mChatFileMessageNoThumbContainer;
        public TextView mChatFileMessageIcon;
        public TextView mChatFileSize;
        public TextView mChatFileName;
        public LinearLayout mChatFileAudioContainer;
        public AppCompatImageButton mChatFileAudioAction;
        public SeekBar mChatFileAudioSeekbar;
        public TextView mChatFileAudioCurrentTime;
        public TextView mChatFileAudioTotalTime;

        public FileMessageViewHolder(View v) {
            super(v);
            mChatFileMessageRoot = v.findViewById(R.id.chat_file_message_root);
            mChatFileTime = v.findViewById(R.id.chat_file_message_time);
            mChatFileErrorText = v.findViewById(R.id.chat_file_message_error_text);
            mChatFileMessageProgress = v.findViewById(R.id.chat_file_message_progress);
            mChatFileStatus = v.findViewById(R.id.chat_file_message_status);
            mChatFileUser = v.findViewById(R.id.chat_file_groupchat_from_user_text);
            mChatFileMessageDescription = v.findViewById(R.id.chat_file_description_text);
            mChatFileDescriptionIcon = v.findViewById(R.id.chat_file_description_icon);
            mChatFileMessageThumbnailContainer = v.findViewById(R.id.chat_file_message_thumbnail_container);
            mChatFileMessageThumbnail = v.findViewById(R.id.chat_file_message_thumbnail);
            mChatFileMessageAction = v.findViewById(R.id.chat_file_message_thumbnail_action);
            mChatFileMessageActionDownload = v.findViewById(R.id.chat_file_message_thumbnail_action_download);
            mChatFileMessageNoThumbContainer = v.findViewById(R.id.chat_file_message_nothumb_root);
            mChatFileMessageIcon = v.findViewById(R.id.chat_file_message_icon);
            mChatFileSize = v.findViewById(R.id.chat_file_message_nothumb_size);
            mChatFileName = v.findViewById(R.id.chat_file_message_nothumb_filename);
            mChatFileAudioContainer = v.findViewById(R.id.chat_file_message_audio_container);
            mChatFileAudioAction = v.findViewById(R.id.chat_file_message_audio_action);
            mChatFileAudioSeekbar = v.findViewById(R.id.chat_file_message_audio_playback_progress);
            mChatFileAudioCurrentTime = v.findViewById(R.id.chat_file_message_audio_current_time);
            mChatFileAudioTotalTime = v.findViewById(R.id.chat_file_message_audio_total_time);
        }
    }

    /**
     * Used for normal text, the blue info lines (direction "2") and deleted or undecryptable
     * messages.
     */
    protected class TextMessageViewHolder extends RootViewHolder {
        RelativeLayout mChatMessageRoot;
        AppCompatTextView mChatMessageText;
        AppCompatTextView mChatMessageTime;
        AppCompatTextView mChatMessageStatus;
        AppCompatTextView mChatMessageUser;
        AppCompatTextView mChatMessageInfo;
        AppCompatImageButton mChatMessageResend;
        AppCompatTextView mChatMessageLearnMore;
        AppCompatTextView mChatMessageForwarded;
        AppCompatImageView mChatForwardedIcon;

        TextMessageViewHolder(View v) {
            super(v);
            mChatMessageText = v.findViewById(R.id.chat_text_message_text);
            mChatMessageTime = v.findViewById(R.id.chat_text_message_time);
            mChatMessageRoot = v.findViewById(R.id.chat_text_message_root);
            mChatMessageStatus = v.findViewById(R.id.chat_text_message_status);
            mChatMessageUser = v.findViewById(R.id.groupchat_from_user_text);
            mChatMessageInfo = v.findViewById(R.id.chat_info_message_text);
            mChatMessageResend = v.findViewById(R.id.chat_text_message_resend);
            mChatMessageLearnMore = v.findViewById(R.id.chat_text_learn_more);
            mChatMessageForwarded = v.findViewById(R.id.chat_forwarded_text);
            mChatForwardedIcon = v.findViewById(R.id.chat_forwarded_icon);
        }
    }

    protected class LocationMessageViewHolder extends RootViewHolder implements com.google.android.gms.maps.OnMapReadyCallback {
        /**
         * Null until onMapReady; binding uses null to decide between creating the map and
         * repositioning it.
         */
        GoogleMap mMap;
        /**
         * The coordinates and sender name are stored by initMapView for onMapReady, which runs
         * later.
         */
        LatLng mCoordinates;
        String mSender = "";

        RelativeLayout mChatLocationRoot;
        TextView mChatLocationMessageTime;
        TextView mChatLocationMessageStatus;
        TextView mChatLocationMessageError;
        com.google.android.gms.maps.MapView mChatLocationMessageMapView;
        ProgressBar mChatLocationMessageProgress;
        AppCompatTextView mChatLocationUser;
        AppCompatTextView mChatLocationMessageForwarded;
        AppCompatImageView mChatLocationForwardedIcon;

        public LocationMessageViewHolder(View v) {
            super(v);
            mChatLocationRoot = v.findViewById(R.id.chat_location_message_root);
            mChatLocationMessageTime = v.findViewById(R.id.chat_location_message_time);
            mChatLocationMessageStatus = v.findViewById(R.id.chat_location_message_status);
            mChatLocationMessageError = v.findViewById(R.id.chat_location_message_error_text);
            mChatLocationMessageMapView = v.findViewById(R.id.chat_location_message_map);
            mChatLocationMessageProgress = v.findViewById(R.id.chat_location_message_progress);
            mChatLocationUser = v.findViewById(R.id.chat_location_groupchat_from_user_text);
            mChatLocationMessageForwarded = v.findViewById(R.id.chat_location_forwarded_text);
            mChatLocationForwardedIcon = v.findViewById(R.id.chat_location_forwarded_icon);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initialises the maps library, turns off the map toolbar, places the marker and hides
            // the progress spinner.
            com.google.android.gms.maps.MapsInitializer.initialize(mActivityContext.get());
            mMap = googleMap;
            mMap.getUiSettings().setMapToolbarEnabled(false);
            setMapCoOrdinates(mMap, mCoordinates, mSender);
            mChatLocationMessageProgress.setVisibility(View.GONE);
        }

        public void initMapView(LatLng coOrdinates, String contactId) {
            if (mChatLocationMessageMapView != null) {
                mSender = contactId;
                mCoordinates = coOrdinates;
                // No saved state is restored; getMapAsync delivers the map to onMapReady on this
                // holder.
                mChatLocationMessageMapView.onCreate(null);
                mChatLocationMessageMapView.getMapAsync(this);
            }
        }
    }

    /**
     * Huawei counterpart used when Play services are missing. It also opens an external map app
     * when the map is tapped.
     */
    protected class LocationMessageViewHolderHMS extends RootViewHolder implements com.huawei.hms.maps.OnMapReadyCallback {
        com.huawei.hms.maps.HuaweiMap mMap;
        com.huawei.hms.maps.model.LatLng mCoordinates;
        String mSender = "";

        RelativeLayout mChatLocationRoot;
        TextView mChatLocationMessageTime;
        TextView mChatLocationMessageStatus;
        TextView mChatLocationMessageError;
        com.huawei.hms.maps.MapView mChatLocationMessageMapView;
        ProgressBar mChatLocationMessageProgress;
        AppCompatTextView mChatLocationUser;
        AppCompatTextView mChatLocationMessageForwarded;
        AppCompatImageView mChatLocationForwardedIcon;

        public LocationMessageViewHolderHMS(View v) {
            super(v);
            mChatLocationRoot = v.findViewById(R.id.chat_location_message_root_hms);
            mChatLocationMessageTime = v.findViewById(R.id.chat_location_message_time_hms);
            mChatLocationMessageStatus = v.findViewById(R.id.chat_location_message_status_hms);
            mChatLocationMessageError = v.findViewById(R.id.chat_location_message_error_text_hms);
            mChatLocationMessageMapView = v.findViewById(R.id.chat_location_message_map_hms);
            mChatLocationMessageProgress = v.findViewById(R.id.chat_location_message_progress_hms);
            mChatLocationUser = v.findViewById(R.id.chat_location_groupchat_from_user_text_hms);
            mChatLocationMessageForwarded = v.findViewById(R.id.chat_location_forwarded_text_hms);
            mChatLocationForwardedIcon = v.findViewById(R.id.chat_location_forwarded_icon_hms);
        }

        @Override
        public void onMapReady(com.huawei.hms.maps.HuaweiMap huaweiMap) {
            com.huawei.hms.maps.MapsInitializer.initialize(mActivityContext.get());
            mMap = huaweiMap;
            mMap.getUiSettings().setMapToolbarEnabled(false);
            setMapCoOrdinatesHMS(mMap, mCoordinates, mSender);
            mChatLocationMessageProgress.setVisibility(View.GONE);

            mMap.setOnMapClickListener(latLng -> {
                // The URI puts both the centre and the marker on the stored coordinates.
                Uri gmmIntentUri = Uri.parse("petalmaps://poidetail?center=" + mCoordinates.latitude + "," +
                        mCoordinates.longitude + "&marker=" + mCoordinates.latitude + "," + mCoordinates.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // If no installed app handles the petalmaps scheme, the tap does nothing.
                if (mapIntent.resolveActivity(mActivityContext.get().getPackageManager()) != null) {
                    mActivityContext.get().startActivity(mapIntent);
                }
            });

        }

        public void initMapView(com.huawei.hms.maps.model.LatLng coOrdinates, String contactId) {
            if (mChatLocationMessageMapView != null) {
                mSender = contactId;
                mCoordinates = coOrdinates;
                mChatLocationMessageMapView.onCreate(null);
                mChatLocationMessageMapView.getMapAsync(this);
            }
        }
    }

    private RelativeLayout.LayoutParams setOutgoingParams(RelativeLayout.LayoutParams params) {
        // Aligns to the end edge, removes any start rule so both are never set together, and
        // leaves the wide margin at the start.
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params.setMarginStart(mChatMessageMargin);
        params.setMarginEnd(mChatMessagePadding);
        return params;
    }

    private RelativeLayout.LayoutParams setIncomingParams(RelativeLayout.LayoutParams params) {
        // Mirror of setOutgoingParams: aligned to the start edge with the wide margin at the end.
        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params.setMarginStart(mChatMessagePadding);
        params.setMarginEnd(mChatMessageMargin);
        return params;
    }

    private RelativeLayout.LayoutParams setGroupCreatedParams(RelativeLayout.LayoutParams params) {
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        // Info lines drop both edge rules and are centred, keeping the outgoing margin pair.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMarginStart(mChatMessageMargin);
        params.setMarginEnd(mChatMessagePadding);
        return params;
    }
}
