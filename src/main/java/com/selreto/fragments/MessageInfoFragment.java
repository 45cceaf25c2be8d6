/*
 * Shows the details of one group chat message: a preview of its content, its current status, and
 * which room participants it was sent to, delivered to and read by. onAttach parses the fragment
 * arguments into the message body, id and type, and onCreateView uses the id to read the stored
 * status and local timestamp from the message database before building the preview. Receipt
 * details are fetched from the XMPP server on a background thread, once when the view is built and
 * then on a timer while the fragment is resumed. Each result is posted back to the main thread,
 * where it refills three lists of participants shown in three recycler views.
 */
package com.selreto.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selreto.XMPPConnection;
import com.selreto.activities.GroupChatActivity;
import com.selreto.adapters.MessageInfoDeliveredListAdapter;
import com.selreto.adapters.MessageInfoReadListAdapter;
import com.selreto.adapters.MessageInfoSentListAdapter;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.xmpp.QXMPPDiscoverItems;
import com.selreto.helpers.xmpp.QXMPPExtensions;
import com.selreto.services.MessagingService;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

public class MessageInfoFragment extends Fragment {
    /**
     * Path segment placed after the room's UUID, so a room's files live under
     * filesDir/chatrooms/<uuid>/files/, with a per-type subfolder added when a file is looked up.
     */
    private static final String CHAT_ROOM_FILES = "/files/";
    /**
     * Milliseconds as a decimal string; onCreateView replaces it with the stored local timestamp
     * whenever the database has a row for this message id.
     */
    private String mMessageTimestamp;
    private String mMarkedUpMessage;
    private String mMessageBody;
    private String mMessageId;
    private String mRecipientUUID;
    /**
     * 1 selects the text preview, 2 the file preview and 3 the location preview; any other value
     * hides both previews.
     */
    private int mMessageType;
    private File mFilesDirectory;
    private ActionBar mActionBar;
    private Context mActivityContext;
    private LinphoneCore mLc;
    private RecyclerView mParticipantsSentRV;
    private RecyclerView.LayoutManager mLayoutManagerSentAdapter;
    private RecyclerView mParticipantsDeliveredRV;
    private RecyclerView.LayoutManager mLayoutManagerDeliveredAdapter;
    private RecyclerView mParticipantsReadRV;
    private RecyclerView.LayoutManager mLayoutManagerReadAdapter;
    private MessageInfoSentListAdapter mSentAdapter;
    private MessageInfoDeliveredListAdapter mDeliveredAdapter;
    private MessageInfoReadListAdapter mReadAdapter;
    /**
     * Each entry has the form "timestamp;name", so sorting the strings orders them by the
     * timestamp prefix; all three lists are cleared and refilled on the main thread by each
     * receipt response.
     */
    private List<String> mParticipantsReadList = new ArrayList<>();
    private List<String> mParticipantsDeliveredList = new ArrayList<>();
    private List<String> mParticipantsSentList = new ArrayList<>();
    /**
     * Each entry is split on ";": part 1 is compared with a participant's JID local part and part
     * 2 is shown as the display name.
     */
    private List<String> mPhonebookContacts = new ArrayList<>();
    /**
     * Created in onResume and cleared in onPause; the runnable posts itself again after each run,
     * so removing it is what stops the polling.
     */
    private Handler mReceiptHandler;
    private Runnable mReceiptRunnable;
    private LinearLayout mSentToLayout;
    private LinearLayout mDeliveredToLayout;
    private LinearLayout mReadByLayout;
    private RelativeLayout mChatFileItem;
    private RelativeLayout mChatMessageItem;
    /**
     * Only one of the two status views is assigned, by the preview branch taken in onCreateView,
     * and the receipt callback repaints that same view.
     */
    private TextView mChatFileStatus;
    private AppCompatTextView mChatMessageStatus;

    /**
     * Runs before onCreateView, so the body, id, type and files directory read there are already
     * set. The cast requires the host to be a GroupChatActivity; its action bar is hidden here and
     * shown again in onDestroyView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActionBar = ((GroupChatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }
        mActivityContext = context;
        Bundle args = getArguments();
        if (args != null) {
            mMessageTimestamp = args.getString("messageTimestamp");
            mMarkedUpMessage = args.getString("messageInfo");
            mRecipientUUID = args.getString("recipientUUID");
            // The body, id and type all come from tags inside the single marked-up message string,
            // not from separate arguments.
            mMessageBody = Utils.extractValueFromTag(mMarkedUpMessage, "message");
            mMessageId = Utils.extractValueFromTag(mMarkedUpMessage, "messageID");
            mMessageType = Utils.extractMessageType(mMarkedUpMessage);
        }
        // Built outside the null check on the arguments; for a UUID of abc it gives
        // <filesDir>/chatrooms/abc/files/.
        mFilesDirectory = new File(mActivityContext.getFilesDir() + "/chatrooms/" + mRecipientUUID + CHAT_ROOM_FILES);
    }

    /**
     * Builds the preview that matches the message type, then wires up the three receipt lists. The
     * receipt sections start hidden, and requestMUCReceiptDetail shows each one only after it has
     * entries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View messageInfoView = inflater.inflate(R.layout.chat_message_info_fragment, container, false);
        mSentToLayout = (LinearLayout) messageInfoView.findViewById(R.id.sentToLayout);
        mDeliveredToLayout = (LinearLayout) messageInfoView.findViewById(R.id.deliveredToLayout);
        mReadByLayout = (LinearLayout) messageInfoView.findViewById(R.id.readByLayout);
        mChatMessageItem = (RelativeLayout) messageInfoView.findViewById(R.id.chat_message_item);
        mChatFileItem = (RelativeLayout) messageInfoView.findViewById(R.id.chat_file_item);

        mSentToLayout.setVisibility(View.GONE);
        mDeliveredToLayout.setVisibility(View.GONE);
        mReadByLayout.setVisibility(View.GONE);

        // The database value takes precedence over the argument; the argument is kept only when no
        // row matches the id.
        String localTimestamp = getMessageTimestamp(mMessageId);
        if (localTimestamp != null) {
            mMessageTimestamp = localTimestamp;
        }
        // The timestamp is in milliseconds and is divided by 1000 before it goes to the date
        // helper, so 1500000 becomes 1500 seconds.
        long longTimestamp = Long.parseLong(mMessageTimestamp);
        String date = Utils.getDateTimeString(longTimestamp / 1000);
        // getXMPPMessageStatus maps the stored status integer to a label and a color resource id;
        // when no row matches the id, status 0 is used.
        AbstractMap.SimpleEntry<String, Integer> messageState = Utils.getXMPPMessageStatus(getMessageStatus(mMessageId));
        int statusTextColor = ContextCompat.getColor(mActivityContext, messageState.getValue().intValue());
        switch (mMessageType) {
            case 1:
                mChatFileItem.setVisibility(View.GONE);
                mChatMessageItem.setVisibility(View.VISIBLE);
                CardView messageCardView = (CardView) messageInfoView.findViewById(R.id.chat_message_card);
                ConstraintLayout replyCellLayout = (ConstraintLayout) messageInfoView.findViewById(R.id.chat_reply_cell);
                AppCompatTextView messagetextView = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_text);
                AppCompatTextView timeTextView = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_time);
                mChatMessageStatus = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_status);

                // The reply cell is hidden in the info view; the location branch hides the same
                // cell.
                replyCellLayout.setVisibility(View.GONE);
                // Bodies longer than 120 characters are cut to their first 120 and passed into a
                // format string, so a 200-character body shows characters 0 through 119.
                if (mMessageBody.length() > 120) {
                    String shortMessageView = getString(R.string.group_chat_info_message, mMessageBody.substring(0, 120));
                    messagetextView.setText(shortMessageView);
                } else {
                    messagetextView.setText(mMessageBody);
                }
                timeTextView.setText(date);
                ViewCompat.setBackgroundTintList(mChatMessageStatus, ColorStateList.valueOf(statusTextColor));
                mChatMessageStatus.setText(messageState.getKey());
            break;
            case 2:
                mChatMessageItem.setVisibility(View.GONE);
                mChatFileItem.setVisibility(View.VISIBLE);
                TextView chatFileMessageTime = (TextView) messageInfoView.findViewById(R.id.chat_file_message_time);
                mChatFileStatus = (TextView) messageInfoView.findViewById(R.id.chat_file_message_status);
                FrameLayout thumbnailLayout = (FrameLayout) messageInfoView.findViewById(R.id.chat_file_message_thumbnail_container);
                AppCompatImageView messageThumbnail = (AppCompatImageView) messageInfoView.findViewById(R.id.chat_file_message_thumbnail);
                AppCompatImageButton thumbnailActionVideo = (AppCompatImageButton) messageInfoView.findViewById(R.id.chat_file_message_thumbnail_action);
                RelativeLayout noThumbnailLayout = (RelativeLayout) messageInfoView.findViewById(R.id.chat_file_message_nothumb_root);
                TextView noThumbnailIcon = (TextView) messageInfoView.findViewById(R.id.chat_file_message_icon);
                TextView noThumbnailFileSize = (TextView) messageInfoView.findViewById(R.id.chat_file_message_nothumb_size);
                TextView noThumbnailFileName = (TextView) messageInfoView.findViewById(R.id.chat_file_message_nothumb_filename);
                LinearLayout audioLayout = (LinearLayout) messageInfoView.findViewById(R.id.chat_file_message_audio_container);
                AppCompatImageButton audioPlayButton = (AppCompatImageButton) messageInfoView.findViewById(R.id.chat_file_message_audio_action);
                SeekBar audioSeekFile = (SeekBar) messageInfoView.findViewById(R.id.chat_file_message_audio_playback_progress);
                TextView audioCurrentTime = (TextView) messageInfoView.findViewById(R.id.chat_file_message_audio_current_time);
                TextView audioTotalTime = (TextView) messageInfoView.findViewById(R.id.chat_file_message_audio_total_time);

                chatFileMessageTime.setText(date);
                ViewCompat.setBackgroundTintList(mChatFileStatus, ColorStateList.valueOf(statusTextColor));
                mChatFileStatus.setText(messageState.getKey());

                String fileName = Utils.extractValueFromTag(mMarkedUpMessage, "fileName");
                String mimeType = Utils.extractValueFromTag(mMarkedUpMessage, "mimeType");
                String fileSizeString = Utils.extractValueFromTag(mMarkedUpMessage, "fileSize");
                long fileSize = 0;
                // An empty fileSize tag leaves the size at 0, which the generic preview formats as
                // zero bytes.
                if (!fileSizeString.isEmpty()) fileSize = Long.parseLong(fileSizeString);
                // Path is the room's files directory, then a subfolder that directoryForType picks
                // from the MIME type, then the file name.
                File inventoryFile = new File(mFilesDirectory + Utils.directoryForType(mimeType) + fileName);
                // When the file is not on disk, none of the three content layouts is changed, so
                // only the time and the status are filled in.
                if (inventoryFile.exists()) {
                    // Images and videos share the thumbnail container. Videos get a play overlay
                    // and a dark grey fill instead of a loaded frame.
                    if (mimeType.contains("image") || mimeType.contains("video")) {
                        thumbnailLayout.setVisibility(View.VISIBLE);
                        audioLayout.setVisibility(View.GONE);
                        noThumbnailLayout.setVisibility(View.GONE);
                        if (mimeType.contains("video")) {
                            thumbnailActionVideo.setVisibility(View.VISIBLE);
                            thumbnailActionVideo.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                        } else {
                            thumbnailActionVideo.setVisibility(View.GONE);
                        }
                        if (mimeType.contains("image")) {
                            // Glide loads the file asynchronously and shows the thumbnail color
                            // both while loading and when loading fails.
                            Glide.with(mActivityContext).load(inventoryFile).apply(RequestOptions.placeholderOf(R.color.image_thumbnail).error(R.color.image_thumbnail)).into(messageThumbnail);
                        } else {
                            messageThumbnail.setImageResource(R.color.dark_grey);
                            thumbnailActionVideo.setVisibility(View.VISIBLE);
                            thumbnailActionVideo.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                        }
                    } else if (mimeType.contains("audio")) {
                        // Audio appears as a static player at zero progress with its seek bar
                        // disabled and its total time hidden; nothing can be played from this
                        // screen.
                        audioLayout.setVisibility(View.VISIBLE);
                        thumbnailLayout.setVisibility(View.GONE);
                        noThumbnailLayout.setVisibility(View.GONE);
                        audioTotalTime.setVisibility(View.GONE);
                        audioSeekFile.setProgress(0);
                        audioSeekFile.setEnabled(false);
                        audioPlayButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    } else {
                        // Any other MIME type shows an icon text chosen from the type, the file
                        // name and a human-readable size.
                        audioLayout.setVisibility(View.GONE);
                        thumbnailLayout.setVisibility(View.GONE);
                        noThumbnailLayout.setVisibility(View.VISIBLE);
                        noThumbnailIcon.setText(Utils.getIconText(mimeType));
                        noThumbnailFileName.setText(fileName);
                        noThumbnailFileSize.setText(Formatter.formatFileSize(mActivityContext, fileSize));
                    }
                }
            break;
            // Location messages reuse the text message views and show a map search link built from
            // the lat and long tags joined by a comma.
            case 3:
                mChatFileItem.setVisibility(View.GONE);
                mChatMessageItem.setVisibility(View.VISIBLE);
                ConstraintLayout locationItem = (ConstraintLayout) messageInfoView.findViewById(R.id.chat_reply_cell);
                AppCompatTextView locationMessageText = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_text);
                AppCompatTextView locationTime = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_time);
                mChatMessageStatus = (AppCompatTextView) messageInfoView.findViewById(R.id.chat_text_message_status);
                String locationLat = Utils.extractValueFromTag(mMarkedUpMessage, "lat");
                String locationLong = Utils.extractValueFromTag(mMarkedUpMessage, "long");
                locationItem.setVisibility(View.GONE);
                locationMessageText.setText("https://www.google.com/maps/search/?api=1&query=" + locationLat + "," + locationLong);
                locationTime.setText(date);
                ViewCompat.setBackgroundTintList(mChatMessageStatus, ColorStateList.valueOf(statusTextColor));
                mChatMessageStatus.setText(messageState.getKey());
            break;
        // Unknown types hide both previews and leave only the receipt sections.
        default:
            mChatMessageItem.setVisibility(View.GONE);
            mChatFileItem.setVisibility(View.GONE);
        }
        // Sent, delivered and read list adapters
        mSentAdapter = new MessageInfoSentListAdapter(mActivityContext,mParticipantsSentList);
        mDeliveredAdapter = new MessageInfoDeliveredListAdapter(mActivityContext,mParticipantsDeliveredList);
        mReadAdapter = new MessageInfoReadListAdapter(mActivityContext,mParticipantsReadList);
        // Contacts come from the Linphone core and are appended each time the view is created;
        // they are used to turn participant JIDs into phonebook names.
        mPhonebookContacts.addAll(Arrays.asList(LinphoneManager.getLc().phonebookGetAllContacts()));

        // Fetches receipts once right away, before the first timed poll from onResume. The result
        // is posted to the main looper, and that post cannot run until this method returns, so the
        // recycler views and adapters set up below are already in place.
        requestMUCReceiptDetail();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivityContext,
                DividerItemDecoration.VERTICAL);
        // One divider decoration instance is added to all three lists.
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mParticipantsSentRV = (RecyclerView) messageInfoView.findViewById(R.id.rvParticipantsSent);
        mLayoutManagerSentAdapter = new LinearLayoutManager(mActivityContext);
        mParticipantsSentRV.setLayoutManager(mLayoutManagerSentAdapter);
        mParticipantsSentRV.addItemDecoration(dividerItemDecoration);
        mParticipantsSentRV.setAdapter(mSentAdapter);

        mParticipantsDeliveredRV = (RecyclerView) messageInfoView.findViewById(R.id.rvParticipantsDelivered);
        mLayoutManagerDeliveredAdapter = new LinearLayoutManager(mActivityContext);
        mParticipantsDeliveredRV.setLayoutManager(mLayoutManagerDeliveredAdapter);
        mParticipantsDeliveredRV.addItemDecoration(dividerItemDecoration);
        mParticipantsDeliveredRV.setAdapter(mDeliveredAdapter);

        mParticipantsReadRV = (RecyclerView) messageInfoView.findViewById(R.id.rvParticipantsRead);
        mLayoutManagerReadAdapter = new LinearLayoutManager(mActivityContext);
        mParticipantsReadRV.setLayoutManager(mLayoutManagerReadAdapter);
        mParticipantsReadRV.addItemDecoration(dividerItemDecoration);
        mParticipantsReadRV.setAdapter(mReadAdapter);

        return messageInfoView;
    }

    /**
     * The first request runs 5 seconds after resume, and each later one runs 3 seconds after the
     * previous run. Each resume creates a new handler and runnable.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Poll the receipt details every 3 seconds, starting after 5 seconds
        mReceiptHandler = new Handler();
        mReceiptHandler.postDelayed(mReceiptRunnable = new Runnable() {
            @Override
            public void run() {
                requestMUCReceiptDetail();
                // Posting from inside run keeps the chain going. The call above returns at once
                // because its network work runs on a separate thread.
                mReceiptHandler.postDelayed(this, 3000);
            }
        },5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable ends the chain, but a request thread that has already
        // started still finishes and posts its result.
        if (mReceiptHandler != null && mReceiptRunnable != null) mReceiptHandler.removeCallbacks(mReceiptRunnable);
    }

    /**
     * Restores the action bar that onAttach hid.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    /**
     * Opens a helper for each call and reads the status column from the last row matching the id.
     * Returns 0 when no row matches, and closes the cursor and the helper on both paths.
     */
    private int getMessageStatus(String messageId) {
        XMPPDBHelper dbHelper = new XMPPDBHelper(mActivityContext);
        Cursor cursor = dbHelper.getMessageByMessageId(messageId);
        if (cursor.moveToLast()) {
            int messageState = cursor.getInt(cursor.getColumnIndex("status"));
            if (!cursor.isClosed()) cursor.close();
            dbHelper.close();
            return messageState;
        }
        if (!cursor.isClosed()) cursor.close();
        dbHelper.close();
        return 0;
    }

    /**
     * Same lookup as getMessageStatus, but returns the localUtc column as a string, or null when
     * no row matches the id.
     */
    private String getMessageTimestamp(String messageId) {
        XMPPDBHelper dbHelper = new XMPPDBHelper(mActivityContext);
        Cursor cursor = dbHelper.getMessageByMessageId(messageId);
        if (cursor.moveToLast()) {
            String messageTimestamp = cursor.getString(cursor.getColumnIndex("localUtc"));
            if (!cursor.isClosed()) cursor.close();
            dbHelper.close();
            return messageTimestamp;
        }
        if (!cursor.isClosed()) cursor.close();
        dbHelper.close();
        return null;
    }

    /**
     * Does nothing unless the messaging service reports CONNECTED, the stored status is at least 1
     * and the Linphone core is available. The server query runs on a new thread, and all list and
     * view changes happen in the runnable posted to the main looper.
     */
    private void requestMUCReceiptDetail(){
        // The status read here is captured and later used to repaint the status view, so the view
        // shows the database value at the time of the request.
        final int thisMessageStatus = getMessageStatus(mMessageId);
        final List<String> id = new ArrayList<>();
        id.add(mMessageId);
        if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)
                && thisMessageStatus >= 1) {
        mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (mLc != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
            // Requests "details" receipts for a one-element list holding this message id; a null
            // result leaves the lists and views unchanged.
            final List<QXMPPDiscoverItems.Item> receiptInfo = QXMPPExtensions.getMUCReceipts(XMPPConnection.mConnection, id, "details");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
            if (receiptInfo != null) {
                // The lists are rebuilt from scratch for each response, so they reflect only the
                // latest one.
                mParticipantsSentList.clear();
                mParticipantsDeliveredList.clear();
                mParticipantsReadList.clear();
                for (QXMPPDiscoverItems.Item entry : receiptInfo) {
                    try {
                        Timber.d("Item jid: " + entry.getEntityID().toString() + "timestamp: " + entry.getTimestamp() + " state: " + entry.getState());
                        // Use the phonebook name when the participant is a known contact
                        boolean phoneBookEntry = false;
                        // Scans the contacts in order and stops at the first whose part 1 equals
                        // the JID local part; for user1@host, "user1" is compared.
                        for (String contact : mPhonebookContacts){
                            String[] sipuri = contact.split(";");
                            if (sipuri[1].equals(entry.getEntityID().toString().split("@")[0])) {
                                // State "D" files the entry under delivered and "R" under read;
                                // any other state counts as sent.
                                switch (entry.getState()) {
                                    case "D":
                                        mParticipantsDeliveredList.add(entry.getTimestamp() + ";" + sipuri[2]);
                                        break;
                                    case "R":
                                        mParticipantsReadList.add(entry.getTimestamp() + ";" + sipuri[2]);
                                        break;
                                    default:
                                        mParticipantsSentList.add(entry.getTimestamp() + ";" + sipuri[2]);
                                        break;
                            }
                            phoneBookEntry = true;
                            break;
                        }
                    }
                    // Participants not found in the phonebook are listed under their JID local
                    // part.
                    if (!phoneBookEntry){
                        switch (entry.getState()) {
                            case "D":
                                mParticipantsDeliveredList.add(entry.getTimestamp() + ";" + entry.getEntityID().toString().split("@")[0]);
                                break;
                            case "R":
                                mParticipantsReadList.add(entry.getTimestamp() + ";" + entry.getEntityID().toString().split("@")[0]);
                                break;
                            default:
                                mParticipantsSentList.add(entry.getTimestamp() + ";" + entry.getEntityID().toString().split("@")[0]);
                                break;
                        }
                        }
                    } catch (Exception e) {
                        // An entry that throws, for example when a contact string has too few ";"
                        // parts, is logged and skipped, and the entries processed before it
                        // remain.
                        Timber.d(e);
                    }
                }
                // Descending string order puts the larger timestamp prefix first, so "25;B" comes
                // before "12;A".
                Collections.sort(mParticipantsSentList, Collections.reverseOrder());
                Collections.sort(mParticipantsDeliveredList, Collections.reverseOrder());
                Collections.sort(mParticipantsReadList, Collections.reverseOrder());
                mSentAdapter.notifyDataSetChanged();
                mDeliveredAdapter.notifyDataSetChanged();
                mReadAdapter.notifyDataSetChanged();
                // Each section is shown only while its list has entries.
                if (mParticipantsSentList.isEmpty()) {
                    mSentToLayout.setVisibility(View.GONE);
                } else {
                    mSentToLayout.setVisibility(View.VISIBLE);
                }
                if (mParticipantsDeliveredList.isEmpty()) {
                    mDeliveredToLayout.setVisibility(View.GONE);
                } else {
                    mDeliveredToLayout.setVisibility(View.VISIBLE);
                }
                if (mParticipantsReadList.isEmpty()) {
                    mReadByLayout.setVisibility(View.GONE);
                } else {
                    mReadByLayout.setVisibility(View.VISIBLE);
                }

                // Repaints the status view from the status captured when the request began, using
                // the same label and color mapping as onCreateView.
                AbstractMap.SimpleEntry<String, Integer> messageState = Utils.getXMPPMessageStatus(thisMessageStatus);
                int statusTextColor = ContextCompat.getColor(mActivityContext, messageState.getValue().intValue());
                // Mirrors the type switch in onCreateView: types 1 and 3 share the text status
                // view, and type 2 uses the file status view.
                switch (mMessageType) {
                    case 1:
                    case 3:
                        ViewCompat.setBackgroundTintList(mChatMessageStatus, ColorStateList.valueOf(statusTextColor));
                        mChatMessageStatus.setText(messageState.getKey());
                        break;
                    case 2:
                        ViewCompat.setBackgroundTintList(mChatFileStatus, ColorStateList.valueOf(statusTextColor));
                        mChatFileStatus.setText(messageState.getKey());
                        break;
                    default:
                        mChatMessageItem.setVisibility(View.GONE);
                        mChatFileItem.setVisibility(View.GONE);
                }
            }
                }
            });
                }
            }).start();
        }
        }
    }
}
