/*
 * Binds a list of tab-separated chat message records to RecyclerView rows, choosing a holder type
 * from each record's content and drawing text, file, location and deleted-or-undecryptable
 * messages as outgoing or incoming bubbles. Each bind reads send status, reply previews and server
 * time back from the message database, and file rows may start an upload, start or offer a secure
 * download, or play a decrypted voice note through one MediaPlayer shared by the adapter. A long
 * press opens a contextual action mode, whose selection map decides which menu items show and is
 * passed to the abstract callbacks a subclass supplies. Map previews use Google Maps when Play
 * services reports success and Huawei Maps otherwise; the flag set in the constructor must steer
 * both holder creation and binding so the casts match.
 */
package com.selreto.adapters;

import android.app.Activity;
import android.content.Context;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.selreto.PasswordStore;
import com.selreto.SecureFileAttributes;
import com.selreto.SecureFileInfo;
import com.selreto.XMPPConnection;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.FileTransferListener;
import com.selreto.helpers.SeekBarUpdater;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.network.FileUploadTask;
import com.selreto.network.SecureFileDownloadTask;
import com.selreto.services.MessagingService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

/*!
 \class XMPPChatRoomAdapter

 \brief Adapter to display individual messages in a chat window
*/
public abstract class XMPPChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Handler bound to the looper of the thread that builds the adapter. Audio progress updates
     * are posted and removed through this one instance, so removeCallbacks only cancels updaters
     * that were posted here.
     */
    private final Handler mHandler = new Handler();
    /**
     * Holds the URI of the decrypted temporary copy of the voice note being played.
     * prepareAndPlayAudio clears it before adding, so it has at most one entry, and
     * deleteDecryptedAudio and the earpiece switch both read index 0.
     */
    private ArrayList<String> mAudioFileUri;
    /**
     * Both are assigned inside the constructor's try block; if either lookup throws, the exception
     * is recorded and the field stays null, and prepareAndPlayAudio and the download tasks then
     * receive that null.
     */
    private LinphoneCore mLc;
    private String mStorageKey;
    /**
     * Root of local message storage; the four directories below are fixed subpaths of it, and file
     * rows rebuild paths as this root plus Utils.directoryForType(mimeType) plus the file name, so
     * the two schemes must agree.
     */
    private File mFilesDirectory;
    private File mDocumentDirectory;
    private File mImagesDirectory;
    private File mVoiceNoteDirectory;
    private File mVideosDirectory;
    private File mCacheDirectory;
    private FileTransferListener mFileTransferListener;
    /**
     * Each entry is one tab-separated record: index 0 storage id (parsed as an int), 1 direction
     * where "1" means outgoing, 2 sender username, 3 fallback time in milliseconds, 4 tagged
     * content, 5 transfer status, 6 tag. The list is kept by reference, so whoever changes it must
     * call the notify methods.
     */
    private List<String> mMessages;
    private String mRecipientJid;
    private int mMsgIncomingBg;
    private int mMsgOutgoingBg;
    private int mTextColor;
    private float mChatMessagePrimaryTextSize;
    private float mChatMessageSecondaryTextSize;
    private int mChatMessageMargin;
    private int mChatMessagePadding;
    private int mGrey;
    private int mBlue;
    /**
     * Static, so every adapter instance shares one provider and each constructor call replaces the
     * one used by all instances still alive.
     */
    private static ContactsProvider mContactsManagerInstance;
    private Vibrator mViber;
    private boolean isGoogleAvailable;
    private boolean isInActionMode;
    private WeakReference<Context> mActivityContext;
    private ActionMode mActionMode;
    /**
     * Selected messages in action mode, keyed by storage id (record field 0) with the full raw
     * record as value; a HashMap, so iteration order is not the on-screen order.
     */
    private HashMap<Integer, String> mCheckedItems;
    private Animation alphaPulseAnimation;
    private XMPPDBHelper mdb;
    /**
     * Storage id of the voice note that owns the player, or -1 when none; bindAudioViewHolder
     * compares it with each audio row to restore the stop icon after a rebind.
     */
    private int mCurrentAudioMessage;
    private AudioManager mAudioManager;
    MediaPlayer mMediaPlayer;
    /**
     * Created anew for every playback so it updates the holder that started it; null until the
     * first playback.
     */
    private SeekBarUpdater mAudioProgressUpdater;
    private boolean mAutoLoadThumbnails;
    /**
     * Playback position in milliseconds saved before the earpiece switch re-prepares the player,
     * then restored with seekTo.
     */
    private int mAudioProgress;
    /**
     * True while audio is routed to the earpiece; the prepared listener then skips starting the
     * progress updater.
     */
    private boolean isProximityNear;
    /**
     * Storage ids for which an automatic download has already been started by this adapter
     * instance; Set.add returning false is what stops a second automatic start when the same row
     * is bound again.
     */
    private final HashSet<Integer> mAutoDownloadsStarted = new HashSet<>();
    private String mUsername;
    private String mDomain;

    /*!
     \fn public XMPPChatRoomAdapter(Context context, List<String> messages, File homeDir, File cacheDir, FileTransferListener fileTransferListener, String recipient, ContactsProvider contactsProvider)

     \brief Constructor

     \param context (Context)
     Reference to the activity requestion this data
     \param messages (List<String>)
     Message data in string array format
     \param homeDir (File)
     Local base directory for storage
     \param cacheDir (File)
     Local directory for cache files
     \param fileTransferListener (FileTransferListener)
     Reference to the object to receive file task callbacks
     \param recipient (String)
     JID of recipient
     \param contactsProvider (ContactsProvider)
     Source of contact details
    */
    public XMPPChatRoomAdapter(Context context, List<String> messages, File homeDir, File cacheDir, FileTransferListener fileTransferListener, String recipient, ContactsProvider contactsProvider) {
        // Default state: no selection, no audio owner, thumbnails off until setAutoLoadThumbnails
        // is called, and Google Maps assumed until the availability check at the end of the
        // constructor.
        isInActionMode = false;
        isGoogleAvailable = true;
        mCurrentAudioMessage = -1;
        mAutoLoadThumbnails = false;
        mCheckedItems = new HashMap<>();
        mAudioProgressUpdater = null;
        mAudioProgress = 0;
        // Overwrites the static provider, so the latest adapter's provider is also used by any
        // older instance still binding rows.
        mContactsManagerInstance = contactsProvider;

        mRecipientJid = recipient;

        mMessages = messages;
        // Only a weak reference is kept; every later mActivityContext.get() call expects the
        // activity to still be alive while rows are bound or clicked.
        mActivityContext = new WeakReference<>(context);
        mFilesDirectory = homeDir;
        mCacheDirectory = cacheDir;

        // String concatenation of the File yields its path, so a root of /data/x gives
        // /data/x/documents/ and so on; each directory is created at the end of the constructor
        // when missing.
        mDocumentDirectory = new File(mFilesDirectory + "/documents/");
        mImagesDirectory = new File(mFilesDirectory + "/images/");
        mVoiceNoteDirectory = new File(mFilesDirectory + "/audio/");
        mVideosDirectory = new File(mFilesDirectory + "/videos/");

        mFileTransferListener = fileTransferListener;

        // One animation instance is shared by every download button that starts pulsing; starting
        // it on a new view reuses the same timing object.
        alphaPulseAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);

        // Margins and text sizes are resolved to pixels once; later setTextSize calls pass
        // TypedValue.COMPLEX_UNIT_PX so these pixel values are not scaled a second time.
        mChatMessageMargin = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.chat_message_margin);
        mChatMessagePadding = mActivityContext.get().getResources().getDimensionPixelSize(R.dimen.recommended_margin);
        mChatMessagePrimaryTextSize = mActivityContext.get().getResources().getDimension(R.dimen.primary_text);
        mChatMessageSecondaryTextSize = mActivityContext.get().getResources().getDimension(R.dimen.secondary_text);
        mMsgOutgoingBg = ContextCompat.getColor(context, R.color.msg_outgoing_background);
        mMsgIncomingBg = ContextCompat.getColor(context, R.color.msg_incoming_background);
        mBlue = ContextCompat.getColor(context, R.color.light_blue);
        mGrey = ContextCompat.getColor(context, R.color.grey);
        mTextColor = ContextCompat.getColor(context, R.color.default_text);

        mViber = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The stored username, empty when absent, is compared with reply senders in
        // setReplyMessage and is placed in every resend queue entry together with mDomain.
        SharedPreferences mSettings = mActivityContext.get().getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        mUsername = mSettings.getString("username", "");
        mDomain = context.getString(R.string.default_domain);

        // Failure here is only recorded; the adapter is still built with a null key or core, and
        // audio decryption later fails into prepareAndPlayAudio's catch block.
        try {
            mStorageKey = PasswordStore.getInstance(mActivityContext.get()).getSecureStorageKey();
            mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // One player is created up front on the music stream; setMediaPlayerAudioStream switches
        // it to the voice call stream when audio goes to the earpiece, and resetMediaPlayer
        // recreates it back on the music stream.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioFileUri = new ArrayList<>();

        // mkdir creates only the last path level and its result is not checked, so a missing
        // parent leaves the directory absent and file rows later report the file as missing.
        if(!mFilesDirectory.exists()){
            mFilesDirectory.mkdir();
        }

        if(!mDocumentDirectory.exists()){
            mDocumentDirectory.mkdir();
        }

        if(!mImagesDirectory.exists()){
            mImagesDirectory.mkdir();
        }

        if(!mVoiceNoteDirectory.exists()){
            mVoiceNoteDirectory.mkdir();
        }

        if(!mVideosDirectory.exists()){
            mVideosDirectory.mkdir();
        }

        //determine if we can attempt a Google Maps instance
        GoogleApiAvailability msgAvailabilityChecker = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as services missing, disabled or out of date,
        // switches every location row of this adapter to the Huawei layout and holder for its
        // whole life.
        if (msgAvailabilityChecker.isGooglePlayServicesAvailable(mActivityContext.get()) != ConnectionResult.SUCCESS)
            isGoogleAvailable = false;
    }

    /*!
     \fn private static void setMapCoOrdinates(GoogleMap map, LatLng coOrdinates, String sender)

     \brief Local method to position a map co-ordinate in a map

     \param map (GoogleMap)
     Google Maps object
     \param coOrdinates (LatLng)
     Map co-orindates
     \param sender (String)
     Map marker title
    */
    private static void setMapCoOrdinates(GoogleMap map, LatLng coOrdinates, String sender) {
        // clear removes any marker left from an earlier bind, so a reused map shows only this
        // message's marker, centred at zoom level 15.
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coOrdinates, 15));
        map.addMarker(new MarkerOptions().position(coOrdinates).title(sender));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /*!
     \fn private static void setMapCoOrdinatesHMS(HuaweiMap map, LatLng coOrdinates, String sender)

     \brief Local method to position a map co-ordinate in a map

     \param map (HuaweiMap)
     Huawei Maps object
     \param coOrdinates (LatLng)
     Map co-orindates
     \param sender (String)
     Map marker title
    */
    private static void setMapCoOrdinatesHMS(HuaweiMap map, com.huawei.hms.maps.model.LatLng coOrdinates, String sender) {
        // Same steps as setMapCoOrdinates but with Huawei map and model classes, which are
        // distinct types from the Google ones and cannot share one method.
        map.clear();
        map.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(coOrdinates, 15));
        map.addMarker(new com.huawei.hms.maps.model.MarkerOptions().position(coOrdinates).title(sender));
        map.setMapType(HuaweiMap.MAP_TYPE_NORMAL);
    }

    /*!
     \fn public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)

     \brief Overridden method to create the layout and view binding

     \param parent (ViewGroup)
     \param viewType (int)
     Determine the layout type for the messages
    */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case assigns vh, so the returned holder is never null; view type values come from
        // getItemViewType.
        RootViewHolder vh;

        // View type 0, TEXT_MESSAGE_TYPE and any unknown type share the text layout. The integer
        // tags 1 to 4 set on the inflated roots record which layout family each row came from.
        switch (viewType){
            case 0:
            case Utils.TEXT_MESSAGE_TYPE:
            default: {
                View text = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                text.setTag(1);
                vh = new TextMessageViewHolder(text);
                break;
            }
            case Utils.FILE_MESSAGE_TYPE: {
                View file = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_file_message, parent, false);
                file.setTag(2);
                vh = new FileMessageViewHolder(file);
                break;
            }
            // Without Google Play services the Huawei layout and holder are returned;
            // onBindViewHolder tests the same isGoogleAvailable flag, so its cast to
            // LocationMessageViewHolderHMS matches.
            case Utils.LOCATION_MESSAGE_TYPE: {
                View location = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_location_message, parent, false);
                location.setTag(3);
                LocationMessageViewHolder temp = new LocationMessageViewHolder(location);

                if(!isGoogleAvailable) {
                    View location_alt = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_location_message_hms, parent, false);
                    vh = new LocationMessageViewHolderHMS(location_alt);
                }
                else {
                    vh = temp;
                }
                break;
            }
            // Deleted or undecryptable messages reuse the text layout and holder; onBindViewHolder
            // then restyles the text grey, italic and smaller, and may show resend and learn-more
            // controls.
            case Utils.DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE: {
                View groupEvent = LayoutInflater.from(mActivityContext.get()).inflate(R.layout.item_chat_text_message, parent, false);
                groupEvent.setTag(4);
                vh = new TextMessageViewHolder(groupEvent);
                break;
            }
        }

        return vh;
    }

    /*!
     \fn public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)

     \brief Overriden method to populate the UI with data

     \param viewHolder (ViewHolder)
     \param position (int)
     Index of the message for this particular layout
    */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final RootViewHolder rootViewHolder = (RootViewHolder) viewHolder;
        // The holder is kept out of RecyclerView's recycle pool, so listeners, map state, italic
        // styling and running animations set during this bind are not handed to another message's
        // row.
        rootViewHolder.setIsRecyclable(false);

        // The record is split again for each field; a record with fewer than seven tab-separated
        // fields makes these index lookups throw, so every entry of mMessages must carry all
        // seven.
        final String finalmessage = mMessages.get(position);
        final String storageid = finalmessage.split("\t")[0];
        final String dir = finalmessage.split("\t")[1];
        final String fromUser = finalmessage.split("\t")[2];
        final String content = finalmessage.split("\t")[4];
        final String status = finalmessage.split("\t")[5];
        final String tag = finalmessage.split("\t")[6];

        // Time source order: the ntqTime tag in the content, then the server timestamp stored for
        // this storage id, then record field 3. All three are treated as milliseconds when
        // formatted below.
        String time = Utils.extractValueFromTag(content, "ntqTime");

        if(time.equals("")) {
            time = getMessageServerTimestamp(Integer.parseInt(storageid));
            if (time == null)
                time = finalmessage.split("\t")[3];
        }

        // Rows rebound while in action mode keep their highlight because the selection is looked
        // up by storage id, not by position.
        if (isInActionMode && mCheckedItems.containsKey(Integer.valueOf(storageid)))
            rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
        else
            rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));

        // The same click and long-click handlers go on both the cell root and the card, so a tap
        // on the bubble or on the space around it toggles the same selection.
        rootViewHolder.mCellRoot.setOnClickListener(view -> handleActionModeClick(rootViewHolder, finalmessage));
        rootViewHolder.mCellRoot.setOnLongClickListener(view -> {
            startMessageActionMode(rootViewHolder, finalmessage);
            return true;
        });

        rootViewHolder.mMessageCard.setOnClickListener(view -> handleActionModeClick(rootViewHolder, finalmessage));
        rootViewHolder.mMessageCard.setOnLongClickListener(view -> {
            startMessageActionMode(rootViewHolder, finalmessage);
            return true;
        });

        // Direction "1" is outgoing; every other value, including a malformed one, is drawn as
        // incoming.
        if(dir.equals(String.valueOf(1)))
            rootViewHolder.mMessageCard.setCardBackgroundColor(mMsgOutgoingBg);
        else
            rootViewHolder.mMessageCard.setCardBackgroundColor(mMsgIncomingBg);

        // An empty reply tag hides the reply preview; a reply whose original message is no longer
        // in the database is also hidden instead of showing an empty quote.
        String replyMessageId = Utils.extractValueFromTag(content, "reply");
        if(replyMessageId.equals(""))
            rootViewHolder.setReplyMessage(null, null);
        else {
            String replyMessage = getMessageByMessageId(replyMessageId);
            if(replyMessage != null)
                rootViewHolder.setReplyMessage(replyMessage, replyMessageId);
            else
                rootViewHolder.setReplyMessage(null, null);
        }

        // getItemViewType parses the content again, so this switch agrees with the layout chosen
        // in onCreateViewHolder for the same record.
        switch (viewHolder.getItemViewType()){
            case Utils.TEXT_MESSAGE_TYPE: {
                TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) viewHolder;
                String message;

                // Outgoing text: sender name hidden, status badge shown, bubble aligned to the end
                // edge by setOutgoingParams.
                if(dir.equals(String.valueOf(1))){
                    textMessageViewHolder.mChatMessageInfo.setVisibility(View.GONE);
                    textMessageViewHolder.mChatMessageStatus.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatMessageUser.setVisibility(View.GONE);
                    textMessageViewHolder.mChatMessageTime.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatMessageText.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatMessageText.setTextColor(mTextColor);
                    textMessageViewHolder.mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessagePrimaryTextSize);

                    RelativeLayout.LayoutParams outgoingLayoutParams = (RelativeLayout.LayoutParams)textMessageViewHolder.mChatMessageRoot.getLayoutParams();
                    RelativeLayout.LayoutParams layoutParams = setOutgoingParams(outgoingLayoutParams);
                    textMessageViewHolder.mChatMessageRoot.setLayoutParams(layoutParams);
                    message = Utils.extractValueFromTag(content, "message");

                    // getMessageStatus looks up by the messageID tag and returns 0 when no row
                    // matches; Utils.getXMPPMessageStatus maps the number to a label and a colour
                    // resource for the badge tint.
                    int xmppStatus = getMessageStatus(Utils.extractValueFromTag(content, "messageID"));
                    AbstractMap.SimpleEntry<String, Integer> messageStatus = Utils.getXMPPMessageStatus(xmppStatus);
                    int statusColor = ContextCompat.getColor(mActivityContext.get(), messageStatus.getValue());
                    ViewCompat.setBackgroundTintList(textMessageViewHolder.mChatMessageStatus, ColorStateList.valueOf(statusColor));
                    textMessageViewHolder.mChatMessageStatus.setText(messageStatus.getKey());

                    // Only statuses 0 and -1 make the badge tappable for a resend; because a
                    // missing database row also gives 0, such a row is offered a resend too.
                    if(xmppStatus == 0 || xmppStatus == -1) {
                        textMessageViewHolder.mChatMessageStatus.setOnClickListener(view -> {
                            // The resend is queued only while the messaging service reports
                            // CONNECTED; otherwise the tap does nothing. The 260 ms vibration
                            // confirms the queueing, and the entry carries the original content
                            // and messageID.
                            if(MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
                                mViber.vibrate(260L);
                                XMPPConnection.addXMPPMessageToSendQueue(new String[]{content, mRecipientJid, Utils.extractValueFromTag(content, "messageID"), null, null, mUsername, mDomain});
                            }
                        });
                    }
                } else {
                    // Incoming text: status badge hidden and the bubble aligned to the start edge;
                    // the text colour and size are reset because the deleted-message case changes
                    // them.
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(fromUser);
                    String alias = "";
                    if(contact != null){
                        alias = contact.getFullName();
                    }

                    textMessageViewHolder.mChatMessageInfo.setVisibility(View.GONE);
                    textMessageViewHolder.mChatMessageStatus.setVisibility(View.GONE);
                    textMessageViewHolder.mChatMessageTime.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatMessageText.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatMessageText.setTextColor(mTextColor);
                    textMessageViewHolder.mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessagePrimaryTextSize);
                    RelativeLayout.LayoutParams incomingLayoutParams = (RelativeLayout.LayoutParams)textMessageViewHolder.mChatMessageRoot.getLayoutParams();
                    RelativeLayout.LayoutParams layoutParams = setIncomingParams(incomingLayoutParams);
                    textMessageViewHolder.mChatMessageRoot.setLayoutParams(layoutParams);

                    message = Utils.extractValueFromTag(content, "message");
                }

                // The millisecond time is cut to whole seconds before formatting, for example
                // 1234567890 becomes 1234567.
                long t = Long.parseLong(time) / 1000;
                String datetime = Utils.getDateTimeString(t);
                textMessageViewHolder.mChatMessageTime.setText(datetime);
                textMessageViewHolder.mChatMessageText.setText(message);

                // Only the exact value "1" in the forward tag shows the forwarded label and icon;
                // any other value hides both.
                if(Utils.extractValueFromTag(content, "forward").equals("1")){
                    textMessageViewHolder.mChatMessageForwarded.setVisibility(View.VISIBLE);
                    textMessageViewHolder.mChatForwardedIcon.setVisibility(View.VISIBLE);
                } else {
                    textMessageViewHolder.mChatMessageForwarded.setVisibility(View.GONE);
                    textMessageViewHolder.mChatForwardedIcon.setVisibility(View.GONE);
                }

                break;
            }

            // url is the remote location once uploaded, fileName the local name, mimeType picks
            // the preview style; a missing fileSize tag leaves the size at 0, which formats as
            // zero bytes.
            case Utils.FILE_MESSAGE_TYPE:{
                FileMessageViewHolder fileMessageViewHolder = (FileMessageViewHolder) viewHolder;
                String title = Utils.extractValueFromTag(content, "url");
                String fileName = Utils.extractValueFromTag(content, "fileName");
                String message_type = Utils.extractValueFromTag(content, "mimeType");
                long fileSize = 0;
                String sizeStr = Utils.extractValueFromTag(content, "fileSize");

                if (!sizeStr.isEmpty()) fileSize = Long.parseLong(sizeStr);

                // Outgoing file: progress and error text are reset first because an earlier bind
                // may have shown them, then the status badge is drawn as for text.
                if(dir.equals(String.valueOf(1))){
                    RelativeLayout.LayoutParams outgoingLayoutParams = (RelativeLayout.LayoutParams)fileMessageViewHolder.mChatFileMessageRoot.getLayoutParams();
                    RelativeLayout.LayoutParams layoutParams = setOutgoingParams(outgoingLayoutParams);
                    fileMessageViewHolder.mChatFileMessageRoot.setLayoutParams(layoutParams);

                    fileMessageViewHolder.mChatFileMessageProgress.setProgress(0);
                    fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);
                    fileMessageViewHolder.mChatFileErrorText.setVisibility(View.GONE); // it MAY have already been made visible to show no local copy
                    fileMessageViewHolder.mChatFileStatus.setVisibility(View.VISIBLE);
                    fileMessageViewHolder.mChatFileUser.setVisibility(View.GONE);

                    int xmppStatus = getMessageStatus(Utils.extractValueFromTag(content, "messageID"));
                    AbstractMap.SimpleEntry<String, Integer> messageStatus = Utils.getXMPPMessageStatus(xmppStatus);
                    int statusColor = ContextCompat.getColor(mActivityContext.get(), messageStatus.getValue());
                    ViewCompat.setBackgroundTintList(fileMessageViewHolder.mChatFileStatus, ColorStateList.valueOf(statusColor));
                    fileMessageViewHolder.mChatFileStatus.setText(messageStatus.getKey());

                    // The outgoing file is looked up in the sender's own storage directory for its
                    // mime type; if it is gone the row shows the file-deleted error instead of any
                    // preview.
                    File file = new File(mFilesDirectory + Utils.directoryForType(message_type) + fileName);

                    if(file.exists()) {
                        // An empty url means the upload has not finished; progress is shown, and
                        // an upload starts only if the cached copy in mCacheDirectory still
                        // exists.
                        if(title.isEmpty()){
                            fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                            File localFile = new File(mCacheDirectory + "/" + fileName);
                            if(localFile.exists()) {
                                // The task tag joins file name, storage id and recipient JID with
                                // "@", for example a.jpg@42 followed by "@" and the JID, so each
                                // message has its own transfer entry.
                                String fileTransferTaskTag = fileName + "@" + storageid + "@" + mRecipientJid;
                                FileUploadTask uploadTask = new FileUploadTask(mFileTransferListener, localFile, Integer.parseInt(storageid), fileTransferTaskTag, mActivityContext.get());
                                if(!LinphoneManager.updateActiveFileTransfer(fileTransferTaskTag, mFileTransferListener)) // a transfer task with this tag does NOT exist
                                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mRecipientJid);
                            }
                        } else {
                            fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);
                        }

                        // contains is used on the mime type, so both image/png and video/mp4 take
                        // this branch; videos also get a play button over the thumbnail.
                        if(message_type.contains("image") || message_type.contains("video")) {
                            fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
                            fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                            fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                            fileMessageViewHolder.mChatFileMessageThumbnailContainer.setOnClickListener(view -> viewFile(file));
                            fileMessageViewHolder.mChatFileMessageThumbnailContainer.setOnLongClickListener(view -> {
                                startMessageActionMode(rootViewHolder, finalmessage);
                                return true;
                            });

                            if(message_type.contains("video")) {
                                fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.VISIBLE);
                                fileMessageViewHolder.mChatFileMessageAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                fileMessageViewHolder.mChatFileMessageAction.setOnClickListener(view -> viewFile(file));
                            } else {
                                fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.GONE);
                            }

                            // Glide decodes the real image only when thumbnails are enabled;
                            // otherwise a dark grey placeholder with an image or play icon is
                            // shown, and the icon button opens the file.
                            if (mAutoLoadThumbnails && message_type.contains("image")) {
                                Glide.with(mActivityContext.get())
                                        .load(file)
                                        .apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail))
                                        .into(fileMessageViewHolder.mChatFileMessageThumbnail);

                            } else {
                                fileMessageViewHolder.mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
                                fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.VISIBLE);
                                fileMessageViewHolder.mChatFileMessageAction.setImageResource(message_type.contains("image") ? R.drawable.ic_image_white_24dp : R.drawable.ic_play_arrow_white_36dp);
                                fileMessageViewHolder.mChatFileMessageAction.setOnClickListener(view -> viewFile(file));
                                fileMessageViewHolder.mChatFileMessageAction.setOnLongClickListener(view -> {
                                    startMessageActionMode(rootViewHolder, finalmessage);
                                    return true;
                                });
                            }
                        } else if (message_type.contains("audio")) {
                            // Audio files get the inline player; the storage id lets
                            // bindAudioViewHolder tell whether this row owns the shared player.
                            bindAudioViewHolder(fileMessageViewHolder, storageid, file);
                        } else {
                            // Any other type shows a generic card with an icon chosen from the
                            // mime type, the name and the formatted size; tapping the card opens
                            // the file.
                            fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                            fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                            fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.VISIBLE);
                            fileMessageViewHolder.mChatFileMessageIcon.setText(Utils.getIconText(message_type));
                            fileMessageViewHolder.mChatFileName.setText(fileName);
                            String formattedSize = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                            fileMessageViewHolder.mChatFileSize.setText(formattedSize);

                            fileMessageViewHolder.mChatFileMessageNoThumbContainer.setOnClickListener(view -> viewFile(file));
                        }
                    } else {
                        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                        fileMessageViewHolder.mChatFileErrorText.setText(R.string.file_deleted);
                    }

                } else {
                    // Incoming file: status badge and progress are reset, then the url, transfer
                    // status and local copy decide between preview, error and download button.
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(fromUser);
                    String alias = "";
                    if(contact != null){
                        alias = contact.getFullName();
                    }

                    RelativeLayout.LayoutParams incomingLayoutParams = (RelativeLayout.LayoutParams)fileMessageViewHolder.mChatFileMessageRoot.getLayoutParams();
                    RelativeLayout.LayoutParams layoutParams = setIncomingParams(incomingLayoutParams);
                    fileMessageViewHolder.mChatFileMessageRoot.setLayoutParams(layoutParams);

                    fileMessageViewHolder.mChatFileStatus.setVisibility(View.GONE);
                    fileMessageViewHolder.mChatFileMessageProgress.setProgress(0);
                    fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.GONE);

                    // Without a url there is nothing to download, so every preview is hidden and
                    // only the no-download-url error shows.
                    if(title.isEmpty()) {  // Message doesn't have the URL title
                        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                        fileMessageViewHolder.mChatFileErrorText.setText(R.string.error_no_download_url);
                        fileMessageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                    } else {
                        // getName strips any directory parts from the sender's file name, so
                        // ../x/a.pdf becomes a.pdf before it is joined to the local directory.
                        final File directory = new File(mFilesDirectory + Utils.directoryForType(message_type));
                        final String localFileName = new File(fileName).getName();
                        File rootFile = new File(directory + "/" + localFileName);

                        fileMessageViewHolder.mChatFileMessageAction.setEnabled(true);
                        // Only DOWNLOAD_COMPLETE with the file present shows the preview; complete
                        // but missing offers a manual download, and every other status may
                        // auto-download.
                        if(status != null && status.equals("DOWNLOAD_COMPLETE")) {

                            if (rootFile.exists()) {
                                fileMessageViewHolder.mChatFileErrorText.setVisibility(View.GONE);
                                fileMessageViewHolder.mChatFileMessageActionDownload.clearAnimation();
                                fileMessageViewHolder.mChatFileMessageActionDownload.setVisibility(View.GONE);
                                if(message_type.contains("image") || message_type.contains("video")) {
                                    fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
                                    fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                                    fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
                                    fileMessageViewHolder.mChatFileMessageThumbnailContainer.setOnClickListener(view -> viewFile(rootFile));
                                    fileMessageViewHolder.mChatFileMessageThumbnailContainer.setOnLongClickListener(view -> {
                                        startMessageActionMode(rootViewHolder, finalmessage);
                                        return true;
                                    });
                                    if (message_type.contains("video")) {
                                        fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.VISIBLE);
                                        fileMessageViewHolder.mChatFileMessageAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                        fileMessageViewHolder.mChatFileMessageAction.setOnClickListener(view -> viewFile(rootFile));

                                    } else {
                                        fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.GONE);
                                    }

                                    if (mAutoLoadThumbnails && message_type.contains("image")) {
                                        Glide.with(mActivityContext.get())
                                                .load(rootFile)
                                                .apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail))
                                                .into(fileMessageViewHolder.mChatFileMessageThumbnail);

                                    } else {
                                        fileMessageViewHolder.mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
                                        fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.VISIBLE);
                                        fileMessageViewHolder.mChatFileMessageAction.setImageResource(message_type.contains("image") ? R.drawable.ic_image_white_24dp : R.drawable.ic_play_arrow_white_36dp);
                                        fileMessageViewHolder.mChatFileMessageAction.setOnClickListener(view -> viewFile(rootFile));
                                        fileMessageViewHolder.mChatFileMessageAction.setOnLongClickListener(view -> {
                                            startMessageActionMode(rootViewHolder, finalmessage);
                                            return true;
                                        });
                                    }
                                } else if (message_type.contains("audio")) {
                                    bindAudioViewHolder(fileMessageViewHolder, storageid, rootFile);
                                } else {
                                    fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
                                    fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
                                    fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.VISIBLE);
                                    fileMessageViewHolder.mChatFileMessageIcon.setText(Utils.getIconText(message_type));
                                    fileMessageViewHolder.mChatFileName.setText(fileName);
                                    String formattedSize = Formatter.formatFileSize(mActivityContext.get(), fileSize);
                                    fileMessageViewHolder.mChatFileSize.setText(formattedSize);

                                    fileMessageViewHolder.mChatFileMessageNoThumbContainer.setOnClickListener(view -> viewFile(rootFile));
                                }

                            } else {
                                // firstDownload is false here, so a file that was downloaded and
                                // later removed is never fetched again automatically, only by
                                // tapping the button.
                                createDownloadButton(localFileName, content, title, directory, fileMessageViewHolder, storageid, fileSize, false);
                            }
                        } else {
                            // Status of the incoming message/file is DOWNLOAD_FAILED, QUEUE, something other than "DOWNLOAD_COMPLETE"
                            createDownloadButton(localFileName, content, title, directory, fileMessageViewHolder, storageid, fileSize, true);
                        }
                    }
                }

                // Same millisecond-to-seconds conversion as the text case; the file row has its
                // own time view.
                long t = Long.parseLong(time) / 1000;
                String datetime = Utils.getDateTimeString(t);
                fileMessageViewHolder.mChatFileTime.setText(datetime);

                // The forwarded label takes precedence: a message tagged both forwarded and
                // screenshot shows only the forwarded text and icon.
                if(Utils.extractValueFromTag(content, "forward").equals("1")){
                    fileMessageViewHolder.mChatFileMessageDescription.setText(R.string.chat_forwarded_text);
                    fileMessageViewHolder.mChatFileDescriptionIcon.setImageResource(R.drawable.ic_forward);
                    fileMessageViewHolder.mChatFileMessageDescription.setVisibility(View.VISIBLE);
                    fileMessageViewHolder.mChatFileDescriptionIcon.setVisibility(View.VISIBLE);
                } else if (Utils.extractValueFromTag(content, "screenShot").equals("true")) {
                    fileMessageViewHolder.mChatFileMessageDescription.setText(R.string.chat_screenshot_text);
                    fileMessageViewHolder.mChatFileDescriptionIcon.setImageResource(R.drawable.ic_screenshot);
                    fileMessageViewHolder.mChatFileMessageDescription.setVisibility(View.VISIBLE);
                    fileMessageViewHolder.mChatFileDescriptionIcon.setVisibility(View.VISIBLE);
                }

                break;
            }

            case Utils.LOCATION_MESSAGE_TYPE: {
                // Same flag as in onCreateViewHolder, so the holder here is the Google one and the
                // cast below holds.
                if(isGoogleAvailable) {
                    LocationMessageViewHolder locationMessageViewHolder = (LocationMessageViewHolder) viewHolder;

                    String latitude = Utils.extractValueFromTag(content, "lat");
                    String longitude = Utils.extractValueFromTag(content, "long");

                    // Unparseable or empty lat/long tags leave the coordinates null; the exception
                    // is recorded and the row then shows an empty map with no progress spinner.
                    LatLng co_ordinates = null;
                    try {
                        co_ordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Marker title: a fixed sender placeholder for outgoing messages, otherwise
                    // the contact's full name, or the raw username when no contact matches.
                    String from = "";
                    if(dir.equals(String.valueOf(1))){
                        from = mActivityContext.get().getString(R.string.placeholder_chat_message_sender);
                        RelativeLayout.LayoutParams outgoingLayoutParams = (RelativeLayout.LayoutParams) locationMessageViewHolder.mChatLocationRoot.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams = setOutgoingParams(outgoingLayoutParams);
                        locationMessageViewHolder.mChatLocationRoot.setLayoutParams(layoutParams);
                        locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.VISIBLE);

                        int xmppStatus = getMessageStatus(Utils.extractValueFromTag(content, "messageID"));
                        AbstractMap.SimpleEntry<String, Integer> messageStatus = Utils.getXMPPMessageStatus(xmppStatus);
                        int statusColor = ContextCompat.getColor(mActivityContext.get(), messageStatus.getValue());
                        ViewCompat.setBackgroundTintList(locationMessageViewHolder.mChatLocationMessageStatus, ColorStateList.valueOf(statusColor));
                        locationMessageViewHolder.mChatLocationMessageStatus.setText(messageStatus.getKey());
                    } else {
                        LinphoneContact contact = mContactsManagerInstance.findContactByUsername(fromUser);
                        from = fromUser;
                        if(contact != null) {
                            from = contact.getFullName();
                        }
                        RelativeLayout.LayoutParams incomingLayoutParams = (RelativeLayout.LayoutParams) locationMessageViewHolder.mChatLocationRoot.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams = setIncomingParams(incomingLayoutParams);
                        locationMessageViewHolder.mChatLocationRoot.setLayoutParams(layoutParams);
                        locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.GONE);
                    }

                    // The spinner shows until the map has the marker: hidden at once when
                    // coordinates are missing or the map already exists, otherwise by onMapReady.
                    locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.VISIBLE);

                    // With no map yet, initMapView loads one asynchronously; with an existing map
                    // the marker is moved in place without reloading.
                    if(co_ordinates == null) {
                        if(locationMessageViewHolder.mMap != null) locationMessageViewHolder.mMap.clear();
                        locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                    } else if(locationMessageViewHolder.mMap == null)
                        locationMessageViewHolder.initMapView(co_ordinates, from);
                    else {
                        setMapCoOrdinates(locationMessageViewHolder.mMap, co_ordinates, from);
                        locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                    }

                    long t = Long.parseLong(time) / 1000;
                    String datetime = Utils.getDateTimeString(t);
                    locationMessageViewHolder.mChatLocationMessageTime.setText(datetime);

                    if(Utils.extractValueFromTag(content, "forward").equals("1")){
                        locationMessageViewHolder.mChatLocationMessageForwarded.setVisibility(View.VISIBLE);
                        locationMessageViewHolder.mChatLocationForwardedIcon.setVisibility(View.VISIBLE);
                    } else {
                        locationMessageViewHolder.mChatLocationMessageForwarded.setVisibility(View.GONE);
                        locationMessageViewHolder.mChatLocationForwardedIcon.setVisibility(View.GONE);
                    }
                } else {

                    // Huawei version of the location branch; same steps and rules, using the
                    // Huawei model types and setMapCoOrdinatesHMS.
                    LocationMessageViewHolderHMS hms_locationMessageViewHolder = (LocationMessageViewHolderHMS) viewHolder;
                    String latitude = Utils.extractValueFromTag(content, "lat");
                    String longitude = Utils.extractValueFromTag(content, "long");

                    com.huawei.hms.maps.model.LatLng co_ordinates = null;
                    try {
                        co_ordinates = new com.huawei.hms.maps.model.LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    String from = "";

                    if(dir.equals(String.valueOf(1))){
                        from = mActivityContext.get().getString(R.string.placeholder_chat_message_sender);
                        RelativeLayout.LayoutParams outgoingLayoutParams = (RelativeLayout.LayoutParams) hms_locationMessageViewHolder.mChatLocationRoot.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams = setOutgoingParams(outgoingLayoutParams);
                        hms_locationMessageViewHolder.mChatLocationRoot.setLayoutParams(layoutParams);
                        hms_locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.VISIBLE);

                        int xmppStatus = getMessageStatus(Utils.extractValueFromTag(content, "messageID"));
                        AbstractMap.SimpleEntry<String, Integer> messageStatus = Utils.getXMPPMessageStatus(xmppStatus);
                        int statusColor = ContextCompat.getColor(mActivityContext.get(), messageStatus.getValue());
                        ViewCompat.setBackgroundTintList(hms_locationMessageViewHolder.mChatLocationMessageStatus, ColorStateList.valueOf(statusColor));
                        hms_locationMessageViewHolder.mChatLocationMessageStatus.setText(messageStatus.getKey());
                    } else {
                        LinphoneContact contact = mContactsManagerInstance.findContactByUsername(fromUser);
                        from = fromUser;
                        if(contact != null) {
                            from = contact.getFullName();
                        }
                        RelativeLayout.LayoutParams incomingLayoutParams = (RelativeLayout.LayoutParams) hms_locationMessageViewHolder.mChatLocationRoot.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams = setIncomingParams(incomingLayoutParams);
                        hms_locationMessageViewHolder.mChatLocationRoot.setLayoutParams(layoutParams);
                        hms_locationMessageViewHolder.mChatLocationMessageStatus.setVisibility(View.GONE);
                    }

                    hms_locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.VISIBLE);

                    if(co_ordinates == null) {
                        if(hms_locationMessageViewHolder.mMap != null) hms_locationMessageViewHolder.mMap.clear();
                        hms_locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                    } else if(hms_locationMessageViewHolder.mMap == null)
                        hms_locationMessageViewHolder.initMapView(co_ordinates, from);
                    else {
                        setMapCoOrdinatesHMS(hms_locationMessageViewHolder.mMap, co_ordinates, from);
                        hms_locationMessageViewHolder.mChatLocationMessageProgress.setVisibility(View.GONE);
                    }

                    long t = Long.parseLong(time) / 1000;
                    String datetime = Utils.getDateTimeString(t);
                    hms_locationMessageViewHolder.mChatLocationMessageTime.setText(datetime);
                    if(Utils.extractValueFromTag(content, "forward").equals("1")){
                        hms_locationMessageViewHolder.mChatLocationMessageForwarded.setVisibility(View.VISIBLE);
                        hms_locationMessageViewHolder.mChatLocationForwardedIcon.setVisibility(View.VISIBLE);
                    } else {
                        hms_locationMessageViewHolder.mChatLocationMessageForwarded.setVisibility(View.GONE);
                        hms_locationMessageViewHolder.mChatLocationForwardedIcon.setVisibility(View.GONE);
                    }
                }


                break;
            }

            case Utils.DELETE_OR_DECRYPTION_FAILED_MESSAGE_TYPE: {
                // Deleted or undecryptable message: drawn in the text layout with grey, smaller,
                // italic text; placement follows the direction like other types.
                LinphoneContact contact = mContactsManagerInstance.findContactByUsername(fromUser);
                String alias = "";
                if(contact != null){
                    alias = contact.getFullName();
                }

                TextMessageViewHolder groupMessageViewHolder = (TextMessageViewHolder) viewHolder;
                groupMessageViewHolder.mChatMessageStatus.setVisibility(View.GONE);
                groupMessageViewHolder.mChatMessageTime.setVisibility(View.VISIBLE);
                groupMessageViewHolder.mChatMessageText.setTextColor(mGrey);
                groupMessageViewHolder.mChatMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChatMessageSecondaryTextSize);
                groupMessageViewHolder.mChatMessageText.setTypeface(groupMessageViewHolder.mChatMessageText.getTypeface(), Typeface.ITALIC);

                RelativeLayout.LayoutParams eventLayoutParams = (RelativeLayout.LayoutParams)groupMessageViewHolder.mChatMessageRoot.getLayoutParams();
                if(dir.equals(String.valueOf(1))) {
                    RelativeLayout.LayoutParams layoutParams = setOutgoingParams(eventLayoutParams);
                    groupMessageViewHolder.mChatMessageRoot.setLayoutParams(layoutParams);
                } else {
                    RelativeLayout.LayoutParams layoutParams = setIncomingParams(eventLayoutParams);
                    groupMessageViewHolder.mChatMessageRoot.setLayoutParams(layoutParams);

                    // Only an incoming message whose stored status is -1 gets the resend and
                    // learn-more controls; every other status leaves them as the layout has them.
                    int xmppStatus = getMessageStatus(Utils.extractValueFromTag(content, "messageID"));
                    if(xmppStatus == -1) {
                        groupMessageViewHolder.mChatMessageResend.setVisibility(View.VISIBLE);
                        groupMessageViewHolder.mChatMessageResend.setOnClickListener (view -> {
                            if(MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {
                                mViber.vibrate(260L);
                                // Resend entry: no content, the sender's username plus "@" plus
                                // the default domain as address, a fresh random UUID, the original
                                // messageID and the "db:resend" marker, followed by mUsername and
                                // mDomain.
                                XMPPConnection.addXMPPMessageToSendQueue(new String[]{null, finalmessage.split("\t")[2] + "@" + mActivityContext.get().getString(R.string.default_domain), UUID.randomUUID().toString(), Utils.extractValueFromTag(content, "messageID"), "db:resend", mUsername, mDomain});
                            }
                        });

                        groupMessageViewHolder.mChatMessageLearnMore.setVisibility(View.VISIBLE);
                        groupMessageViewHolder.mChatMessageLearnMore.setOnClickListener(view -> {
                            // Learn-more opens a dialog with one OK button that only closes it.
                            new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_chat_dialog_decryption_failed_learn_more)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                                    .show();
                        });
                    }
                }

                String message = Utils.extractValueFromTag(content, "message");
                long t = Long.parseLong(time) / 1000;
                String datetime = Utils.getDateTimeString(t);
                groupMessageViewHolder.mChatMessageTime.setText(datetime);
                groupMessageViewHolder.mChatMessageText.setText(message);
                break;

            }

            default:
                break;
        }
    }

    /*!
     \fn private void bindAudioViewHolder(FileMessageViewHolder fileMessageViewHolder, final String msgStorageId, final File fileForMessage)

     \brief Local method to bind audio data to a view holder

     \param fileMessageViewHolder (FileMessageViewHolder)
     View holder for audio data
     \param msgStorageId (String)
     String representation of database ID for this message
     \param fileForMessage (File)
     Local file to store audio data
    */
    private void bindAudioViewHolder(FileMessageViewHolder fileMessageViewHolder, final String msgStorageId, final File fileForMessage){
        // Resets the audio row to its idle look first, then restores the playing look only if this
        // row owns the shared player.
        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.VISIBLE);
        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);

        // initial state of the seek bar and total times
        fileMessageViewHolder.mChatFileAudioSeekbar.setProgress(0);
        // Total time stays hidden until the player is prepared and knows the duration.
        fileMessageViewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
        fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(false);
        fileMessageViewHolder.mChatFileAudioTotalTime.setVisibility(View.GONE);

        fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp); // Sets the icon
        // This row owns the player: a paused or finished player shows play; otherwise the stop
        // icon is shown and the existing updater is posted so the seek bar keeps moving after a
        // rebind.
        if(mCurrentAudioMessage == Integer.parseInt(msgStorageId)) { // Are we the message currently playing?
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            } else {
                //  we are the message that will be stopped
                fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);
                fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(true);
                mHandler.post(this.mAudioProgressUpdater);
            }
        } else {
            // Another row owns the player and it is idle, so any pending progress updater is
            // cancelled and does not keep updating a row that is no longer playing.
            if(mMediaPlayer != null && !mMediaPlayer.isPlaying()){
                // stop the player updater if it is enabled
                if(mAudioProgressUpdater != null)
                    mHandler.removeCallbacks(mAudioProgressUpdater);
            }
        }

        // Tapping while another message is playing does nothing; only the owning row can stop it,
        // and a new note starts only when the player is idle.
        fileMessageViewHolder.mChatFileAudioAction.setOnClickListener(view -> {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) { // media is playing
                if (mCurrentAudioMessage == Integer.parseInt(msgStorageId)) { // we are the message that is playing
                    // Stopping also deletes the decrypted temporary copy and tells the subclass
                    // through mediaPlayerStopped; the owner id is left unchanged here.
                    mMediaPlayer.stop(); // we can simply stop the media player
                    mediaPlayerStopped();
                    deleteDecryptedAudio();

                    // reset UI and the current audio play back message ID
                    fileMessageViewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    fileMessageViewHolder.mChatFileAudioSeekbar.setActivated(false);  // deactivate it
                    fileMessageViewHolder.mChatFileAudioSeekbar.setEnabled(false);
                    fileMessageViewHolder.mChatFileAudioSeekbar.setProgress(0);
                    fileMessageViewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
                    fileMessageViewHolder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);

                }
            } else { // not playing media
                // The owner id is set before preparing so a rebind during preparation already
                // shows this row as the playing one; mediaPlayerStarted is signalled as soon as
                // preparation is requested, before playback begins.
                mCurrentAudioMessage = Integer.parseInt(msgStorageId);  // set the current message ID
                Utils.hlog(1, "about to play msg id: " + mCurrentAudioMessage);
                prepareAndPlayAudio(fileMessageViewHolder, fileForMessage);
                mediaPlayerStarted();

            }
        });
    }

    /*!
     \fn private void createDownloadButton(final String filename, final String message, String url, final File directory, FileMessageViewHolder fileMessageViewHolder, final String msgStorageId, long fileSize, boolean firstDownload)

     \brief Local method to create a button on the screen to initiate file download

     \param filename (String)
     Local filename
     \param message (String)
     Original message content
     \param url (String)
     URL of the remote file
     \param directory (File)
     Directory on phone to store file
     \param fileMessageViewHolder (FileMessageViewHolder)
     Viewholder for file data
     \param msgStorageId (String)
     Storage token for database
     \param fileSize (long)
     Size of the file in bytes
     \param firstDownload (boolean)
     File has not been downloaded before.  Only then may the download start automatically, based on the auto download settings and filesize
    */
    private void createDownloadButton(final String filename, final String message, String url, final File directory, FileMessageViewHolder fileMessageViewHolder,
                                      final String msgStorageId, long fileSize, boolean firstDownload){
        // getUniqueFilename returns the target path in the directory for this file name; the
        // download writes there, and isInsideDirectory checks that path below.
        File fileFqfn = Utils.getUniqueFilename(filename, directory);
        String key = Utils.extractValueFromTag(message, "key");
        String iv = Utils.extractValueFromTag(message, "ivBase64");
        String from = Utils.extractValueFromTag(message, "originator");
        // The "permissions" and "creationTime" tags must hold numbers. A missing tag counts as 0.
        String rawPermissions = Utils.extractValueFromTag(message, "permissions");
        String rawCreateTime = Utils.extractValueFromTag(message, "creationTime");
        int permissions = !rawPermissions.isEmpty() ? Integer.parseInt(rawPermissions) : 0;
        long createTime = !rawCreateTime.isEmpty() ? Long.parseLong(rawCreateTime) : 0;
        // Key, IV, originator, creation time and permissions from the message tags go into the
        // container the download task uses to decrypt and label the file.
        SecureFileAttributes attributes = new SecureFileAttributes(filename, from, createTime, permissions);
        SecureFileInfo container = new SecureFileInfo(key, iv, attributes, fileSize);
        // Download state: a dark grey thumbnail area with the download button carrying the
        // formatted size; the open action is disabled and any click on the container is cleared.
        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.VISIBLE);
        fileMessageViewHolder.mChatFileMessageThumbnailContainer.setOnClickListener(null);

        fileMessageViewHolder.mChatFileMessageThumbnail.setImageResource(R.color.dark_grey);
        fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
        fileMessageViewHolder.mChatFileMessageAction.setEnabled(false);
        fileMessageViewHolder.mChatFileMessageActionDownload.setEnabled(true);
        fileMessageViewHolder.mChatFileMessageAction.setVisibility(View.GONE);

        fileMessageViewHolder.mChatFileMessageActionDownload.setVisibility(View.VISIBLE);
        Drawable downloadIcon = AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.ic_file_download_white_36dp);
        fileMessageViewHolder.mChatFileMessageActionDownload.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);

        String formattedSize = Formatter.formatFileSize(mActivityContext.get(), fileSize);
        fileMessageViewHolder.mChatFileMessageActionDownload.setText(formattedSize);

        // Both a valid crypto container and a target path that canonicalises inside the directory
        // are needed before any download, manual or automatic, is set up.
        if(container.isValidContainer() && isInsideDirectory(fileFqfn, directory)) {

            SharedPreferences prefs = mActivityContext.get().getSharedPreferences("_chatSettings", Context.MODE_PRIVATE);
            boolean autoDownload = prefs.getBoolean(mActivityContext.get().getString(R.string.pref_key_auto_download), false);
            // The size limit setting is in megabytes, default 32, multiplied by 1000 × 1000: 32
            // gives 32,000,000 bytes, so a 40,000,000-byte file waits for a tap.
            int maxAutoDownload_rawValue = prefs.getInt(mActivityContext.get().getString(R.string.pref_key_auto_download_max_size), 32);
            int maxAutoDownload_convertedValue = maxAutoDownload_rawValue * 1000 * 1000; // This is the number of bytes (megabytes)

            // Conditions are checked in order, so the storage id joins mAutoDownloadsStarted only
            // when the others already allow auto download; a repeat bind then finds it present and
            // gets the manual button instead.
            if(!firstDownload || !autoDownload || fileSize > maxAutoDownload_convertedValue || !mAutoDownloadsStarted.add(Integer.valueOf(msgStorageId))) {
                // Manual path: the tap shows progress, disables the button against a second tap,
                // pulses it and starts a SecureFileDownloadTask on the thread pool.
                fileMessageViewHolder.mChatFileMessageActionDownload.setOnClickListener(view -> {
                    fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                    SecureFileDownloadTask downloadTask = new SecureFileDownloadTask(mFileTransferListener, fileFqfn, mStorageKey, container, Integer.valueOf(msgStorageId), mActivityContext.get());
                    fileMessageViewHolder.mChatFileMessageActionDownload.setEnabled(false);
                    fileMessageViewHolder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                });
            } else { // auto download
                // Automatic path: the click listener is cleared so a tap cannot start a second
                // task, and the download starts at once on the thread pool.
                fileMessageViewHolder.mChatFileMessageProgress.setVisibility(View.VISIBLE);
                fileMessageViewHolder.mChatFileMessageActionDownload.setOnClickListener(null);
                SecureFileDownloadTask downloadTask = new SecureFileDownloadTask(mFileTransferListener, fileFqfn, mStorageKey, container, Integer.valueOf(msgStorageId), mActivityContext.get());
                fileMessageViewHolder.mChatFileMessageActionDownload.startAnimation(alphaPulseAnimation);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
        else {
            // Invalid container or path: every preview is hidden; the invalid-crypto text is set
            // only when firstDownload is true, otherwise the error view keeps whatever text it
            // already holds.
            fileMessageViewHolder.mChatFileAudioContainer.setVisibility(View.GONE);
            fileMessageViewHolder.mChatFileMessageThumbnailContainer.setVisibility(View.GONE);
            fileMessageViewHolder.mChatFileMessageNoThumbContainer.setVisibility(View.GONE);
            fileMessageViewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
            if(firstDownload)
                fileMessageViewHolder.mChatFileErrorText.setText(R.string.error_invalid_crypto);
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator stops prefix matches on
     * sibling names: /files/images2/a.png does not start with /files/images/. Any IOException
     * counts as outside.
     */
    private static boolean isInsideDirectory(File file, File directory) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /*!
     \fn private String getMessageByMessageId(String messageId)

     \brief Method to get the raw data for a message, given the message ID

     \param messageId (String)
     Database ID for message

     \return String
     Raw message data.  Something went wrong when "Null" is returned
    */
    private String getMessageByMessageId(String messageId){
        // A new helper is opened for each lookup and closed before returning; when several rows
        // match, moveToLast takes the last one.
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        Cursor cursor = mdb.getMessageByMessageId(messageId);
        if (cursor.moveToLast()) {
            String userId = cursor.getString(cursor.getColumnIndex("userid"));
            String encrytedMessage = cursor.getString(cursor.getColumnIndex("message"));
            String message = null;
            try {
                // Decryption failure is only printed, leaving message null; the returned string is
                // then the user id, a tab and the text "null".
                message = PasswordStore.getInstance(mActivityContext.get().getApplicationContext()).decryptMessage(encrytedMessage);
            } catch (PasswordStore.PasswordStoreException e) {
                e.printStackTrace();
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            mdb.close();
            // The result is "userid\tcontent", which setReplyMessage splits into sender and
            // content.
            return userId + "\t" + message;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        mdb.close();
        return null;
    }

    /*!
     \fn private int getMessageStatus(String messageId)

     \brief Method provide the transmission status of a message, given the message ID

     \param messageId (String)
     Database ID for message

     \return int
     Status associated with the message ID
    */
    private int getMessageStatus(String messageId){
        // Returns the last matching row's status, or 0 when no row matches the messageID.
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        Cursor cursor = mdb.getMessageByMessageId(messageId);
        if (cursor.moveToLast()) {
            int msgStatus = cursor.getInt(cursor.getColumnIndex("status"));
            if (!cursor.isClosed()) {
                cursor.close();
            }
            mdb.close();
            return msgStatus;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        mdb.close();
        return 0;
    }

    /*!
     \fn private String getMessageServerTimestamp(int storageId)

     \brief Method to get timestamp associated with server

     \param storageId (String)
     Database ID for message

     \return String
     Server date-time message associated with the message ID
    */
    private String getMessageServerTimestamp(int storageId){
        // Looks up by storage id rather than messageID and returns the serverUtc column, or null
        // when no row exists so callers fall back to record field 3.
        mdb = new XMPPDBHelper(mActivityContext.get().getApplicationContext());
        String serverTimestamp = null;
        Cursor cursor = mdb.getMessageByStorageId(storageId);
        if (cursor.moveToLast()) {
            serverTimestamp = cursor.getString(cursor.getColumnIndex("serverUtc"));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        mdb.close();
        return serverTimestamp;
    }

    /*!
     \fn public int getItemViewType(int position)

     \brief Method to extract the message type

     \param position (String)
     Position of message

     \return int
     Constant representation of message type
    */
    @Override
    public int getItemViewType(int position) {
        // The view type comes only from the content field of the record; the same call drives
        // layout creation and binding.
        return Utils.extractMessageType(mMessages.get(position).split("\t")[4]);
    }

    /*!
     \fn public int getItemCount()

     \brief Method to retrieve how many objects are contained in the array backing the data (from the constructor)

     \return int
     How many messages are available to display.
    */
    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /*!
     \fn public void stopActionMode()

     \brief Method to stop and abandon the ActionMode
    */
    public void stopActionMode() {
        // Finishing the mode runs onDestroyActionMode, which clears the selection and redraws the
        // list.
        if(isInActionMode && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /*!
     \fn public void resetMediaPlayer()

     \brief Method to force completion of audio playback
    */
    public void resetMediaPlayer() {

        // Replaces the player with a fresh one on the music stream, deleting the decrypted copy
        // and telling the subclass; notifyDataSetChanged redraws audio rows so none keeps a stop
        // icon.
        try {
            if(mMediaPlayer != null) {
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

    /*!
     \fn public boolean isMediaPlayerPlaying()

     \brief Method to determine if audio is being played back

     \return boolean
     Audio state: True=Playing, False=Stopped
    */
    public boolean isMediaPlayerPlaying() {
        // False also after stopAndDestroyMediaPlayer has dropped the player.
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /*!
     \fn public void setMediaPlayerAudioStream(boolean toEarPiece)

     \brief Method to route the current audio playback to the earpiece or back to the speaker

     \param toEarPiece (boolean)
     Audio route: True=Switch audio to use earpiece, False=Reset the media player
    */
    public void setMediaPlayerAudioStream(boolean toEarPiece) {
        // Only acts while audio is playing. Earpiece: the position is saved, the player switched
        // to the voice call stream, reloaded from the decrypted copy and seeked back. Speaker: the
        // player is simply reset.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            if(toEarPiece) { // route audio to earpiece
                isProximityNear = true;
                mAudioProgress = mMediaPlayer.getCurrentPosition();
                mHandler.removeCallbacks(this.mAudioProgressUpdater);
                mMediaPlayer.stop();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.reset();
                try {
                    // Re-reads the decrypted copy recorded by prepareAndPlayAudio; an IOException
                    // falls back to a full reset of the player.
                    mMediaPlayer.setDataSource(mActivityContext.get(), Uri.parse(mAudioFileUri.get(0)));
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.prepare();
                    mMediaPlayer.seekTo(mAudioProgress);
                } catch (IOException e) {
                    e.printStackTrace();
                    resetMediaPlayer();
                }

            }
            else { // route audio to speakers
                isProximityNear = false;
                resetMediaPlayer();
            }
        }
    }

    /*!
     \fn public void stopAndDestroyMediaPlayer()

     \brief Method to request the MediaPlayer to gracefully finish all tasks and become destroyed
    */
    public void stopAndDestroyMediaPlayer(){
        // The reference is cleared even when release throws, so later null checks treat the player
        // as gone; after this no new playback or action mode can start until a player exists
        // again.
        try {
            // The player is stopped if playing and released. After a failure the reference is
            // still dropped so no later call uses a broken player.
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

    /*!
     \fn public void setAutoLoadThumbnails(boolean value)

     \brief Method to enable thumbnails display from imported local files

     \param value (boolean)
     Thumbnail display state: True=Display, False=Stopped
    */
    public void setAutoLoadThumbnails(boolean value) {
        // Takes effect on the next bind; rows already drawn keep their current thumbnails until
        // the list is refreshed.
        mAutoLoadThumbnails = value;
    }

    /*!
     \fn abstract public void replyToMessage(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Reply' menu option is presented from action mode on a message

     \param infoMessages (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void replyToMessage(HashMap<Integer, String> infoMessages);

    /*!
     \fn abstract public void copyItemsToClipboard(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Copy' menu option is presented from action mode on a message

     \param checkedItems (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void copyItemsToClipboard(HashMap<Integer, String> checkedItems);

    /*!
     \fn abstract public void deleteSelectedMessages(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Delete' menu option is presented from action mode on a message

     \param checkedItems (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void deleteSelectedMessages(HashMap<Integer, String> checkedItems);

    /*!
     \fn abstract public void deleteSelectedMessagesRemotely(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Remotely Delete' menu option is presented from action mode on a message

     \param checkedItems (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void deleteSelectedMessagesRemotely(HashMap<Integer, String> checkedItems);

    /*!
     \fn abstract public void forwardSelectedMessages(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Forward' menu option is presented from action mode on a message

     \param checkedItems (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void forwardSelectedMessages(HashMap<Integer, String> checkedItems);

    /*!
     \fn abstract public void viewFile(File file)

     \brief Abstract method to provide functionality when a file message is opened

     \param file (File)
     Local file to be displayed
    */
    abstract public void viewFile(File file);

    /*!
     \fn abstract public void scrollToReplyMessage(String messageId)

     \brief Abstract method to provide functionality when 'Reply appreance is pressed for the user

     \param messageId (String)
     Id of message ID that is to be replied
    */
    abstract public void scrollToReplyMessage(String messageId);

    /*!
     \fn abstract public void moveSelectedFileMessagesToSecure(HashMap<Integer, String> checkedItems)

     \brief Abstract method to provide functionality when 'Store' menu option is presented from action mode on a message

     \param checkedItems (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    abstract public void moveSelectedFileMessagesToSecure(HashMap<Integer, String> checkedItems);

    /*!
     \fn abstract public void mediaPlayerStarted()

     \brief Abstract method to alert change of MeidaPlayer state
    */
    abstract public void mediaPlayerStarted();

    /*!
     \fn abstract public void mediaPlayerStopped()

     \brief Abstract method to alert change of MeidaPlayer state
    */
    abstract public void mediaPlayerStopped();

    /*!
     \fn private void startMessageActionMode(RootViewHolder rootViewHolder, String item)

     \brief Method to start ActionMode

     \param rootViewHolder (RootViewHolder)
     \param item (String)
    */
    private void startMessageActionMode(RootViewHolder rootViewHolder, String item) {
        // Action mode starts only when none is open and a player exists that is not playing, so
        // long presses are ignored while audio plays or after the player is destroyed.
        if (!isInActionMode && (mMediaPlayer != null && !mMediaPlayer.isPlaying())) {

                String key = item.split("\t")[0];
                mCheckedItems.put(Integer.valueOf(key), item);
                rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
                // The stored context is cast to Activity, so the adapter must be built with an
                // activity context for selection to work.
                mActionMode = ((Activity) mActivityContext.get()).startActionMode(mActionModeCallback);
                mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
                isInActionMode = true;
                validateCheckedItemsForStorage();
        }
    }

    /*!
     \fn private void handleActionModeClick(RootViewHolder rootViewHolder, String item)

     \brief Method to handle message selection and highlight

     \param rootViewHolder (RootViewHolder)
     \param item (String)
    */
    private void handleActionModeClick(RootViewHolder rootViewHolder, String item) {
        // Taps toggle selection only while action mode is open; removing the last item finishes
        // the mode, whose destroy callback then clears state.
        if (isInActionMode && mActionMode != null) {
            String key = item.split("\t")[0];

            if (mCheckedItems.containsKey(Integer.valueOf(key))) { // Remove it from selected
                rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.transparent));
                mCheckedItems.remove(Integer.valueOf(key));
                if (mCheckedItems.size() == 0) {
                    mActionMode.finish();
                    return;
                } else {
                    mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
                }
            } else {
                // Add it to selected
                mCheckedItems.put(Integer.valueOf(key), item);
                rootViewHolder.mCellRoot.setBackgroundColor(ContextCompat.getColor(mActivityContext.get(), R.color.message_highlight));
                mActionMode.setTitle(String.valueOf(mCheckedItems.size()));
            }

            // Reply, forward, copy and info only apply to a single message. Info is hidden for
            // multiple items and turned back on for a single one.
            if (mCheckedItems.size() > 1) { // multiple items
                // With several items reply, forward, copy and info are hidden; with one they are
                // shown again, and the storage and copy checks below may then hide some again.
                mActionMode.getMenu().findItem(R.id.chat_menu_reply).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
                mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(false);
                mActionMode.invalidate();

            } else { // single item
                mActionMode.getMenu().findItem(R.id.chat_menu_reply).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_forward).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
                mActionMode.getMenu().findItem(R.id.chat_menu_message_info).setVisible(true);
                mActionMode.invalidate();
            }
            // In both cases we need to check the file types
            validateCheckedItemsForStorage();
        }
    }

    /*!
     \fn private void validateCheckedItemsForStorage()

     \brief Method to validate if message types allow transfer to the Storage
    */
    private void validateCheckedItemsForStorage() {
        // Storage shows only when every selected message is a file message. Copy is checked only
        // on that all-file path; when any item is not a file, copy keeps the visibility set by the
        // caller.
        if (isInActionMode && mActionMode != null) {

            for(String item : mCheckedItems.values()){
                int messageType = Utils.extractMessageType(item.split("\t")[4]);
                if(messageType != Utils.FILE_MESSAGE_TYPE) { // only file messages can be moved to storage
                    mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(false);
                    mActionMode.invalidate();
                    return;
                }
            }

            mActionMode.getMenu().findItem(R.id.chat_menu_storage).setVisible(true);
            mActionMode.invalidate();

            // Now let's validate for copy since we have validation without failing
            validateCheckedItemsForCopy();
        }
    }

    /*!
     \fn private void validateCheckedItemsForCopy()

     \brief Method to validate if message types allow option for copying
    */
    private void validateCheckedItemsForCopy() {
        // Copy shows only when every selected message is text; called only after all items were
        // found to be files, so with a non-empty selection it hides copy.
        if (isInActionMode && mActionMode != null) {
            for(String item : mCheckedItems.values()){
                int messageType = Utils.extractMessageType(item.split("\t")[4]);
                if(messageType != Utils.TEXT_MESSAGE_TYPE) { // only text messages can be copied
                    mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(false);
                    mActionMode.invalidate();
                    return;
                }
            }

            mActionMode.getMenu().findItem(R.id.chat_menu_copy).setVisible(true);
            mActionMode.invalidate();
        }
    }

    /*!
     \fn private void showMessageInfo(HashMap<Integer, String> infoMessages)

     \brief Method to display message information

     \param infoMessages (HashMap<Integer, String>)
     Collection of messages that have been selected
    */
    private void showMessageInfo(HashMap<Integer, String> infoMessages)
    {
        // Only the first value of the map is shown; the menu offers info only for a single
        // selection.
        if(infoMessages.size() > 0) {
            String item = infoMessages.values().iterator().next();
            String id = item.split("\t")[0];
            String dir = item.split("\t")[1];
            String fromUser = item.split("\t")[2];
            String unixTime = item.split("\t")[3];

            final String content = item.split("\t")[4];

            // The time chain here differs from binding: server time, else record field 3, and
            // ntqTime falls back to that result. All three are formatted in seconds with
            // Utils.getDateTimeSecondsString.
            String time = getMessageServerTimestamp(Integer.parseInt(id));
            if(time == null)
                time = unixTime;


            String ntqTime = Utils.extractValueFromTag(content, "ntqTime");


            if (ntqTime.equals(""))
                ntqTime = time;

            String sizeStr = Utils.extractValueFromTag(content, "fileSize");
            String permissions = Utils.extractValueFromTag(content, "permissions");

            long t = Long.parseLong(ntqTime) / 1000;
            long t1 = Long.parseLong(time) / 1000;
            long t2 = Long.parseLong(unixTime) / 1000;

            String datetimeNTQ = Utils.getDateTimeSecondsString(t);
            String datetimeTarana = Utils.getDateTimeSecondsString(t1);
            String datetimeLocal = Utils.getDateTimeSecondsString(t2);

            String messageTimeStamped = "";

            // A fileSize tag marks a file message, whose info adds the formatted size and the
            // restriction text from the permissions tag; outgoing messages show only the
            // ntqTime-based time.
            if (!sizeStr.isEmpty()){
                String formattedSize = Formatter.formatFileSize(mActivityContext.get().getApplicationContext(), Long.valueOf(sizeStr));
                String formattedPermissions = getRestrictions(Integer.valueOf(permissions));

                if(!dir.equals(String.valueOf(1)))
                    messageTimeStamped = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.chat_message_timestamp_info_incoming_file),
                            datetimeNTQ, datetimeTarana, datetimeLocal, formattedSize, formattedPermissions);
                else
                    messageTimeStamped = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.chat_message_timestamp_info_outgoing_file),
                            datetimeNTQ, formattedSize, formattedPermissions);
            } else {
                if(!dir.equals(String.valueOf(1)))
                    messageTimeStamped = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.chat_message_timestamp_info_incoming),
                            datetimeNTQ, datetimeTarana, datetimeLocal);
                else
                    messageTimeStamped = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.chat_message_timestamp_info_outgoing),
                            datetimeNTQ);
            }

            String name = fromUser;

            LinphoneContact contact;
            // Outgoing messages are titled with the registered account's name, incoming ones with
            // the sender's contact name, and both fall back to the raw username.
            if(dir.equals(String.valueOf(1))) {
                contact = mContactsManagerInstance.getRegisteredAccount();
            }
            else {
                contact = mContactsManagerInstance.findContactByUsername(fromUser);
            }

            if(contact != null){
                name = contact.getFullName();
            }

            String alertTitle = String.format(Locale.getDefault(), mActivityContext.get().getString(R.string.message_info_alert_title_groupchat),
                    name);

            AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                    .setTitle(alertTitle)
                    .setMessage(messageTimeStamped)
                    .setPositiveButton(R.string.button_ok, null).show();
        }
    }

    /*!
     \fn private String getRestrictions(int shortCode)

     \brief Method determine file restrictions

     \param shortCode (int)
     Short code for file restriction

     \return String
     Full explanation of restriction
    */
    private String getRestrictions(int shortCode) {
        // Bits are tested in a fixed order and the first match wins: 0 gives none, any value with
        // bit 2 set gives forward, so 3 gives forward, 1 export, 4 update, 8 unknown.
        if( shortCode ==  0b00000000)
            return mActivityContext.get().getString(R.string.file_restriction_none_title);

        if((shortCode & 0b00000010) == 0b00000010)
            return mActivityContext.get().getString(R.string.file_restriction_forward_title);

        if((shortCode & 0b00000001) == 0b00000001)
            return mActivityContext.get().getString(R.string.file_restriction_export_title);

        if((shortCode & 0b00000100) == 0b00000100)
            return mActivityContext.get().getString(R.string.file_restriction_update_title);

        return mActivityContext.get().getString(R.string.file_restriction_unknown_title);
    }

    /*!
     \private action mode callback

     \brief ActionMode object to control select and highlight of messages
    */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Inflates the contextual menu; reply, delete, copy and info always show as actions while
        // forward shows only if there is room.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Every action except delete calls its subclass hook with the live selection map and
            // then finishes the mode, which clears that map after the hook returns.
            switch (item.getItemId()) {
                case R.id.chat_menu_reply:
                    replyToMessage(mCheckedItems);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.chat_menu_delete:
                    // Several selected messages can only be deleted locally; cancel also closes
                    // the action mode.
                    if(mCheckedItems.size() > 1) {
                        new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                .setMessage(R.string.group_chat_delete_selection)
                                .setPositiveButton(R.string.group_chat_message_delete_for_me, (dialog, which) -> {
                                    deleteSelectedMessages(mCheckedItems);
                                    mode.finish();
                                })
                                .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    mode.finish();
                                })
                                .show();
                    }
                    else // notice we peeked at the item in the hashtable, we didn't "pop" it yet.
                    {
                        // A single outgoing message offers delete for everyone or for me; a single
                        // incoming one offers only delete for me.
                        String selected = mCheckedItems.entrySet().iterator().next().getValue();
                        String selectedDirection = selected.split("\t")[1];

                        if (selectedDirection.equals(String.valueOf(1))) {
                            new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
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
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(mActivityContext.get(), R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_chat_delete_message)
                                    .setPositiveButton(R.string.group_chat_message_delete_for_me, (dialog, which) -> {
                                        deleteSelectedMessages(mCheckedItems);
                                        mode.finish();
                                    })
                                    .setNeutralButton(R.string.button_cancel, (dialog, which) -> {
                                        dialog.dismiss();
                                        mode.finish();
                                    })
                                    .show();
                        }
                    }
                    return true;

                case R.id.chat_menu_forward:
                    forwardSelectedMessages(mCheckedItems);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.chat_menu_storage:
                    moveSelectedFileMessagesToSecure(mCheckedItems);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.chat_menu_copy:
                    copyItemsToClipboard(mCheckedItems);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.chat_menu_message_info:
                    showMessageInfo(mCheckedItems);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and redrawing every row removes highlights from rows not
            // currently visible as well.
            isInActionMode = false;
            mActionMode = null;
            mCheckedItems.clear();
            notifyDataSetChanged();
        }
    };

    /**
     * Deletes the decrypted temporary copy named by the first recorded URI; the entry stays in the
     * list until the next playback clears it.
     */
    private void deleteDecryptedAudio() {
        if (!mAudioFileUri.isEmpty()) {
            new File(Uri.parse(mAudioFileUri.get(0)).getPath()).delete();
        }
    }

    /*!
     \fn private void prepareAndPlayAudio(final FileMessageViewHolder viewHolder, final File file)

     \brief Local method to process file data for playback

     \param viewHolder (final FileMessageViewHolder)
     Reference to the data being modified
     \param file (final File)
     Filename containing audio data
    */
    private void prepareAndPlayAudio(final FileMessageViewHolder viewHolder, final File file) {
        try{
            // The decrypted copy goes to the cache directory under the same name as the encrypted
            // file, so playing a note again overwrites the earlier copy.
            File tempFile = new File(mCacheDirectory + "/" + file.getName());
            mLc.decryptFileToPath(file.getPath(), tempFile.getPath(), mStorageKey);
            mAudioFileUri.clear();
            mAudioFileUri.add(Uri.fromFile(tempFile).toString());
            // The updater is built for this holder, so progress goes to the row that started
            // playback even after the row is rebound.
            mAudioProgressUpdater = new SeekBarUpdater(mMediaPlayer, mHandler) {
                @Override
                public void onProgressUpdate(int progress){
                    viewHolder.mChatFileAudioSeekbar.setProgress(progress);
                    viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(progress/1000));
                }
            };

            Context AppContext = mActivityContext.get().getApplicationContext();

            // prepareAsync returns at once; the listeners below start playback on success and
            // report errors.
            if(mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(AppContext, Uri.fromFile(tempFile));
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepareAsync();  // prepare async to not block main thread
            }

            // Now set listeners so we know when its ready and when it has ended
            mMediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
                // On error the message shows in the row, updates stop, the player is reset and the
                // decrypted copy is deleted; returning true marks the error as handled.
                if (mediaPlayer != null){ // show the playback error
                    viewHolder.mChatFileErrorText.setVisibility(View.VISIBLE);
                    viewHolder.mChatFileErrorText.setText(R.string.error_playing_audio);
                    mHandler.removeCallbacks(mAudioProgressUpdater);
                    mMediaPlayer.reset();
                    tempFile.delete();
                }
                return true;
            });

            // Once prepared, the seek bar is sized to the duration in milliseconds and user drags
            // seek only while playing; for a 95,000 ms note the total reads 01:35.
            mMediaPlayer.setOnPreparedListener(mediaPlayer2 -> {
                mMediaPlayer.setVolume(1,1); // full volume
                int duration = mMediaPlayer.getDuration();
                viewHolder.mChatFileErrorText.setVisibility(View.GONE);
                viewHolder.mChatFileAudioTotalTime.setVisibility(View.VISIBLE);
                viewHolder.mChatFileAudioTotalTime.setText(DateUtils.formatElapsedTime(duration/1000));
                viewHolder.mChatFileAudioSeekbar.setMax(duration);
                viewHolder.mChatFileAudioSeekbar.setActivated(true);
                viewHolder.mChatFileAudioSeekbar.setEnabled(true);
                viewHolder.mChatFileAudioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser){
                            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                                mMediaPlayer.seekTo(progress);
                            }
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
                // With audio on the earpiece the progress updater is not started.
                if(!isProximityNear) {
                    mAudioProgressUpdater.start();
                }
                viewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_stop_white_36dp);
            });

            // On completion the row returns to idle, no message owns the player (id -1), the
            // player is reset and the decrypted copy deleted.
            mMediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
                mediaPlayerStopped();
                viewHolder.mChatFileAudioSeekbar.setProgress(0);
                viewHolder.mChatFileAudioSeekbar.setActivated(false);
                viewHolder.mChatFileAudioSeekbar.setEnabled(false);
                viewHolder.mChatFileAudioAction.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                viewHolder.mChatFileAudioCurrentTime.setText(DateUtils.formatElapsedTime(0));
                mHandler.removeCallbacks(mAudioProgressUpdater);
                mCurrentAudioMessage = -1; // back to default, not playing
                mMediaPlayer.reset();
                tempFile.delete();
            });

        } catch (Exception e) {
            // Any failure, including decryption with a null key or core, is recorded and the row's
            // error text set to the player init error.
            FirebaseCrashlytics.getInstance().recordException(e);
            viewHolder.mChatFileErrorText.setText(R.string.media_player_init_error);
        }
    }

    /*!
     \fn private RelativeLayout.LayoutParams setOutgoingParams(RelativeLayout.LayoutParams outgoingLayoutParams)

     \brief Local method to format dynamic layout placement for outgoing messages

     \param outgoingLayoutParams (RelativeLayout.LayoutParams)
     Base layout params to be modified

     \return RelativeLayout.LayoutParams
     Layout position for message placement
    */
    private RelativeLayout.LayoutParams setOutgoingParams(RelativeLayout.LayoutParams outgoingLayoutParams) {
        // Modifies and returns the same params object. The opposite rule is removed because a
        // holder may have been aligned the other way; the wide margin goes on the start side to
        // push outgoing bubbles to the end.
        outgoingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        outgoingLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);

        outgoingLayoutParams.setMarginStart(mChatMessageMargin);
        outgoingLayoutParams.setMarginEnd(mChatMessagePadding);
        return outgoingLayoutParams;
    }

    /*!
     \fn private RelativeLayout.LayoutParams setIncomingParams(RelativeLayout.LayoutParams incomingLayoutParams)

     \brief Local method to format dynamic layout placement for incoming messages

     \param incomingLayoutParams (RelativeLayout.LayoutParams)
     Base layout params to be modified

     \return RelativeLayout.LayoutParams
     Layout position for message placement
    */
    private RelativeLayout.LayoutParams setIncomingParams(RelativeLayout.LayoutParams incomingLayoutParams)
    {
        // Mirror of setOutgoingParams: aligned to the start, with the wide margin on the end side.
        incomingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        incomingLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

        incomingLayoutParams.setMarginStart(mChatMessagePadding);
        incomingLayoutParams.setMarginEnd(mChatMessageMargin);
        return incomingLayoutParams;
    }

    /*!
     \fn private RelativeLayout.LayoutParams setGroupCreatedParams(RelativeLayout.LayoutParams outGoingParams)

     \brief Local method to format dynamic layout placement for group event messages

     \param outGoingParams (RelativeLayout.LayoutParams)
     Base layout params to be modified

     \return RelativeLayout.LayoutParams
     Layout position for message placement
    */
    private RelativeLayout.LayoutParams setGroupCreatedParams(RelativeLayout.LayoutParams outGoingParams)
    {
        // Both edge rules are removed before centring, since a centred rule combined with an edge
        // rule would pull the bubble to that edge.
        outGoingParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        outGoingParams.removeRule(RelativeLayout.ALIGN_PARENT_START);

        outGoingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        outGoingParams.setMarginStart(mChatMessageMargin);
        outGoingParams.setMarginEnd(mChatMessagePadding);
        return outGoingParams;
    }

    /*!
     \public class TextMessageViewHolder

     \brief Class to block read-only message data

     \param itemView (View)
     Reference to object
    */
    protected class TextMessageViewHolder extends RootViewHolder {
        /**
         * Views of the text layout, also used for deleted or undecryptable messages; user, info,
         * resend and learn-more views are shown or hidden only in some bind branches.
         */
        AppCompatTextView mChatMessageText;
        AppCompatTextView mChatMessageTime;
        AppCompatTextView mChatMessageStatus;
        RelativeLayout mChatMessageRoot;
        AppCompatTextView mChatMessageUser;
        AppCompatTextView mChatMessageInfo;
        AppCompatImageButton mChatMessageResend;
        AppCompatTextView mChatMessageLearnMore;
        AppCompatTextView mChatMessageForwarded;
        AppCompatImageView mChatForwardedIcon;

        /**
         * Looks up every view once in the inflated text layout so binding does no further
         * searches.
         */
        TextMessageViewHolder(View itemView) {
            super(itemView);

            mChatMessageText = itemView.findViewById(R.id.chat_text_message_text);
            mChatMessageTime = itemView.findViewById(R.id.chat_text_message_time);
            mChatMessageRoot = itemView.findViewById(R.id.chat_text_message_root);
            mChatMessageStatus = itemView.findViewById(R.id.chat_text_message_status);
            mChatMessageUser = itemView.findViewById(R.id.groupchat_from_user_text);
            mChatMessageInfo = itemView.findViewById(R.id.chat_info_message_text);
            mChatMessageResend = itemView.findViewById(R.id.chat_text_message_resend);
            mChatMessageLearnMore = itemView.findViewById(R.id.chat_text_learn_more);
            mChatMessageForwarded = itemView.findViewById(R.id.chat_forwarded_text);
            mChatForwardedIcon = itemView.findViewById(R.id.chat_forwarded_icon);
        }
    }

    /*!
     \protected class FileMessageViewHolder

     \brief Class to block read-only file message data

     \param itemView (View)
     Reference to object
    */
    public class FileMessageViewHolder extends RootViewHolder {
        /**
         * Public views of the file layout, grouped as thumbnail, generic file card and audio
         * player containers; bind code shows exactly one group or the error text.
         */
        public RelativeLayout mChatFileMessageRoot;
        public TextView mChatFileTime;
        public TextView mChatFileErrorText;
        public ProgressBar mChatFileMessageProgress;
        public TextView mChatFileStatus;
        public AppCompatTextView mChatFileUser;
        public AppCompatTextView mChatFileMessageDescription;
        public AppCompatImageView mChatFileDescriptionIcon;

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

        public FileMessageViewHolder(View itemView) {
            super(itemView);

            mChatFileMessageRoot = itemView.findViewById(R.id.chat_file_message_root);
            mChatFileTime = itemView.findViewById(R.id.chat_file_message_time);
            mChatFileErrorText = itemView.findViewById(R.id.chat_file_message_error_text);
            mChatFileMessageProgress = itemView.findViewById(R.id.chat_file_message_progress);
            mChatFileStatus = itemView.findViewById(R.id.chat_file_message_status);
            mChatFileUser = itemView.findViewById(R.id.chat_file_groupchat_from_user_text);
            mChatFileMessageDescription = itemView.findViewById(R.id.chat_file_description_text);
            mChatFileDescriptionIcon = itemView.findViewById(R.id.chat_file_description_icon);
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

    /*!
     \protected class LocationMessageViewHolder

     \brief Class to block read-only location message data

     \param itemView (View)
     Reference to object
    */
    protected class LocationMessageViewHolder extends RootViewHolder implements com.google.android.gms.maps.OnMapReadyCallback {
        RelativeLayout mChatLocationRoot;
        TextView mChatLocationMessageTime;
        TextView mChatLocationMessageStatus;
        TextView mChatLocationMessageError;
        com.google.android.gms.maps.MapView mChatLocationMessageMapView;
        ProgressBar mChatLocationMessageProgress;
        AppCompatTextView mChatLocationUser;
        AppCompatTextView mChatLocationMessageForwarded;
        AppCompatImageView mChatLocationForwardedIcon;
        /**
         * Coordinates and sender are kept until the asynchronous map load calls onMapReady, which
         * needs them to place the marker.
         */
        LatLng mCoordinates;
        GoogleMap mMap;
        String mSender = "";

        public LocationMessageViewHolder(View itemView) {
            super(itemView);
            mChatLocationRoot = itemView.findViewById(R.id.chat_location_message_root);
            mChatLocationMessageTime = itemView.findViewById(R.id.chat_location_message_time);
            mChatLocationMessageStatus = itemView.findViewById(R.id.chat_location_message_status);
            mChatLocationMessageError = itemView.findViewById(R.id.chat_location_message_error_text);
            mChatLocationMessageMapView = itemView.findViewById(R.id.chat_location_message_map);
            mChatLocationMessageProgress = itemView.findViewById(R.id.chat_location_message_progress);
            mChatLocationUser = itemView.findViewById(R.id.chat_location_groupchat_from_user_text);
            mChatLocationMessageForwarded = itemView.findViewById(R.id.chat_location_forwarded_text);
            mChatLocationForwardedIcon = itemView.findViewById(R.id.chat_location_forwarded_icon);
        }

        /**
         * Does nothing when the layout has no map view. The map view's onCreate must run before
         * getMapAsync; the Google map is delivered later to onMapReady.
         */
        public void initMapView(LatLng position, String sender) {
            if(mChatLocationMessageMapView != null) {
                mSender = sender;
                mCoordinates = position;
                mChatLocationMessageMapView.onCreate(null);
                mChatLocationMessageMapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initialises the maps library with the activity context, then stores the map so later
            // binds move its marker directly; the map toolbar is turned off.
            com.google.android.gms.maps.MapsInitializer.initialize(mActivityContext.get());
            mMap = googleMap;
            mMap.getUiSettings().setMapToolbarEnabled(false);
            XMPPChatRoomAdapter.setMapCoOrdinates(mMap, mCoordinates, mSender);
            mChatLocationMessageProgress.setVisibility(View.GONE);
        }
    }

    /*!
     \protected class LocationMessageViewHolderHMS

     \brief Class to block read-only HMS location message data

     \param itemView (View)
     Reference to object
    */
    protected class LocationMessageViewHolderHMS extends RootViewHolder implements OnMapReadyCallback {
        /**
         * Huawei counterpart of LocationMessageViewHolder, reading views whose ids carry the _hms
         * suffix.
         */
        RelativeLayout mChatLocationRoot;
        TextView mChatLocationMessageTime;
        TextView mChatLocationMessageStatus;
        TextView mChatLocationMessageError;
        MapView mChatLocationMessageMapView;
        ProgressBar mChatLocationMessageProgress;
        AppCompatTextView mChatLocationUser;
        AppCompatTextView mChatLocationMessageForwarded;
        AppCompatImageView mChatLocationForwardedIcon;
        com.huawei.hms.maps.model.LatLng mCoordinates;
        HuaweiMap mMap;
        String mSender = "";

        public LocationMessageViewHolderHMS(View itemView) {
            super(itemView);
            mChatLocationRoot = itemView.findViewById(R.id.chat_location_message_root_hms);
            mChatLocationMessageTime = itemView.findViewById(R.id.chat_location_message_time_hms);
            mChatLocationMessageStatus = itemView.findViewById(R.id.chat_location_message_status_hms);
            mChatLocationMessageError = itemView.findViewById(R.id.chat_location_message_error_text_hms);
            mChatLocationMessageMapView = itemView.findViewById(R.id.chat_location_message_map_hms);
            mChatLocationMessageProgress = itemView.findViewById(R.id.chat_location_message_progress_hms);
            mChatLocationUser = itemView.findViewById(R.id.chat_location_groupchat_from_user_text_hms);
            mChatLocationMessageForwarded = itemView.findViewById(R.id.chat_location_forwarded_text_hms);
            mChatLocationForwardedIcon = itemView.findViewById(R.id.chat_location_forwarded_icon_hms);
        }

        public void initMapView(com.huawei.hms.maps.model.LatLng position, String sender) {
            if(mChatLocationMessageMapView != null) {
                mSender = sender;
                mCoordinates = position;
                mChatLocationMessageMapView.onCreate(null);
                mChatLocationMessageMapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(HuaweiMap map) {
            // Besides placing the marker, a tap on the map sends a view intent for a map URI with
            // the coordinates as centre and marker; it starts only if some activity resolves it.
            MapsInitializer.initialize(mActivityContext.get());
            mMap = map;
            mMap.getUiSettings().setMapToolbarEnabled(false);
            XMPPChatRoomAdapter.setMapCoOrdinatesHMS(mMap, mCoordinates, mSender);
            mChatLocationMessageProgress.setVisibility(View.GONE);
            mMap.setOnMapClickListener(latLng -> {
                Uri uri = Uri.parse("petalmaps://poidetail?center=" +
                        mCoordinates.latitude + "," + mCoordinates.longitude +
                        "&marker=" + mCoordinates.latitude + "," + mCoordinates.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if(intent.resolveActivity(mActivityContext.get().getPackageManager()) != null)
                    mActivityContext.get().startActivity(intent);
            });
        }
    }

    /*!
     \public class RootViewHolder

     \brief ViewHolder object for message detection

     \param itemView (View)
     Reference to object
    */
    public class RootViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views every message layout shares: cell root for highlight and clicks, card for colour,
         * reply cell for the quoted message.
         */
        public RelativeLayout mCellRoot;
        CardView mMessageCard;
        ConstraintLayout mReplyCellRoot;

        public RootViewHolder(View view) {
            super(view);
            mCellRoot = view.findViewById(R.id.chat_item_cell);
            mMessageCard = view.findViewById(R.id.chat_message_card);
            mReplyCellRoot = view.findViewById(R.id.chat_reply_cell);
        }

        /*!
         \fn public void setReplyMessage(String message, String messageId)

         \brief Method to provide visual queues to reply message on a sent message

         \param message (String)
         Original message data to be displayed
         \param messageId (String)
         Database ID of original message
        */
        public void setReplyMessage(String message, String messageId) {
            // message is the "userid\tcontent" string from getMessageByMessageId, or null to hide
            // the preview; tapping a shown preview asks the subclass to scroll to the original.
            if(message == null)
                mReplyCellRoot.setVisibility(View.GONE);
            else {
                mReplyCellRoot.setVisibility(View.VISIBLE);
                AppCompatTextView replyText = mReplyCellRoot.findViewById(R.id.chat_replied_text);
                AppCompatTextView fromText = mReplyCellRoot.findViewById(R.id.chat_replied_originator_text);
                AppCompatImageView replyIcon = mReplyCellRoot.findViewById(R.id.chat_replied_icon);

                FrameLayout thumbnailContainer = mReplyCellRoot.findViewById(R.id.chat_replied_file_message_thumbnail_container);
                AppCompatImageView replyRoundedImage = mReplyCellRoot.findViewById(R.id.chat_replied_file_message);
                thumbnailContainer.setVisibility(View.GONE);

                mReplyCellRoot.setOnClickListener(view -> scrollToReplyMessage(messageId));

                // The quoted content decides the icon and text: file name or image thumbnail for
                // files, a fixed title for locations, the text itself for text messages; other
                // types hide the preview.
                String msg = message.split("\t")[1];
                int msgType = Utils.extractMessageType(msg);

                replyIcon.setVisibility(View.VISIBLE);

                switch(msgType) {
                    case Utils.FILE_MESSAGE_TYPE: // file
                        String fileName = Utils.extractValueFromTag(msg, "fileName");
                        replyIcon.setImageResource(R.drawable.ic_attach_file_black_24dp);
                        String contentType = Utils.extractValueFromTag(msg, "mimeType");
                        if (mAutoLoadThumbnails && contentType.contains("image")) {

                            // The thumbnail is shown only when thumbnails are enabled and the file
                            // exists locally; otherwise the quote falls back to the file name.
                            File rootFile = new File(mFilesDirectory + Utils.directoryForType(contentType) + new File(fileName).getName());

                            if (rootFile.exists()) {
                                thumbnailContainer.setVisibility(View.VISIBLE);
                                Glide.with(mActivityContext.get())
                                        .load(rootFile)
                                        .apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail))
                                        .into(replyRoundedImage);

                            } else replyText.setText(fileName);
                        } else replyText.setText(fileName);
                        break;

                    case Utils.LOCATION_MESSAGE_TYPE: // location

                        String contentFrom = mActivityContext.get().getString(R.string.attach_item_location_title);
                        replyIcon.setImageResource(R.drawable.ic_location_on_white_24dp);
                        replyText.setText(contentFrom);
                        break;

                    case Utils.TEXT_MESSAGE_TYPE: // text
                        String contentText = Utils.extractValueFromTag(msg, "message");
                        replyIcon.setVisibility(View.GONE);
                        replyText.setText(contentText);
                        break;
                    default:
                        mReplyCellRoot.setVisibility(View.GONE);
                        break;
                }

                // The sender line uses the reply-to string for the user's own messages, otherwise
                // the contact's full name or, without a contact, the raw username.
                String from = message.split("\t")[0];
                String fromStr = mActivityContext.get().getString(R.string.reply_to_name);

                if(!from.equals(mUsername)) {
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(from);
                    if(contact != null) {
                        fromStr = contact.getFullName();
                    } else fromStr = from;
                }

                fromText.setText(fromStr);
            }
        }
    }
}
