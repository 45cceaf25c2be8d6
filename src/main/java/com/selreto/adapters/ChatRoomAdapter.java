/*
 * Renders a chat conversation's messages in a RecyclerView as text, file or location rows, reading
 * each field from tagged values inside the message body through Utils.extractValueFromTag. Binding
 * depends on the message's direction and state. Outgoing file rows resume an upload, or first
 * re-encrypt the local file on a ReTranslateFile thread. Incoming file rows show the saved file or
 * a download button that may start a SecureFileDownloadTask on its own. Voice notes share one
 * MediaPlayer, and the storage ID of the message being played is kept in mCurrentAudioMessage. A
 * long press opens a contextual action mode that collects selected messages by storage ID and
 * hands them to the abstract actions a subclass provides. Background results come back to the main
 * thread through mHandler.
 */
package com.selreto.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.text.format.Formatter;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.PasswordStore;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;
import com.selreto.activities.ChatActivity;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.SeekBarUpdater;
import com.selreto.helpers.Utils;
import com.selreto.network.FileUploadTask;
import com.selreto.network.SecureFileDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

/**
 * Abstract because the six selection and file-viewing actions are left to a subclass; the adapter
 * itself only renders rows, manages transfers and playback, and tracks the selection.
 */
public abstract class ChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the adapter; seek bar updates and ReTranslateFile results are posted through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * The caller's list is used directly, so ReTranslateFile's removal of a message changes the
     * caller's list too.
     */
    private List<LinphoneChatMessage> mMessages;
    private LinphoneChatRoom mChatRoom;
    private LinphoneAddress mPeerAddress;
    /**
     * Every use dereferences this reference straight away, and some places cast it to Activity or
     * ChatActivity, so the adapter relies on being created with that activity as its context.
     */
    private WeakReference<Context> mActivityContext;
    /**
     * The smaller inset on the side a bubble is aligned to; setOutgoingParams and
     * setIncomingParams swap it with mChatMessageMargin depending on direction.
     */
    private int mChatMessagePadding;
    private int mChatMessageMargin;
    /**
     * Storage ID of the message whose audio was last started, or -1 when none; bindAudioViewHolder
     * compares it against each audio row to decide whether that row shows the stop icon.
     */
    private int mCurrentAudioMessage = -1;
    /**
     * Off by default, so image rows show a grey tile and an icon until setAutoLoadThumbnails(true)
     * lets Glide load the actual picture.
     */
    private boolean mAutoLoadThumbnails = false;
    private File mFilesDirectory;
    /**
     * Subfolders of mFilesDirectory created in the constructor; they are built by string
     * concatenation and end in a slash.
     */
    private File mImagesDirectory;
    private File mDocumentDirectory;
    private File mVoiceNoteDirectory;
    private File mVideosDirectory;
    /**
     * Holds the encrypted copies waiting for upload and the decrypted temporary audio files used
     * for playback.
     */
    private File mCacheDirectory;
    /**
     * True from startMessageActionMode until onDestroyActionMode; several methods check this
     * together with mActionMode before touching the menu.
     */
    private boolean isInActionMode = false;
    private ActionMode mActionMode;
    /**
     * Selected messages keyed by storage ID, so a second tap on the same message finds the key and
     * unselects it instead of adding a duplicate.
     */
    private HashMap<Integer, LinphoneChatMessage> mCheckedItems = new HashMap<>();
    /**
     * Holds at most one entry, because prepareAndPlayAudio clears it before adding;
     * setMediaPlayerAudioStream replays index 0 when the audio route changes.
     */
    private ArrayList<String> mAudioFileUri;
    private FileTransferListener mFileTransferListener;
    private ContentResolver mContentResolver;
    private AudioManager mAudioManager;
    /**
     * Read from PasswordStore in the constructor and passed to decryption, translation and
     * download tasks; it stays null if that lookup throws.
     */
    private String mStorageKey;
    private int mMsgIncomingBg;
    private int mMsgOutgoingBg;
    /**
     * Pulsing animation started on the download button while a download task runs.
     */
    private Animation alphaPulseAnimation;
    /**
     * Used for the short buzz when a failed message is resent.
     */
    private Vibrator mViber;
    private LinphoneCore mLc;
    /**
     * Replaced with a new updater for every file played, so it always follows the current player
     * and the holder of the current row.
     */
    private SeekBarUpdater mAudioProgressUpdater = null; // Tracks the playback progress of the MediaPlayer
    /**
     * Single player shared by all audio rows; stopAndDestroyMediaPlayer sets it to null, which
     * every player check in this class guards against.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Storage IDs whose automatic download has already been started, so rebinding a row does not
     * start a second task for the same message.
     */
    private final HashSet<Integer> mAutoDownloadIds = new HashSet<>();
    /**
     * Paths of encrypted cache files currently being produced by ReTranslateFile, which keeps a
     * rebind from starting a second translation or an upload of a half-written file.
     */
    private final HashSet<String> mActiveTranslations = new HashSet<>();

    /**
     * The context must still be alive during construction, since resources, colors, services and
     * preferences are all read from it here.
     */
    public ChatRoomAdapter(List<LinphoneChatMessage> messages, Context context, LinphoneChatRoom chatRoom, File filesDir, File cacheDir, FileTransferListener fileTransferListener) {
        mMessages = messages;
        mChatRoom = chatRoom;
        mActivityContext = new WeakReference<>(context);
        // Both dimensions are converted to whole pixels here, so layout updates during binding
        // only assign stored ints.
        mChatMessageMargin = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.chat_message_margin);
        mChatMessagePadding = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.recommended_margin);
        mPeerAddress = mChatRoom.getPeerAddress();
        mFilesDirectory = filesDir;
        mCacheDirectory = cacheDir;
        // Concatenation relies on File.toString giving the path with no trailing slash, for
        // example "files" becomes "files/documents/".
        mDocumentDirectory = new File(mFilesDirectory + "/documents/");
        mImagesDirectory = new File(mFilesDirectory + "/images/");
        mVoiceNoteDirectory = new File(mFilesDirectory + "/audio/");
        mVideosDirectory = new File(mFilesDirectory + "/videos/");
        mFileTransferListener = fileTransferListener;
        // Loaded once and reused by every download button that pulses.
        alphaPulseAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);
        mContentResolver = context.getContentResolver();
        mMsgOutgoingBg = ContextCompat.getColor(context, R.color.msg_outgoing_background);
        mMsgIncomingBg = ContextCompat.getColor(context, R.color.msg_incoming_background);
        mViber = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // If either lookup throws, the failure is reported to Crashlytics and construction carries
        // on with a null storage key or null core.
        try {
            mStorageKey = PasswordStore.getInstance(mActivityContext.get()).getSecureStorageKey();
            //noinspection ConstantConditions
            mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Initialize our audio player for voice notes
        mMediaPlayer = new MediaPlayer();
        // Voice notes start on the music stream; setMediaPlayerAudioStream switches to the voice
        // call stream when the proximity sensor reports near.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Created empty and filled by prepareAndPlayAudio just before each playback.
        mAudioFileUri = new ArrayList<>();

        // The files directory is created first because mkdir only creates the last path element,
        // so the subfolders below need their parent to exist.
        if(!mFilesDirectory.exists()) mFilesDirectory.mkdir();
        if(!mDocumentDirectory.exists()) mDocumentDirectory.mkdir();
        if(!mImagesDirectory.exists()) mImagesDirectory.mkdir();
        if(!mVoiceNoteDirectory.exists()) mVoiceNoteDirectory.mkdir();
        if(!mVideosDirectory.exists()) mVideosDirectory.mkdir();
    }

    /**
     * Each abstract action receives the adapter's own mCheckedItems map, which onDestroyActionMode
     * clears once the callback calls mode.finish(), so work done later needs its own copy.
     */
    public abstract void forwardSelectedMessages(HashMap<Integer, LinphoneChatMessage> forwardMessages);
    public abstract void deleteSelectedMessages(HashMap<Integer, LinphoneChatMessage> deleteMessages);
    public abstract void moveSelectedFileMessagesToSecure(HashMap<Integer, LinphoneChatMessage> fileMessages);
    public abstract void copyItemsToClipboard(HashMap<Integer, LinphoneChatMessage> items);
    public abstract void replyToMessage(HashMap<Integer, LinphoneChatMessage> replyMessage);
    /**
     * Called with the decrypted or downloaded local file when a thumbnail, play button or file row
     * is tapped.
     */
    public abstract void viewFile(File messageFile);

    /**
     * Clearing first removes the marker a recycled map still shows from a previous message, then
     * it zooms to level 15 on the new point and drops a single titled marker.
     */
    private static void setMapCoOrdinates(GoogleMap googleMap, LatLng coordinates, String sender) {
        googleMap.clear();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 15));
        googleMap.addMarker(new MarkerOptions().position(coordinates).title(sender));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Picks a layout from the type reported by getItemViewType; any unknown type falls back to the
     * text layout, so onBindViewHolder always receives a RootViewHolder subclass.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RootViewHolder viewHolder;

        // Tags 1, 2 and 3 match the text, file and location layouts; unknown types get the text
        // tag because they get the text layout.
        switch(viewType) {
            case Utils.TEXT_MESSAGE_TYPE:
                View textMessageLayout = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                textMessageLayout.setTag(1);
                viewHolder = new TextMessageViewHolder(textMessageLayout);
                break;
            case Utils.FILE_MESSAGE_TYPE:
                View fileMessageLayout = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_file_message, parent, false);
                fileMessageLayout.setTag(2);
                viewHolder = new FileMessageViewHolder(fileMessageLayout);
                break;
            case Utils.LOCATION_MESSAGE_TYPE:
                View locationMessageLayout = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_location_message, parent, false);
                locationMessageLayout.setTag(3);
                viewHolder = new LocationMessageViewHolder(locationMessageLayout);
                break;
            default:
                View defaultMessageLayout = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                defaultMessageLayout.setTag(1);
                viewHolder = new TextMessageViewHolder(defaultMessageLayout);
                break;
        }

        return viewHolder;
    }

    /**
     * Resets the state shared by all rows (selection highlight, click handlers, bubble color,
     * reply preview), then fills in the fields for the row's type. Every view a previous message
     * may have changed is set again, because holders are recycled.
     */
    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // This cast holds because onCreateViewHolder only creates subclasses of RootViewHolder.
        final RootViewHolder rootViewHolder = (RootViewHolder) holder;
        final LinphoneChatMessage chatMessage = mMessages.get(position);

        // When the Chat Adapter is in the action mode, show the selection status for each item
        if(isInActionMode && mCheckedItems.containsKey(chatMessage.getStorageId())) {
            // The highlight is set again on every bind so that a recycled row never keeps the
            // selection color of an earlier message.
            rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
        } else rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));

        // Give preference to the action mode when clicked
        rootViewHolder.mCellRoot.setOnClickListener(v -> handleActionModeClick(rootViewHolder, chatMessage));
        // Returning true consumes the long press, so the following click does not also toggle the
        // selection that was just made.
        rootViewHolder.mCellRoot.setOnLongClickListener(v -> {
            startMessageActionMode(rootViewHolder, chatMessage);
            return true;
        });

        // The bubble has the same handlers as the row, so a tap or long press behaves the same
        // wherever it lands.
        rootViewHolder.mMessageCard.setOnClickListener(v -> handleActionModeClick(rootViewHolder, chatMessage));
        rootViewHolder.mMessageCard.setOnLongClickListener(v -> {
            startMessageActionMode(rootViewHolder, chatMessage);
            return true;
        });

        // Set the background for the incoming and outgoing messages differently
        if(chatMessage.isOutgoing())
            rootViewHolder.mMessageCard.setCardBackgroundColor(mMsgOutgoingBg);
        else rootViewHolder.mMessageCard.setCardBackgroundColor(mMsgIncomingBg);

        // Retrieve the reply message ID from the tag if existent
        final String replyMessageId = Utils.extractValueFromTag(chatMessage.getText(), "reply");
        // An empty reply tag means the message quotes nothing; passing null hides a reply cell
        // that a recycled holder may still be showing.
        if(replyMessageId.equals("")) {
            rootViewHolder.setReplyMessage(null);
        } else {
            // The quoted message is looked up by its ID in the chat room on every bind;
            // setReplyMessage handles a null result by hiding the cell.
            final LinphoneChatMessage replyMessage = mChatRoom.getMessageById(replyMessageId);
            rootViewHolder.setReplyMessage(replyMessage);
        }

        // This is the same value getItemViewType returned for this position, so the casts in each
        // case match the holder that was created.
        int viewType = holder.getItemViewType();
        // Only the location case assigns it; it becomes the map marker's title.
        String sender;

        switch(viewType) {
            case Utils.TEXT_MESSAGE_TYPE:

                final TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;

                // Check if the message was sent or received and set the tick and background colors
                if(chatMessage.isOutgoing()) {
                    // The existing layout params are changed in place and set again, which makes
                    // the row lay out again with the outgoing alignment.
                    RelativeLayout.LayoutParams lp = setOutgoingParams((RelativeLayout.LayoutParams) textMessageViewHolder.mChatMessageRoot.getLayoutParams());
                    textMessageViewHolder.mChatMessageRoot.setLayoutParams(lp);

                    textMessageViewHolder.mChatMessageStatus.setVisibility(View.VISIBLE);
                    // Returns a pair of status label and color resource ID; the color is resolved,
                    // then applied as a tint on the status badge.
                    final AbstractMap.SimpleEntry<String, Integer> status = Utils.getMessageStatus(chatMessage.getStatus());

                    final int colorCode = ContextCompat.getColor(mActivityContext.get(), status.getValue());
                    ViewCompat.setBackgroundTintList(textMessageViewHolder.mChatMessageStatus, ColorStateList.valueOf(colorCode));
                    textMessageViewHolder.mChatMessageStatus.setText(status.getKey());

                    // Check if the delivery has failed and enable resend if it has
                    if(chatMessage.getStatus().equals(LinphoneChatMessage.State.NotDelivered)) {
                        // Tapping the badge of an undelivered message gives a 260 ms vibration and
                        // resends it; every other state clears the listener so a recycled badge
                        // does not resend the wrong message.
                        textMessageViewHolder.mChatMessageStatus.setOnClickListener(v -> {
                            mViber.vibrate(260L);
                            chatMessage.reSend();
                        });
                    } else textMessageViewHolder.mChatMessageStatus.setOnClickListener(null);
                } else {
                    RelativeLayout.LayoutParams lp = setIncomingParams((RelativeLayout.LayoutParams) textMessageViewHolder.mChatMessageRoot.getLayoutParams());
                    textMessageViewHolder.mChatMessageRoot.setLayoutParams(lp);
                    textMessageViewHolder.mChatMessageStatus.setVisibility(View.GONE);
                }

                // Prepare the timestamp from message
                textMessageViewHolder.mChatMessageTime.setText(Utils.getDateTimeString(chatMessage.getTime()));

                // Extract the message text from the tagged message body
                String messageText = Utils.extractValueFromTag(chatMessage.getText(), "message");
                // Only the "message" tag is shown, not the raw tagged body.
                textMessageViewHolder.mChatMessageText.setText(messageText);

                // If a forwarded message as received, show it as forwarded message
                String isForwarded = Utils.extractValueFromTag(chatMessage.getText(), "forward");
                // Only the exact value "1" marks a forwarded message; a missing tag gives an empty
                // string and hides both forward views.
                if(isForwarded.equals("1")) {
                    textMessageViewHolder.mChatMessageForwarded.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatForwardedIcon.setVisibility(View.VISIBLE);
                } else {
                    textMessageViewHolder.mChatMessageForwarded.setVisibility(View.GONE);
                    textMessageViewHolder.mChatForwardedIcon.setVisibility(View.GONE);
                }

                break;
            case Utils.FILE_MESSAGE_TYPE:

                final FileMessageViewHolder fileMessageViewHolder = (FileMessageViewHolder) holder;

                // Retrieve the file information from the message body
                String messageBody = chatMessage.getText();
                // An empty "url" value here plays two roles: for outgoing files it means the
                // upload has not finished, and for incoming files it means there is nothing to
                // download.
                String downloadUrl = Utils.extractValueFromTag(messageBody, "url");
                // Cuts the received name down to its last path element before it is joined to
                // local directories.
                String fileName = plainFileName(Utils.extractValueFromTag(messageBody, "fileName"));
                String mimeType = Utils.extractValueFromTag(messageBody, "mimeType");
                String rawFileSize = Utils.extractValueFromTag(messageBody, "fileSize");
                // A missing size tag counts as 0 bytes, which is then shown by the size formatter
                // and compared against the auto-download limit.
                long fileSize = !rawFileSize.isEmpty() ? Long.parseLong(rawFileSize) : 0;
                fileMessageViewHolder.mChatFileTime.setText(Utils.getDateTimeString(chatMessage.getTime()));

                // If a forwarded message as received, show it as forwarded message
                String isForwardedFile = Utils.extractValueFromTag(chatMessage.getText(), "forward");
                if(isForwardedFile.equals("1")) {
                    fileMessageViewHolder.mChatFileMessageForwarded.setVisibility(View.VISIBLE);
                    fileMessageViewHolder.mChatFileForwardedIcon.setVisibility(View.VISIBLE);
                } else {
                    fileMessageViewHolder.mChatFileMessageForwarded.setVisibility(View.GONE);
                    fileMessageViewHolder.mChatFileForwardedIcon.setVisibility(View.GONE);
                }

                // Initialize these views for further processing
                final AppCompatImageView thumbnail = fileMessageViewHolder.mChatFileMessageThumbnail;
                final AppCompatImageButton action = fileMessageViewHolder.mChatFileMessageAction;
                final AppCompatButton actionDownload = fileMessageViewHolder.mChatFileMessageActionDownload;
                final FrameLayout relImageContainer = fileMessageViewHolder.mChatFileMessageThumbnailContainer;
                final TextView fileBody = fileMessageViewHolder.mChatFileMessageIcon;
                final RelativeLayout relNoImageContainer = fileMessageViewHolder.mChatFileMessageNoThumbContainer;

                // Outgoing file rows are driven by the sender's own copy in app storage.
                if(chatMessage.isOutgoing()) {
                    RelativeLayout.LayoutParams lp = setOutgoingParams((RelativeLayout.LayoutParams) fileMessageViewHolder.mChatFileMessageRoot.getLayoutParams());
                    fileMessageViewHolder.mChatFileMessageRoot.setLayoutParams(lp);

                    // Reset the indefinite loading view and specific views for error and status
                    fileMessageViewHolder.mChatFileMessageProgress.setProgress(0);
                    fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);
                    fileMessageViewHolder.mChatFileErrorText.setVisibility(View.GONE);

                    // Check if the chat message has a download URL entry and hence consider this a successful delivery
                    // Until then show the default status depending on the delivery success
                    final File localFile = new File(mFilesDirectory + Utils.directoryForType(mimeType) + fileName);

                    // If the local file doesn't exist show a missing error
                    if(localFile.exists()) {

                        // Outgoing with no URL yet: the badge shows the delivery state, the
                        // indeterminate progress bar appears, and the bind either starts or
                        // re-attaches an upload, or starts producing the encrypted copy first.
                        if(downloadUrl.isEmpty()) {
                            final AbstractMap.SimpleEntry<String, Integer> status = Utils.getMessageStatus(chatMessage.getStatus());

                            // Check if the delivery was successful and set the background color of the message status accordingly
                            final int colorCode = ContextCompat.getColor(mActivityContext.get(), status.getValue());
                            ViewCompat.setBackgroundTintList(fileMessageViewHolder.mChatFileStatus, ColorStateList.valueOf(colorCode));
                            fileMessageViewHolder.mChatFileStatus.setText(status.getKey());
                            fileMessageViewHolder.mChatFileStatus.setVisibility(View.VISIBLE);

                            // Show the progress view for indeterminate progress
                            fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);

                            // Initiate an upload task without any status update as yet
                            final File encryptedFile = new File(mCacheDirectory + "/" + fileName);
                            // Cases: copy exists and is not being translated, so upload; copy
                            // missing and path not tracked, so add it and translate; path already
                            // tracked, with the copy present or not, so add returns false and
                            // nothing starts until that translation finishes.
                            if(encryptedFile.exists() && !mActiveTranslations.contains(encryptedFile.getPath())) {

                                // The upload ID combines the file name, the storage ID and the remote user name
                                String remoteAddress = chatMessage.getPeerAddress().getUserName();
                                // For example, file "photo.jpg", storage ID 42 and peer "alice"
                                // give the ID "photo.jpg@42@alice", so the same message with the
                                // same peer always maps to the same transfer.
                                String activeFileUploadId = fileName + "@" + chatMessage.getStorageId() + "@" + remoteAddress;
                                final FileUploadTask fileUploadTask = new FileUploadTask(mFileTransferListener, encryptedFile,
                                        chatMessage.getStorageId(), activeFileUploadId, mActivityContext.get());

                                // Check if a file upload task is still active for the given upload ID
                                boolean isActiveUpload = LinphoneManager.updateActiveFileTransfer(activeFileUploadId, mFileTransferListener);

                                // If this is a fresh upload task then execute the upload after initializing it accordingly
                                if(!isActiveUpload) {
                                    // The peer's user name is the task's only execute argument.
                                    fileUploadTask.execute(remoteAddress);
                                }
                            } else if(mActiveTranslations.add(encryptedFile.getPath())) {
                                // Initiate the secure file translation process. This may take long for very large files
                                final ReTranslateFile reTranslateFile = new ReTranslateFile(position, localFile, encryptedFile);
                                reTranslateFile.start();
                            }
                        } else {
                            // For outgoing messages which were successful the progress should indicate successful upload
                            fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);
                            fileMessageViewHolder.mChatFileStatus.setVisibility(View.VISIBLE);
                            final AbstractMap.SimpleEntry<String, Integer> status = Utils.getMessageStatus(chatMessage.getStatus());

                            // Check if the delivery was successful and set the background color of the message status accordingly
                            final int colorCode = ContextCompat.getColor(mActivityContext.get(), status.getValue());
                            ViewCompat.setBackgroundTintList(fileMessageViewHolder.mChatFileStatus, ColorStateList.valueOf(colorCode));
                            fileMessageViewHolder.mChatFileStatus.setText(status.getKey());

                            // Check if the delivery has failed and enable resend if it has
                            if(chatMessage.getStatus().equals(LinphoneChatMessage.State.NotDelivered)) {
                                fileMessageViewHolder.mChatFileStatus.setOnClickListener(v -> {
                                    mViber.vibrate(260L);
                                    chatMessage.reSend();
                                });
                            } else fileMessageViewHolder.mChatFileStatus.setOnClickListener(null);
                        }

                        // If the local file was found then we check for the relevant file types and populate accordingly
                        if(mimeType.contains("image") || mimeType.contains("video")) {

                            // Show the possibility for opening the media and thumbnail container as this is a file which we have
                            relImageContainer.setVisibility(View.VISIBLE);
                            fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                            relNoImageContainer.setVisibility(View.GONE);
                            // Opening the file is left to the subclass through viewFile; a long
                            // press on the thumbnail still starts selection.
                            relImageContainer.setOnClickListener(v -> viewFile(localFile));
                            relImageContainer.setOnLongClickListener(v -> {
                                startMessageActionMode(rootViewHolder, chatMessage);
                                return true;
                            });

                            // Video rows always show the play overlay; image rows hide it here but
                            // may show it again in the else branch below.
                            if(mimeType.contains("video")) {
                                action.setVisibility(View.VISIBLE);
                                action.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                action.setOnClickListener(v -> viewFile(localFile));
                            } else action.setVisibility(View.GONE);

                            // Check for automatically loading image thumbnail
                            if(mAutoLoadThumbnails && mimeType.contains("image")) {
                                Glide.with(mActivityContext.get()).load(localFile)
                                        .apply(RequestOptions
                                                .placeholderOf(R.color.image_thumbnail)
                                                .error(R.color.image_thumbnail))
                                        .into(thumbnail);
                            } else {
                                // Without thumbnail loading, a grey tile with an image or play
                                // icon stands in, and the icon itself opens the file.
                                thumbnail.setImageResource(R.color.dark_grey);
                                action.setVisibility(View.VISIBLE);
                                if(mimeType.contains("image")) action.setImageResource(R.drawable.ic_image_white_24dp);
                                else if(mimeType.contains("video")) action.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                action.setOnClickListener(v -> viewFile(localFile));
                                action.setOnLongClickListener(v -> {
                                    startMessageActionMode(rootViewHolder, chatMessage);
                                    return true;
                                });
                            }
                        }
                        else if(mimeType.contains("audio")) {
                            // Show the possibility for opening the media and thumbnail container as this is a file which we have
                            bindAudioViewHolder(fileMessageViewHolder, chatMessage, localFile);
                        }
                        else {
                            // For other file types show the regular viewer icon and disable image scroll
                            fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                            relImageContainer.setVisibility(View.GONE);
                            relNoImageContainer.setVisibility(View.VISIBLE);
                            // For other types the row shows a type icon text, the plain file name
                            // and a readable size built from the tagged fileSize.
                            fileBody.setText(Utils.getIconText(mimeType));
                            fileMessageViewHolder.mChatFileName.setText(fileName);
                            final String readableFileSize = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                            fileMessageViewHolder.mChatFileSize.setText(readableFileSize);
                            relNoImageContainer.setOnClickListener(v -> viewFile(localFile));
                        }
                    } else {
                        // The sender's local copy is gone: every content container is hidden and
                        // only the "file deleted" error is shown.
                        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                        relImageContainer.setVisibility(View.GONE);
                        relNoImageContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                        fileMessageViewHolder.mChatFileErrorText.setText(R.string.file_deleted);
                    }
                } else {
                    // Incoming rows hide the outgoing status badge and spinner; from here on the
                    // download button is the only progress indicator.
                    RelativeLayout.LayoutParams lp = setIncomingParams((RelativeLayout.LayoutParams) fileMessageViewHolder.mChatFileMessageRoot.getLayoutParams());
                    fileMessageViewHolder.mChatFileMessageRoot.setLayoutParams(lp);

                    // Hide the outgoing message status and hide the progress bar too
                    // The download button will provide the necessary feedback to the user
                    fileMessageViewHolder.mChatFileStatus.setVisibility(View.GONE);
                    fileMessageViewHolder.mChatFileMessageProgress.setProgress(0);
                    fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);

                    // Incoming with a URL: the file is saved under the same type subfolder as
                    // outgoing files, using the plain file name.
                    if(!downloadUrl.isEmpty()) {
                        final File downloadDir = new File(mFilesDirectory + Utils.directoryForType(mimeType));
                        final File destinationFile = new File(downloadDir + "/" + fileName);

                        // On success the button should enable the file viewer option
                        action.setEnabled(true);
                        // Only the exact app data value DOWNLOAD_COMPLETE counts as downloaded;
                        // null or any other value sends the row to the first-instance download
                        // button.
                        final String appData = chatMessage.getAppData();

                        if(appData != null && appData.equals("DOWNLOAD_COMPLETE")) {
                            // Marked complete and the file is present, so the download button is
                            // hidden and its pulse stopped before the content is shown.
                            if(destinationFile.exists()) {
                                fileMessageViewHolder.mChatFileErrorText.setVisibility(View.GONE);
                                actionDownload.clearAnimation();
                                actionDownload.setVisibility(View.GONE);

                                // If the local file was found then we check for the relevant file types and populate accordingly
                                if(mimeType.contains("image") || mimeType.contains("video")) {

                                    // Show the possibility for opening the media and thumbnail container as this is a file which we have
                                    relNoImageContainer.setVisibility(View.GONE);
                                    fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                                    relImageContainer.setVisibility(View.VISIBLE);
                                    relImageContainer.setOnClickListener(v -> viewFile(destinationFile));
                                    relImageContainer.setOnLongClickListener(v -> {
                                        startMessageActionMode(rootViewHolder, chatMessage);
                                        return true;
                                    });

                                    if(mimeType.contains("video")) {
                                        action.setVisibility(View.VISIBLE);
                                        action.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                        action.setOnClickListener(v -> viewFile(destinationFile));
                                    } else action.setVisibility(View.GONE);

                                    // Check for automatically loading image thumbnail
                                    if(mAutoLoadThumbnails && mimeType.contains("image")) {
                                        Glide.with(mActivityContext.get()).load(destinationFile)
                                                .apply(RequestOptions
                                                        .placeholderOf(R.color.image_thumbnail)
                                                        .error(R.color.image_thumbnail))
                                                .into(thumbnail);
                                    } else {
                                        thumbnail.setImageResource(R.color.dark_grey);
                                        action.setVisibility(View.VISIBLE);
                                        if(mimeType.contains("image")) action.setImageResource(R.drawable.ic_image_white_24dp);
                                        else if(mimeType.contains("video")) action.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                        action.setOnClickListener(v -> viewFile(destinationFile));
                                        action.setOnLongClickListener(v -> {
                                            startMessageActionMode(rootViewHolder, chatMessage);
                                            return true;
                                        });
                                    }
                                }
                                else if(mimeType.contains("audio")) {
                                    // Show the possibility for opening the media and thumbnail container as this is a file which we have
                                    bindAudioViewHolder(fileMessageViewHolder, chatMessage, destinationFile);
                                }
                                else {
                                    // For other file types show the regular viewer icon and disable image scroll
                                    fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                                    relImageContainer.setVisibility(View.GONE);
                                    relNoImageContainer.setVisibility(View.VISIBLE);
                                    fileBody.setText(Utils.getIconText(mimeType));
                                    fileMessageViewHolder.mChatFileName.setText(fileName);
                                    final String readableFileSize = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                                    fileMessageViewHolder.mChatFileSize.setText(readableFileSize);
                                    relNoImageContainer.setOnClickListener(v -> viewFile(destinationFile));
                                }
                            } else {
                                // Marked complete but the file is missing: the download button is
                                // offered again with isFirstInstance false, which turns off
                                // auto-download for this bind.
                                createDownloadButton(fileName, messageBody, downloadUrl, downloadDir, fileMessageViewHolder, chatMessage, fileSize, false);
                            }
                        } else {
                            // Not yet downloaded: isFirstInstance true allows auto-download if the
                            // preferences and the size permit it.
                            createDownloadButton(fileName, messageBody, downloadUrl, downloadDir, fileMessageViewHolder, chatMessage, fileSize, true);
                        }

                    } else {
                        // An incoming file message without a URL cannot be fetched, so only the
                        // error text is shown.
                        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileErrorText.setText(R.string.error_no_download_url);
                        fileMessageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Utils.LOCATION_MESSAGE_TYPE:

                // Location rows take coordinates from the "lat" and "long" tags and show them on a
                // lite MapView inside the bubble.
                final LocationMessageViewHolder locationMessageViewHolder = (LocationMessageViewHolder) holder;

                // Get the location coordinates from message
                final String rawMessage = chatMessage.getText();
                final String latitude = Utils.extractValueFromTag(rawMessage, "lat");
                final String longitude = Utils.extractValueFromTag(rawMessage, "long");
                LatLng messageCoordinates = null;
                // A missing tag gives an empty string, Double.parseDouble("") throws
                // NumberFormatException, and coordinates stay null, which takes the no-map branch
                // below.
                try {
                    messageCoordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                } catch(NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                if(chatMessage.isOutgoing()) {
                    // Outgoing markers use a placeholder sender label; incoming markers use the
                    // peer's user name.
                    sender = mActivityContext.get().getString(R.string.placeholder_chat_message_sender);
                    RelativeLayout.LayoutParams lp = setOutgoingParams((RelativeLayout.LayoutParams) locationMessageViewHolder.mChatLocationRoot.getLayoutParams());
                    locationMessageViewHolder.mChatLocationRoot.setLayoutParams(lp);

                    // Same badge and resend rules as text rows.
                    locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.VISIBLE);
                    final AbstractMap.SimpleEntry<String, Integer> status = Utils.getMessageStatus(chatMessage.getStatus());

                    // Set background tint color
                    final int colorCode = ContextCompat.getColor(mActivityContext.get(), status.getValue());
                    ViewCompat.setBackgroundTintList(locationMessageViewHolder.mChatLocationMessageStatus, ColorStateList.valueOf(colorCode));
                    locationMessageViewHolder.mChatLocationMessageStatus.setText(status.getKey());

                    // Check if the delivery has failed and enable resend if it has
                    if(chatMessage.getStatus().equals(LinphoneChatMessage.State.NotDelivered)) {
                        locationMessageViewHolder.mChatLocationMessageStatus.setOnClickListener(v -> {
                            mViber.vibrate(260L);
                            chatMessage.reSend();
                        });
                    } else locationMessageViewHolder.mChatLocationMessageStatus.setOnClickListener(null);
                } else {
                    sender = chatMessage.getPeerAddress().getUserName();
                    RelativeLayout.LayoutParams lp = setIncomingParams((RelativeLayout.LayoutParams) locationMessageViewHolder.mChatLocationRoot.getLayoutParams());
                    locationMessageViewHolder.mChatLocationRoot.setLayoutParams(lp);

                    locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.GONE);
                }

                locationMessageViewHolder.mChatLocationMessageTime.setText(Utils.getDateTimeString(chatMessage.getTime()));

                // Show the progress until the map is ready
                locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.VISIBLE);

                // Check if the map has been freshly initialized or existing and populate accordingly
                if(messageCoordinates == null) {
                    if(locationMessageViewHolder.mMap != null) locationMessageViewHolder.mMap.clear();
                    locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                } else if(locationMessageViewHolder.mMap == null) {
                    locationMessageViewHolder.initMapView(messageCoordinates, sender);
                } else {
                    setMapCoOrdinates(locationMessageViewHolder.mMap, messageCoordinates, sender);
                    locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                }

                break;
        }
    }

    /**
     * Keeps only the last path element, so "a/b/c.pdf" becomes "c.pdf" and "../x" becomes "x"; a
     * bare "." or ".." becomes an empty string.
     */
    private static String plainFileName(String name) {
        final String baseName = new File(name).getName();
        return (baseName.equals(".") || baseName.equals("..")) ? "" : baseName;
    }

    /**
     * Resets the audio controls to idle, then brings them in line with the shared player if this
     * row's message is the one last started. The click handler starts or stops playback.
     */
    private void bindAudioViewHolder(FileMessageViewHolder fileMessageViewHolder, LinphoneChatMessage chatMessage, File localFile) {
        // Show the possibility for opening the media and thumbnail container as this is a file which we have
        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.VISIBLE);
        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileAudioSeekbar.setProgress(0);
        fileMessageViewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
        fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(false);
        fileMessageViewHolder.mChatFileAudioTotalTime.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);

        // Keep the UI in sync with the media player
        if(mCurrentAudioMessage == chatMessage.getStorageId() && (mMediaPlayer == null || mMediaPlayer.isPlaying())) {
            fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);
            fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(true);

            // Start updating the seekbar using the Runnable we created
            mHandler.post(mAudioProgressUpdater);
        } else if(mCurrentAudioMessage == chatMessage.getStorageId() && (mMediaPlayer != null && !mMediaPlayer.isPlaying())) {
            fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        } else {
            // Another row's message: when the player is idle, pending progress updates are removed
            // so they stop changing a recycled row.
            if(mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                if(mAudioProgressUpdater != null)
                mHandler.removeCallbacks(mAudioProgressUpdater);
            }
        }

        // Cases: player playing and this row's message is current, so stop; player playing for
        // another message, so the click does nothing; player idle or null, so this message becomes
        // current and plays.
        fileMessageViewHolder.mChatFileAudioAction.setOnClickListener(v -> {

            // Click has been interpreted as stop if and only if the currently playing player has the same instance ID
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                // Check if the same instance of message has been clicked
                if(mCurrentAudioMessage == chatMessage.getStorageId()) {

                    // Stop the player and reset the UI for corresponding file
                    mMediaPlayer.stop();

                    fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    fileMessageViewHolder.mChatFileAudioSeekbar.setActivated(false);
                    fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(false);
                    fileMessageViewHolder.mChatFileAudioSeekbar.setProgress(0);
                    fileMessageViewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
                    // The total duration, shown once playback was prepared, stays visible after
                    // stopping.
                    fileMessageViewHolder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);
                }
            } else {
                // Click has been interpreted as play if and only if currently nothing is being played
                mCurrentAudioMessage = chatMessage.getStorageId();
                prepareAndPlayAudio(fileMessageViewHolder, localFile);
            }
        });
    }

    /**
     * Builds the decryption info from the message tags and sets up the download button. It
     * downloads at once only for the first bind of a valid message that fits the auto-download
     * limit and has not already been queued.
     */
    private void createDownloadButton(String fileName, String messageBody, String downloadUrl, File downloadDir, FileMessageViewHolder messageViewHolder,
                                      LinphoneChatMessage chatMessage, long fileSize, boolean isFirstInstance) {
        // The target file name is picked by Utils.getUniqueFilename inside downloadDir, not the
        // plain joined path used to check for an existing download.
        final File destinationFile = Utils.getUniqueFilename(fileName, downloadDir);

        // Extract the IV and file key from content
        String fileKey = Utils.extractValueFromTag(messageBody, "key");
        String iv = Utils.extractValueFromTag(messageBody, "ivBase64");
        String originator = Utils.extractValueFromTag(messageBody, "originator");
        String rawPermissions = Utils.extractValueFromTag(messageBody, "permissions");
        String rawCreationTime = Utils.extractValueFromTag(messageBody, "creationTime");
        // Missing permission or creation time tags count as 0 rather than failing.
        int permissions = !rawPermissions.isEmpty() ? Integer.parseInt(rawPermissions) : 0;
        long creationTime = !rawCreationTime.isEmpty() ? Long.parseLong(rawCreationTime) : 0;
        SecureFileAttributes secureFileAttributes = new SecureFileAttributes(fileName, originator, creationTime, permissions);
        // Key, IV, attributes and expected size travel together to SecureFileDownloadTask and
        // decide validity below.
        SecureFileInfo secureFileInfo = new SecureFileInfo(fileKey, iv, secureFileAttributes, fileSize);

        // Prepare the UI for downloading files
        messageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
        messageViewHolder.mChatFileMessageThumbnailContainer.setOnClickListener(null);
        messageViewHolder.mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
        messageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
        messageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
        // The view action is disabled and hidden while a download is pending; the download button
        // takes its place.
        messageViewHolder.mChatFileMessageAction.setEnabled(false);

        // Prepare the download action button for download and set the text to show the numeric file size
        messageViewHolder.mChatFileMessageActionDownload.setEnabled(true);
        messageViewHolder.mChatFileMessageAction.setVisibility(View.GONE);
        messageViewHolder.mChatFileMessageActionDownload.setVisibility(View.VISIBLE);

        Drawable icon = AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.ic_file_download_white_36dp);
        messageViewHolder.mChatFileMessageActionDownload.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The button's label is the file size in readable units rather than a fixed caption.
        final String readableFileSize = android.text.format.Formatter.formatFileSize(mActivityContext.get(), fileSize);
        messageViewHolder.mChatFileMessageActionDownload.setText(readableFileSize);

        // Only a container that passes isValidContainer can be downloaded; otherwise only an error
        // is shown.
        if(secureFileInfo.isValidContainer()) {
            // Auto-download settings are read from the "_chatSettings" preferences on every bind,
            // so a change takes effect on the next bind.
            SharedPreferences chatSettings = mActivityContext.get().getSharedPreferences("_chatSettings", Context.MODE_PRIVATE);
            boolean autoDownload = chatSettings.getBoolean(mActivityContext.get().getString(R.string.pref_key_auto_download), false);
            final int autoDownloadSize = chatSettings.getInt(mActivityContext.get().getString(R.string.pref_key_auto_download_max_size), 32);
            // The setting is in megabytes and is converted with decimal units: the default 32
            // gives 32,000,000 bytes.
            final int autoDownloadSizeBytes = autoDownloadSize * 1000000;

            if(isFirstInstance && autoDownload) {
                // The size test runs first, so the ID is recorded only for downloads that fit; a
                // rebind of an ID already queued gets the manual button instead.
                if(fileSize <= autoDownloadSizeBytes && mAutoDownloadIds.add(chatMessage.getStorageId())) {
                    messageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                    // While the automatic download runs the button has no click handler, so the
                    // user cannot start a second task.
                    messageViewHolder.mChatFileMessageActionDownload.setOnClickListener(null);
                    SecureFileDownloadTask fileDownloadTask = new SecureFileDownloadTask(
                            mFileTransferListener, destinationFile, mStorageKey, secureFileInfo, chatMessage.getStorageId(), mActivityContext.get());
                    messageViewHolder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                    fileDownloadTask.execute(downloadUrl);
                } else {
                    // Too large or already queued: the download starts only when the user taps the
                    // button.
                    messageViewHolder.mChatFileMessageActionDownload.setOnClickListener(v -> {
                        messageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                        SecureFileDownloadTask fileDownloadTask = new SecureFileDownloadTask(
                                mFileTransferListener, destinationFile, mStorageKey, secureFileInfo, chatMessage.getStorageId(), mActivityContext.get());
                        // Disabling the button before execute stops a double tap from starting two
                        // downloads of the same file.
                        messageViewHolder.mChatFileMessageActionDownload.setEnabled(false);
                        messageViewHolder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                        fileDownloadTask.execute(downloadUrl);
                    });
                }
            } else {
                messageViewHolder.mChatFileMessageActionDownload.setOnClickListener(v -> {
                    messageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                    SecureFileDownloadTask fileDownloadTask = new SecureFileDownloadTask(
                            mFileTransferListener, destinationFile, mStorageKey, secureFileInfo, chatMessage.getStorageId(), mActivityContext.get());
                    messageViewHolder.mChatFileMessageActionDownload.setEnabled(false);
                    messageViewHolder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                    fileDownloadTask.execute(downloadUrl);
                });
            }
        } else {
            messageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
            messageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
            messageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
            messageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);

            // The invalid-crypto text is set only on a first-instance bind; on other binds the
            // error view is shown with whatever text it already has.
            if(isFirstInstance)
                messageViewHolder.mChatFileErrorText.setText(R.string.error_invalid_crypto);
        }
    }

    /**
     * The type is parsed from the message body; its constants are the same ones onCreateViewHolder
     * and onBindViewHolder switch on.
     */
    @Override
    public int getItemViewType(int position) {
        return Utils.extractMessageType(mMessages.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears the selection and rebinds
     * every row.
     */
    public void stopActionMode() {
        if(isInActionMode && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Replaces the player with a fresh one on the music stream and rebinds every row so the audio
     * controls redraw; mCurrentAudioMessage is left unchanged. A null player (after
     * stopAndDestroyMediaPlayer) is left as it is.
     */
    public void resetMediaPlayer() {
        try {
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                notifyDataSetChanged();
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isMediaPlayerPlaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * Acts only while audio is playing. Near moves playback of the current file to the voice call
     * stream and prepares it again asynchronously; far resets the player, which ends playback.
     */
    public void setMediaPlayerAudioStream(boolean proximityIsNear) {

        // Check if the media player is actually playing any media
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {

            if(proximityIsNear) {
                mMediaPlayer.stop();

                // Prepare to play the audio using AudioStream type voice call
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The stream type is set before prepareAsync, which is the point at which the
                // player applies it.
                mMediaPlayer.reset();
                try {
                    // Replays the single URI prepareAndPlayAudio stored, which is the decrypted
                    // temporary file in the cache directory.
                    mMediaPlayer.setDataSource(mActivityContext.get(), Uri.parse(mAudioFileUri.get(0)));
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.prepareAsync();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            } else resetMediaPlayer();
        }
    }

    /**
     * After this call the player is null, even when stopping or releasing throws; the adapter's
     * other player checks treat null as "nothing playing".
     */
    public void stopAndDestroyMediaPlayer() {
        try {
            if(mMediaPlayer != null) {
                if(mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch(Exception e) {
            mMediaPlayer = null;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Turns the speakerphone off on the shared AudioManager.
     */
    public void setSpeakerMode() {
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * The new setting applies to rows bound after this call.
     */
    public void setAutoLoadThumbnails(boolean autoLoad) {
        this.mAutoLoadThumbnails = autoLoad;
    }

    /**
     * Starts selection only when no action mode is active and a player exists and is idle, so a
     * long press during playback or after the player is destroyed does nothing.
     */
    private void startMessageActionMode(RootViewHolder viewHolder, LinphoneChatMessage chatMessage) {
        // Enable the chat selection mode if we're not currently already there and no audio is playing
        if(!isInActionMode && (mMediaPlayer != null && !mMediaPlayer.isPlaying())) {
            mCheckedItems.put(chatMessage.getStorageId(), chatMessage);
            viewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));

            // startActionMode creates the mode and inflates its menu through mActionModeCallback
            // before it returns, which is why findItem below can find menu entries.
            mActionMode = (((Activity) mActivityContext.get())).startActionMode(mActionModeCallback);
            mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            isInActionMode = true;
            mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(false);
            // The first selected message may be a file, so the storage and copy items are checked
            // right away.
            validateCheckedItemsForStorage();
        }
    }

    /**
     * Toggles a message in the selection while the action mode is active, keeps the title equal to
     * the number selected, and adjusts the menu items.
     */
    private void handleActionModeClick(RootViewHolder viewHolder, LinphoneChatMessage chatMessage) {
        // If the action mode is still active, we can handle cell selection
        if(isInActionMode && mActionMode != null) {
            // Check if the current chat item is already in the list
            // If it is, that is be a case of unselecting that item
            if(mCheckedItems.containsKey(chatMessage.getStorageId())) {
                viewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));
                mCheckedItems.remove(chatMessage.getStorageId());

                // Unselecting the last message ends the mode; return skips the menu updates for a
                // mode that is closing.
                if(mCheckedItems.size() == 0) {
                    mActionMode.finish();
                    return;
                } else mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            } else {
                // If the current chat item was not in the list, it has to added and highlighted to show the selection
                mCheckedItems.put(chatMessage.getStorageId(), chatMessage);
                viewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
                mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            }

            // Forward and copy apply to one message only; with a single selection they are shown
            // again, and the storage and copy checks below may hide copy once more.
            if(mCheckedItems.size() > 1) {
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(false);
                mActionMode.invalidate();
            } else {
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
                mActionMode.invalidate();
            }

            // Validate for the items for specific actions such as copy, move
            validateCheckedItemsForStorage();
        }
    }

    /**
     * Shows the storage item only when every selected message is a file. Examples: two files show
     * storage, then the copy check hides copy; one text hides storage and the copy check shows
     * copy; two texts skip the copy check, so copy stays hidden.
     */
    private void validateCheckedItemsForStorage() {
        if(!isInActionMode || mActionMode == null) return;

        boolean showStorageMenu = true;

        // Check if there are any other items than files and if so disable the storage option
        for(LinphoneChatMessage message : mCheckedItems.values()) {
            int messageType = Utils.extractMessageType(message.getText());
            if(messageType != Utils.FILE_MESSAGE_TYPE) {
                showStorageMenu = false;
                break;
            }
        }

        if(showStorageMenu) {
            mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(true);
            mActionMode.invalidate();

            // Validate whether the selection can be copied
            validateCheckedItemsForCopy();
        } else {
            mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(false);
            mActionMode.invalidate();
            if(mCheckedItems.size() == 1) validateCheckedItemsForCopy();
        }
    }

    /**
     * Shows copy only when every selected message is a text message.
     */
    private void validateCheckedItemsForCopy() {
        if(!isInActionMode || mActionMode == null) return;

        boolean showCopyMenu = true;

        // Check if there are any other items than text messages and if so disable the copy option
        for(LinphoneChatMessage message : mCheckedItems.values()) {
            int messageType = Utils.extractMessageType(message.getText());
            if(messageType != Utils.TEXT_MESSAGE_TYPE) {
                showCopyMenu = false;
                break;
            }
        }

        if(showCopyMenu) {
            mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
            mActionMode.invalidate();
        } else {
            mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
            mActionMode.invalidate();
        }
    }

    /**
     * Shows time to the millisecond, status and secured flag for the first value the map returns,
     * which is the only message when exactly one is selected; the title names the recipient's user
     * name.
     */
    private void showMessageInfo(HashMap<Integer, LinphoneChatMessage> checkedItems) {
        if(checkedItems.size() > 0) {
            LinphoneChatMessage message = checkedItems.values().iterator().next();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String dateTime = dateFormat.format(message.getTime());

            String infoText = String.format(Locale.getDefault(),
                    mActivityContext.get().getString(R.string.message_info_alert_text),
                    dateTime,
                    String.valueOf(message.getStatus().toString()),
                    String.valueOf(message.isSecured()));

            String alertTitle = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.message_info_alert_title), message.getTo().getUserName());

            new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                    .setTitle(alertTitle)
                    .setMessage(infoText)
                    .setPositiveButton(R.string.button_ok, null).show();
        }
    }

    /**
     * Bridges menu taps to the abstract actions; the mode's lifetime is tracked in isInActionMode
     * and mActionMode.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.chat_activity_action_mode_menu, menu);
            return true;
        }

        // Called each time the action mode is shown or invalidated
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Menu visibility is changed directly through findItem and invalidate elsewhere, so
            // nothing is updated here.
            return false; // Return false if the menu was not updated
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each known item hands the whole selection to its subclass action and then ends the
            // mode, which clears the selection.
            switch(item.getItemId()) {
                case R.id.chat_menu_forward:
                    forwardSelectedMessages(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_message_info:
                    showMessageInfo(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_delete:
                    deleteSelectedMessages(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_storage:
                    moveSelectedFileMessagesToSecure(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_copy:
                    copyItemsToClipboard(mCheckedItems);
                    mode.finish();
                    return true;
                case R.id.chat_menu_reply:
                    replyToMessage(mCheckedItems);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection state and rebinds every row so highlights disappear.
            isInActionMode = false;
            mActionMode = null;
            mCheckedItems.clear();
            notifyDataSetChanged();
        }
    };

    /**
     * Decrypts the stored voice note to a temporary cache file, points the shared player at it and
     * prepares it asynchronously. The prepared, error and completion listeners then drive this
     * row's controls. Any exception is reported and marked on the row's error text.
     */
    private void prepareAndPlayAudio(final FileMessageViewHolder viewHolder, final File audioFile) {
        try {
            final File temporaryFile = new File(mCacheDirectory + "/" + audioFile.getName());

            // Decrypt the stored audio file to a temporary file
            mLc.decryptFileToPath(audioFile.getPath(), temporaryFile.getPath(), mStorageKey);

            // Add this media to the playlist
            mAudioFileUri.clear();
            // Recorded so setMediaPlayerAudioStream can reload the same decrypted file on another
            // audio stream.
            mAudioFileUri.add(Uri.fromFile(temporaryFile).toString());

            // Create a new Runnable for our Handler to track the progress of the playback
            mAudioProgressUpdater = new SeekBarUpdater(mMediaPlayer, mHandler) {

                @Override
                public void onProgressUpdate(int progress) {
                    viewHolder.mChatFileAudioSeekbar.setProgress(progress);
                    // Progress is in milliseconds, so for example 75,000 becomes 75 seconds, shown
                    // as "01:15".
                    viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                }
            };

            // The application context is used for the data source rather than the activity held in
            // the weak reference.
            final Context context = mActivityContext.get().getApplicationContext();

            if(mMediaPlayer != null) {
                // Reset returns a player that was used before to its idle state, which
                // setDataSource requires.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(context, Uri.fromFile(temporaryFile));
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepareAsync();
            }

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if(mp != null) {
                    viewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                    viewHolder.mChatFileErrorText.setText(R.string.error_playing_audio);

                    // Reset the player with the current file instance
                    mHandler.removeCallbacks(mAudioProgressUpdater);
                    mMediaPlayer.reset();
                }
                return true;
            });

            // Fires when prepareAsync finishes: shows the duration, enables seeking, starts
            // playback and begins progress updates.
            mMediaPlayer.setOnPreparedListener(mp -> {
                // Change the status message to playing, set the duration and start playing
                mMediaPlayer.setVolume(1.0f, 1.0f);
                final int mediaDuration = mMediaPlayer.getDuration();
                viewHolder.mChatFileErrorText.setVisibility(View.GONE);
                viewHolder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);
                viewHolder.mChatFileAudioTotalTime.setText(DateUtils.formatElapsedTime(mediaDuration / 1000));
                // The maximum is the duration in milliseconds, so seek bar positions map directly
                // to seekTo values.
                viewHolder.mChatFileAudioSeekbar.setMax(mediaDuration);
                viewHolder.mChatFileAudioSeekbar.setActivated(true);
                viewHolder.mChatFileAudioSeekbar.setEnabled(true);
                viewHolder.mChatFileAudioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags while playing move the player; progress set by the
                        // updater also calls this method but is ignored.
                        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            if(fromUser) {
                                mMediaPlayer.seekTo(progress);
                                viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                mMediaPlayer.start();
                // The first progress update runs at once instead of waiting to be posted.
                mAudioProgressUpdater.run();
                viewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);
            });

            // When playback ends the row returns to idle, no message is current, the player is
            // reset for the next file, and the decrypted temporary copy is deleted.
            mMediaPlayer.setOnCompletionListener(mp -> {
                viewHolder.mChatFileAudioSeekbar.setProgress(0);
                viewHolder.mChatFileAudioSeekbar.setActivated(false);
                viewHolder.mChatFileAudioSeekbar.setEnabled(false);
                viewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));

                // Reset the player with the current file instance
                mHandler.removeCallbacks(mAudioProgressUpdater);
                mCurrentAudioMessage = -1;
                mMediaPlayer.reset();
                temporaryFile.delete();
            });
        } catch(Exception e) {
            // Any failure, including decryption, is reported and written to the row's error text.
            FirebaseCrashlytics.getInstance().recordException(e);
            viewHolder.mChatFileErrorText.setText(R.string.media_player_init_error);
        }
    }

    /**
     * Aligns an outgoing bubble to the end with the wide margin at its start; the start rule must
     * be removed because a recycled holder may still carry the incoming alignment.
     */
    private RelativeLayout.LayoutParams setOutgoingParams(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params.setMarginStart(mChatMessageMargin);
        params.setMarginEnd(mChatMessagePadding);
        return params;
    }

    /**
     * Mirror of setOutgoingParams: start alignment, narrow start inset and wide end margin, with
     * the end rule removed for recycled holders.
     */
    private RelativeLayout.LayoutParams setIncomingParams(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params.setMarginStart(mChatMessagePadding);
        params.setMarginEnd(mChatMessageMargin);
        return params;
    }

    /**
     * Holds the views of a file row: status and progress, a thumbnail area for media, a file-name
     * area for other types, and inline audio controls. Binding shows one area at a time.
     */
    public class FileMessageViewHolder extends RootViewHolder {
        public RelativeLayout mChatFileMessageRoot;
        public TextView mChatFileTime;
        public TextView mChatFileErrorText;
        public ProgressBar mChatFileMessageProgress;
        public TextView mChatFileStatus;
        public AppCompatTextView mChatFileMessageForwarded;
        public AppCompatImageView mChatFileForwardedIcon;
        public FrameLayout mChatFileMessageThumbnailContainer;
        public AppCompatImageView mChatFileMessageThumbnail;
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

        public FileMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            mChatFileMessageRoot = itemView.findViewById(R.id.chat_file_message_root);
            mChatFileTime = itemView.findViewById(R.id.chat_file_message_time);
            mChatFileErrorText = itemView.findViewById(R.id.chat_file_message_error_text);
            mChatFileMessageProgress = itemView.findViewById(R.id.chat_file_message_progress);
            mChatFileStatus = itemView.findViewById(R.id.chat_file_message_status);
            mChatFileMessageForwarded = itemView.findViewById(R.id.chat_file_description_text);
            mChatFileForwardedIcon = itemView.findViewById(R.id.chat_file_description_icon);
            mChatFileMessageThumbnailContainer = itemView.findViewById(R.id.chat_file_message_thumbnail_container);
            mChatFileMessageThumbnail = itemView.findViewById(R.id.chat_file_message_thumbnail);
            mChatFileMessageAction = itemView.findViewById(R.id.chat_file_message_thumbnail_action);
            mChatFileMessageActionDownload = itemView.findViewById(R.id.chat_file_message_thumbnail_action_download);
            mChatFileMessageNoThumbContainer = itemView.findViewById(R.id.chat_file_message_nothumb_root);
            mChatFileMessageIcon = itemView.findViewById(R.id.chat_file_message_icon);
            mChatFileSize = itemView.findViewById(R.id.chat_file_message_nothumb_size);
            mChatFileName = itemView.findViewById(R.id.chat_file_message_nothumb_filename);
            mChatFileAudioContainer = itemView.findViewById(R.id.chat_file_message_audio_container);
            mChatFileAudioAction = itemView.findViewById(R.id.chat_file_message_audio_action);
            mChatFileAudioSeekbar = itemView.findViewById(R.id.chat_file_message_audio_playback_progress);
            mChatFileAudioCurrentTime = itemView.findViewById(R.id.chat_file_message_audio_current_time);
            mChatFileAudioTotalTime = itemView.findViewById(R.id.chat_file_message_audio_total_time);
        }
    }

    /**
     * Location row holding a MapView created on first bind; the coordinates and sender are kept
     * until the asynchronous map is ready.
     */
    protected class LocationMessageViewHolder extends RootViewHolder implements OnMapReadyCallback {
        GoogleMap mMap;
        RelativeLayout mChatLocationRoot;
        TextView mChatLocationMessageTime;
        TextView mChatLocationMessageStatus;
        TextView mChatLocationMessageError;
        MapView mChatLocationMessageMapView;
        ProgressBar mChatLocationMessageProgress;
        /**
         * Stored by initMapView and read in onMapReady, since the map becomes available only after
         * getMapAsync calls back.
         */
        LatLng coOrdinates;
        String sender = "";

        public LocationMessageViewHolder(View itemView) {
            super(itemView);
            mChatLocationRoot = itemView.findViewById(R.id.chat_location_message_root);
            mChatLocationMessageTime = itemView.findViewById(R.id.chat_location_message_time);
            mChatLocationMessageStatus = itemView.findViewById(R.id.chat_location_message_status);
            mChatLocationMessageError = itemView.findViewById(R.id.chat_location_message_error_text);
            mChatLocationMessageMapView = itemView.findViewById(R.id.chat_location_message_map);
            mChatLocationMessageProgress = itemView.findViewById(R.id.chat_location_message_progress);
        }

        /**
         * Creates the MapView without saved state and asks for the map asynchronously. If the row
         * is bound again before the map is ready, mMap is still null, so this runs again and the
         * latest coordinates replace the stored ones.
         */
        public void initMapView(LatLng coOrdinates, String sender) {
            if(mChatLocationMessageMapView != null) {
                this.sender = sender;
                this.coOrdinates = coOrdinates;
                mChatLocationMessageMapView.onCreate(null);
                mChatLocationMessageMapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initializes the Maps classes before the map is used, then stores the map so later
            // binds update it directly through setMapCoOrdinates.
            MapsInitializer.initialize(mActivityContext.get());
            mMap = googleMap;
            mMap.getUiSettings().setMapToolbarEnabled(false);
            setMapCoOrdinates(mMap, coOrdinates, sender);
            mChatLocationMessageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Views of a text row: body, time, delivery badge and the forwarded label and icon.
     */
    protected class TextMessageViewHolder extends RootViewHolder {
        AppCompatTextView mChatMessageText;
        AppCompatTextView mChatMessageTime;
        RelativeLayout mChatMessageRoot;
        AppCompatTextView mChatMessageStatus;
        AppCompatTextView mChatMessageForwarded;
        AppCompatImageView mChatForwardedIcon;

        TextMessageViewHolder(View itemView) {
            super(itemView);
            mChatMessageText = itemView.findViewById(R.id.chat_text_message_text);
            mChatMessageTime = itemView.findViewById(R.id.chat_text_message_time);
            mChatMessageRoot = itemView.findViewById(R.id.chat_text_message_root);
            mChatMessageStatus = itemView.findViewById(R.id.chat_text_message_status);
            mChatMessageForwarded = itemView.findViewById(R.id.chat_forwarded_text);
            mChatForwardedIcon = itemView.findViewById(R.id.chat_forwarded_icon);
        }
    }


    /**
     * Background thread that re-encrypts a local file into the cache through the core's
     * translation stream, then on the main thread replaces the original message with a new secure
     * file message for the translated copy.
     */
    private class ReTranslateFile extends Thread {
        private int messagePosition;
        private File mSourceFile;
        private File mDestinationFile;
        private LinphoneCore mLinphoneCore;
        private LinphoneChatMessage mMessage;

        public ReTranslateFile(final int messagePosition, File localFile, File encryptedFile) {
            this.messagePosition = messagePosition;
            // The message object is captured now, so the later removal finds it with indexOf even
            // if positions have shifted in the meantime.
            this.mMessage = mMessages.get(messagePosition);
            this.mSourceFile = localFile;
            this.mDestinationFile = encryptedFile;
            this.mLinphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        }

        @Override
        public void run() {
            try {
                // Create a new translate stream and export to fixed length file
                long translateHandle = mLinphoneCore.initializeTranslationStream(mSourceFile.getPath(), mStorageKey);
                SecureFileInfo secureFileInfo;

                try(FileOutputStream fileOutputStream = new FileOutputStream(mDestinationFile)) {
                    // Output is copied in 1 MiB (1,048,576 byte) chunks through one reused buffer.
                    final int MAX_CHUNK_SIZE = 1048576;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(MAX_CHUNK_SIZE);
                    byte[] byteArray = byteBuffer.array();

                    int bytesTranslated = 0;

                    // Each call fills up to one chunk; a result of 0 or below ends the loop, and
                    // only positive counts are written.
                    do {
                        bytesTranslated = mLinphoneCore.translateFileToBuffer(translateHandle, byteArray, MAX_CHUNK_SIZE);

                        if(bytesTranslated > 0) {
                            fileOutputStream.write(byteArray, 0, bytesTranslated);
                        }

                    } while(bytesTranslated > 0);

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // Generate a SecureFileInfo object from stream handle
                    secureFileInfo = mLinphoneCore.getTranslatedFileInfo(translateHandle);
                } finally {
                    // Release the handle
                    mLinphoneCore.closeSecureHandle(translateHandle);
                }

                // The list change, adapter notification and new send run on the main thread
                // through mHandler.
                mHandler.post(() -> {
                    // Remove the original message
                    int messageIndex = mMessages.indexOf(mMessage);
                    // The index is -1 if the message has already left the list, in which case only
                    // the chat room deletion happens.
                    if(messageIndex >= 0) {
                        mMessages.remove(messageIndex);
                        notifyItemRemoved(messageIndex);
                    }
                    mChatRoom.deleteMessage(mMessage);
                    // Clearing the path lets later binds of this file upload or translate it
                    // again.
                    mActiveTranslations.remove(mDestinationFile.getPath());

                    // Send the translated file as a secure file message
                    ((ChatActivity) mActivityContext.get()).sendSecureFileMessage(secureFileInfo, mDestinationFile);
                });
            } catch(Exception e) {
                // On failure the path stays in mActiveTranslations, so later binds of this
                // adapter's rows start neither another translation nor an upload for it.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Base holder for all rows: the row that is highlighted when selected, the message bubble, and
     * the reply preview filled by setReplyMessage.
     */
    private class RootViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mCellRoot;
        CardView mMessageCard;
        ConstraintLayout mReplyCellRoot;

        public RootViewHolder(@NonNull View itemView) {
            super(itemView);
            mCellRoot = itemView.findViewById(R.id.chat_item_cell);
            mMessageCard = itemView.findViewById(R.id.chat_message_card);
            mReplyCellRoot = itemView.findViewById(R.id.chat_reply_cell);
        }

        /**
         * Null hides the preview. Otherwise it shows a short summary of the quoted message based
         * on its type, and a sender name found in contacts when the quoted message came from the
         * peer.
         */
        public void setReplyMessage(LinphoneChatMessage chatMessage) {
            if(chatMessage == null) {
                mReplyCellRoot.setVisibility(View.GONE);
            } else {
                mReplyCellRoot.setVisibility(View.VISIBLE);

                AppCompatTextView messageText = mReplyCellRoot.findViewById(R.id.chat_replied_text);
                AppCompatTextView messageOriginator = mReplyCellRoot.findViewById(R.id.chat_replied_originator_text);
                AppCompatImageView replyIcon = mReplyCellRoot.findViewById(R.id.chat_replied_icon);

                final String messageBody = chatMessage.getText();
                int messageType = Utils.extractMessageType(messageBody);
                String textToDisplay = "";
                // The icon is visible by default; text quotes hide it, and file and location
                // quotes set their own icon.
                replyIcon.setVisibility(View.VISIBLE);

                switch (messageType) {
                    case Utils.TEXT_MESSAGE_TYPE:
                        textToDisplay = Utils.extractValueFromTag(messageBody, "message");
                        replyIcon.setVisibility(View.GONE);
                        break;
                    case Utils.FILE_MESSAGE_TYPE:
                        textToDisplay = Utils.extractValueFromTag(messageBody, "fileName");
                        replyIcon.setImageResource(R.drawable.ic_attach_file_black_24dp);
                        break;
                    case Utils.LOCATION_MESSAGE_TYPE:
                        textToDisplay = mActivityContext.get().getString(R.string.attach_item_location_title);
                        replyIcon.setImageResource(R.drawable.ic_location_on_white_24dp);
                        break;
                    // An unknown type hides the whole reply cell, even though a non-null message
                    // was passed.
                    default:
                        textToDisplay = "";
                        mReplyCellRoot.setVisibility(View.GONE);
                        break;
                }

                messageText.setText(textToDisplay);

                // The sender is compared to the chat room's peer as URI strings; when they match,
                // the contact's full name is shown, and any other sender gets the placeholder
                // name.
                final String message_from = chatMessage.getFrom().asStringUriOnly();
                final String placeholderName = mActivityContext.get().getString(R.string.reply_to_name);
                String finalSenderName = "";

                try {
                    finalSenderName = message_from.equals(mPeerAddress.asStringUriOnly()) ? ContactsProvider.getInstance().findContactByAddress(message_from).getFullName() : placeholderName;
                    messageOriginator.setText(finalSenderName);
                } catch (Exception e) {
                    // Any exception during the contact lookup leaves the originator label empty
                    // rather than failing the bind.
                    finalSenderName = "";
                    messageOriginator.setText(finalSenderName);
                }
            }
        }
    }
}
