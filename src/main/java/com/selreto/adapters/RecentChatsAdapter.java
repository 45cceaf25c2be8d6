/*
 * Binds each room of a shared chat-room list into a recent-chats row. onBindViewHolder splits
 * rooms by whether the peer address's domain part contains "conference". One-to-one rooms and
 * group rooms each open a new XMPPDBHelper, read the room's last stored message by SIP URI,
 * decrypt it through PasswordStore, and fill the name, icon, unread or delivery badge, preview and
 * time. The cursor and helper are closed before the bind returns. Unread counts and group names
 * are read from the "unread" and "groups" shared preferences, keyed by the peer user name, and
 * tapping a row starts XMPPChatActivity or GroupChatActivity with a SipUri extra.
 */
package com.selreto.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.PasswordStore;
import com.selreto.activities.GroupChatActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneContact;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatRoom;

/**
 * Each bind queries the database, decrypts and reads shared preferences on the calling thread,
 * once for every row that is bound.
 */
public class RecentChatsAdapter extends RecyclerView.Adapter<RecentChatsAdapter.RecentChatViewHolder>{

    /**
     * Replaced by a new helper on every bind and closed before that bind returns, so it carries no
     * open database from one row to the next.
     */
    private XMPPDBHelper mdb;

    /**
     * Static, like mChatRooms below: constructing a new adapter replaces the provider and the list
     * seen by every instance of this class.
     */
    private static ContactsProvider mContactsManagerInstance;
    private static List<LinphoneChatRoom> mChatRooms;

    /**
     * Set as the tag of every inflated row view.
     */
    private static final String CHAT_ITEM_TAG = "H10_RECENT_CHAT_ITEM";
    /**
     * Held weakly, so the adapter alone does not keep the context reachable; each bind and each
     * click reads it again with get().
     */
    private WeakReference<Context> mActivityContext;

    public RecentChatsAdapter(Context context, List<LinphoneChatRoom> chatRooms,
                              ContactsProvider contactsManagerInstance) {
        mActivityContext = new WeakReference<>(context);
        mContactsManagerInstance = contactsManagerInstance;
        mChatRooms = chatRooms;
    }

    /**
     * Caches the row's views, which are looked up once when the row is inflated and reused each
     * time the row is rebound.
     */
    static class RecentChatViewHolder extends RecyclerView.ViewHolder {

        TextView mUserIcon;
        TextView mMessageStatus;
        TextView mRecipientName;
        TextView mTimeOfMessage;
        TextView mMessagePreviewText;
         ConstraintLayout mRecentChatRoot;

        RecentChatViewHolder(View itemView) {
            super(itemView);
            mUserIcon = (TextView) itemView.findViewById(R.id.recent_chat_user_icon);
            mMessageStatus = (TextView) itemView.findViewById(R.id.recent_chat_message_status);
            mRecipientName = (TextView) itemView.findViewById(R.id.recent_chat_recipient_name);
            mTimeOfMessage = (TextView) itemView.findViewById(R.id.recent_chat_time);
            mMessagePreviewText = (TextView) itemView.findViewById(R.id.recent_chat_message_preview);
            // The root layout is the clickable area for the whole row; each bind replaces its
            // click listener.
            mRecentChatRoot = itemView.findViewById(R.id.recent_chat_root);

        }
    }

    @NonNull
    @Override
    public RecentChatViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflates from the application context; attachToRoot is false because RecyclerView adds
        // the row to the parent itself, while the parent still supplies the layout parameters.
        View v = LayoutInflater.from(viewGroup.getContext().getApplicationContext())
                        .inflate(R.layout.item_recent_chat, viewGroup, false);
        v.setTag(CHAT_ITEM_TAG);
        return new RecentChatViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecentChatViewHolder recentChatViewHolder, int position) {

        // With an empty list nothing is bound.
        if (mChatRooms.size() > 0) {
            // The room at this position; its peer address decides the branch and keys every lookup
            // below.
            LinphoneChatRoom chatRoom =  mChatRooms.get(position);
            LinphoneAddress remoteSipAddr = chatRoom.getPeerAddress();

            chatRoom.getHistory(1);
            // Text after the first '@' of the peer address; rooms whose text there contains
            // "conference" are bound as groups by the else branch below.
            String address = remoteSipAddr.toString().split("@")[1];

            if (!address.contains("conference")) {
                mdb = new XMPPDBHelper(mActivityContext.get());
                // The segment between the first and second ':' of the address, which drops a
                // leading "sip:" scheme; it keys the message lookup and becomes the SipUri extra
                // of the click intent.
                String sipUri = remoteSipAddr.toString().split(":")[1];
                Cursor lastMessageCursor = mdb.getLastMessage(sipUri);
                // The last row of the cursor is taken as the latest message. When there are no
                // messages the row shows only the room's name, with an empty preview and time.
                if (lastMessageCursor.moveToLast()) {
                    // Compared with "1" below to decide whether the badge shows delivery status
                    // instead of the unread count.
                    String direction = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("direction")); //direction
                    lastMessageCursor.getString(lastMessageCursor.getColumnIndex("userid"));
                    String encryptedSystemMessage = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("message")); // message
                    // Read here and mapped to a badge label and colour only when the direction is
                    // "1".
                    int statusOfMessage = lastMessageCursor.getInt(lastMessageCursor.getColumnIndex("status")); // status
                    String systemMessage = null;
                    // If decryption throws, the error is only printed, and systemMessage is still
                    // null when it reaches the Utils extractors below.
                    try {
                        systemMessage = PasswordStore.getInstance(mActivityContext.get()).decryptMessage(encryptedSystemMessage);
                    } catch (PasswordStore.PasswordStoreException e) {
                        e.printStackTrace();
                    }

                    // The contact's full name is preferred; without a matching contact the bare
                    // user name is shown.
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(remoteSipAddr.getUserName());
                    String recipientName;
                    if (contact != null) {
                        recipientName = contact.getFullName();
                    } else {
                        recipientName = remoteSipAddr.getUserName();
                    }


                    // The icon shows the initials Utils derives from the displayed name, over a
                    // round gradient background.
                    recentChatViewHolder.mUserIcon.setText(Utils.getInitialsForName(recipientName));
                    Drawable userIconRoundDrawable = AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.circular_thumbnail_gradient);
                    recentChatViewHolder.mUserIcon.setBackground(userIconRoundDrawable);

                    recentChatViewHolder.mRecipientName.setText(recipientName);

                    // set unread message count
                    SharedPreferences preferences =
                            mActivityContext.get().getSharedPreferences("unread", Context.MODE_PRIVATE);
                    // Unread count stored under the peer user name, 0 when no entry exists.
                    int unreadCount = preferences.getInt(remoteSipAddr.getUserName(), 0);
                    // Zero hides the badge; any other count shows it as a number on a darker_blue
                    // tint, so 3 shows "3".
                    if(unreadCount == 0) {
                        recentChatViewHolder.mMessageStatus.setVisibility(View.GONE);
                    } else {
                        recentChatViewHolder.mMessageStatus.setVisibility(View.VISIBLE);
                        // Formatted with the default locale, so the digits follow the device
                        // locale.
                        String messageNumberCount =
                            String.format(Locale.getDefault(), "%d", unreadCount);
                        int lastMessageTextColor = ContextCompat.getColor(mActivityContext.get(), R.color.darker_blue);
                        ViewCompat.setBackgroundTintList(recentChatViewHolder.mMessageStatus, ColorStateList.valueOf(lastMessageTextColor));
                        recentChatViewHolder.mMessageStatus.setText(messageNumberCount);
                    }

                    // A direction of "1" reuses the badge for delivery status. Because this runs
                    // after the unread block, it replaces the count with the label and colour that
                    // Utils.getXMPPMessageStatus maps from the status column.
                    if (direction.equals(String.valueOf(1))) {

                        recentChatViewHolder.mMessageStatus.setVisibility(View.VISIBLE);
                        AbstractMap.SimpleEntry<String, Integer> xmppMsgStatus =
                                Utils.getXMPPMessageStatus(statusOfMessage);

                        // The entry's value is a colour resource id and its key is the badge text.
                        int lastMessageTextColor = ContextCompat.getColor(mActivityContext.get(), xmppMsgStatus.getValue());
                        ViewCompat.setBackgroundTintList(recentChatViewHolder.mMessageStatus, ColorStateList.valueOf(lastMessageTextColor));
                        recentChatViewHolder.mMessageStatus.setText(xmppMsgStatus.getKey());
                    }

                    // The type, MIME type, text and time are all pulled by tag from the decrypted
                    // message.
                    int msgType = Utils.extractMessageType(systemMessage);  // msg type
                    String mimeType = Utils.extractValueFromTag(systemMessage, "mimeType");
                    String messageLastTime = Utils.extractValueFromTag(systemMessage, "message");
                    // The message's ntqTime tag is preferred; when it comes back empty, the
                    // cursor's localUtc column is used instead.
                    String time_tag = Utils.extractValueFromTag(systemMessage, "ntqTime");
                    if (time_tag.equals(""))
                        time_tag = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("localUtc"));// time


                    // types 1 and 4 show the message text itself
                    if (msgType == 1 || msgType == 4) {

                        // Both branches set background, colour, size and padding, so a recycled
                        // row never keeps the other branch's style.
                        recentChatViewHolder.mMessagePreviewText.setBackgroundResource(android.R.color.transparent);
                        recentChatViewHolder.mMessagePreviewText.setTextColor(ContextCompat
                                .getColor(mActivityContext.get(), R.color.grey));
                        recentChatViewHolder.mMessagePreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        recentChatViewHolder.mMessagePreviewText.setPadding(0, 0, 0, 0);
                        // The text preview shows the value of the message's "message" tag.
                        recentChatViewHolder.mMessagePreviewText.setText(messageLastTime);
                    } else {
                        // Non-text messages show a small white label on a rounded rectangle
                        // instead of the text.
                        recentChatViewHolder.mMessagePreviewText.setBackgroundResource(R.drawable.rounded_primary_rectangle);
                        recentChatViewHolder.mMessagePreviewText.setTextColor(ContextCompat.getColor(mActivityContext.get(), R.color.white));
                        recentChatViewHolder.mMessagePreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        recentChatViewHolder.mMessagePreviewText.setPadding(10, 10, 10, 10);

                        // Image, video and audio are matched by MIME substring before type 3 is
                        // checked, so a location is labelled as one only when its MIME type
                        // contains none of those words.
                        if (mimeType.contains("image")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_image);
                        } else if (mimeType.contains("video")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_video);
                        } else if (mimeType.contains("audio")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_vn);
                        } else if (msgType == 3) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_location);
                        } else {
                            // Any other type shows the text Utils.getIconText gives for its MIME
                            // type, upper-cased with the default locale.
                            String iconText = Utils.getIconText(mimeType).toUpperCase();
                            recentChatViewHolder.mMessagePreviewText.setText(iconText);
                        }
                    }
                    String timeOfMessage = "";
                    // time_tag has to parse as a long, or parseLong throws. It is divided by 1000
                    // with integer division before formatting, so 125999 becomes 125, and the
                    // result is shown after a bullet character.
                    timeOfMessage = timeOfMessage + "\u2022 " + Utils.getDateTimeString(Long.parseLong(time_tag)/1000);
                    recentChatViewHolder.mTimeOfMessage.setText(timeOfMessage);
                    // Tapping a one-to-one row starts XMPPChatActivity with the SipUri extra.
                    recentChatViewHolder.mRecentChatRoot.setOnClickListener(view -> {
                        Intent XMPPChatIsReadyIntent = new Intent(mActivityContext.get(), XMPPChatActivity.class);
                        XMPPChatIsReadyIntent.putExtra("SipUri", sipUri);
                        mActivityContext.get().startActivity(XMPPChatIsReadyIntent);
                    });
                } else {
                    // With no stored message, the row still gets a name and icon. The badge,
                    // preview background, preview text and time are cleared so a recycled row
                    // shows nothing from another room.
                    LinphoneContact contact = mContactsManagerInstance.findContactByUsername(remoteSipAddr.getUserName());
                    String recipientName = contact != null ? contact.getFullName() : remoteSipAddr.getUserName();
                    recentChatViewHolder.mUserIcon.setText(Utils.getInitialsForName(recipientName));
                    recentChatViewHolder.mUserIcon.setBackground(AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.circular_thumbnail_gradient));
                    recentChatViewHolder.mRecipientName.setText(recipientName);
                    recentChatViewHolder.mMessageStatus.setVisibility(View.GONE);
                    recentChatViewHolder.mMessagePreviewText.setBackgroundResource(android.R.color.transparent);
                    recentChatViewHolder.mMessagePreviewText.setText("");
                    recentChatViewHolder.mTimeOfMessage.setText("");
                    recentChatViewHolder.mRecentChatRoot.setOnClickListener(view -> {
                        Intent XMPPChatIsReadyIntent = new Intent(mActivityContext.get(), XMPPChatActivity.class);
                        XMPPChatIsReadyIntent.putExtra("SipUri", sipUri);
                        mActivityContext.get().startActivity(XMPPChatIsReadyIntent);
                    });
                }


                // The cursor and helper are closed on every one-to-one bind, whichever branch ran.
                if (!lastMessageCursor.isClosed())
                    lastMessageCursor.close();
                mdb.close();
            } else {
                // Group rooms take the same lookup path, keyed by the same colon-split SIP URI.
                mdb = new XMPPDBHelper(mActivityContext.get());
                String sipUri = remoteSipAddr.toString().split(":")[1];
                Cursor lastMessageCursor = mdb.getLastMessage(sipUri);

                if (lastMessageCursor.moveToLast()) {
                    String direction = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("direction")); //direction
                    lastMessageCursor.getString(lastMessageCursor.getColumnIndex("userid"));

                    // Group rows always take their time from the localUtc column, never from a tag
                    // in the message.
                    String time_tag = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("localUtc"));// time

                    String encryptedSystemMessage = lastMessageCursor.getString(lastMessageCursor.getColumnIndex("message")); // message
                    int statusOfMessage = lastMessageCursor.getInt(lastMessageCursor.getColumnIndex("status")); // status

                    String systemMessage = null;
                    try {
                        // As above, a failed decryption only prints the error and leaves
                        // systemMessage null.
                        systemMessage = PasswordStore.getInstance(mActivityContext.get()).decryptMessage(encryptedSystemMessage);
                    } catch (PasswordStore.PasswordStoreException e) {
                        e.printStackTrace();
                    }

                    // The user name keys both the unread count and the stored group name; the
                    // group name defaults to the user name when none was saved.
                    String recipientName = remoteSipAddr.getUserName();
                    SharedPreferences sharedPref = mActivityContext.get().getSharedPreferences("groups", Context.MODE_PRIVATE);
                    String groupName = sharedPref.getString(recipientName, recipientName);
                    // Groups show no initials; the icon is the group drawable, wrapped and tinted
                    // with selreto_secondary.
                    recentChatViewHolder.mUserIcon.setText("");
                    Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.group_icon));
                    DrawableCompat.setTint(drawable, mActivityContext.get().getResources().getColor(R.color.selreto_secondary) );
                    recentChatViewHolder.mUserIcon.setBackground(drawable );

                    // set unread message count
                    SharedPreferences preferences =
                            mActivityContext.get().getSharedPreferences("unread", Context.MODE_PRIVATE);
                    // Same badge rule as one-to-one rows: 0 hides the badge, and other counts show
                    // as numbers.
                    int unreadCount = preferences.getInt(recipientName, 0);
                    if(unreadCount == 0) {
                        recentChatViewHolder.mMessageStatus.setVisibility(View.GONE);
                    } else {
                        recentChatViewHolder.mMessageStatus.setVisibility(View.VISIBLE);
                        String messageNumberCount =
                                String.format(Locale.getDefault(), "%d", unreadCount);
                        int lastMessageTextColor = ContextCompat.getColor(mActivityContext.get(), R.color.darker_blue);
                        ViewCompat.setBackgroundTintList(recentChatViewHolder.mMessageStatus, ColorStateList.valueOf(lastMessageTextColor));
                        recentChatViewHolder.mMessageStatus.setText(messageNumberCount);
                    }

                    recentChatViewHolder.mRecipientName.setText(groupName);

                    // As in one-to-one rows, direction "1" replaces the unread count with the
                    // delivery status.
                    if (direction.equals(String.valueOf(1))) {
                        recentChatViewHolder.mMessageStatus.setVisibility(View.VISIBLE);
                        AbstractMap.SimpleEntry<String, Integer> xmppMsgStatus =
                                Utils.getXMPPMessageStatus(statusOfMessage);
                        int lastMessageTextColor = ContextCompat.getColor(mActivityContext.get(), xmppMsgStatus.getValue());
                        ViewCompat.setBackgroundTintList(recentChatViewHolder.mMessageStatus, ColorStateList.valueOf(lastMessageTextColor));
                        recentChatViewHolder.mMessageStatus.setText(xmppMsgStatus.getKey());
                    }


                    // The preview follows the same type and MIME rules as the one-to-one branch.
                    int msgType = Utils.extractMessageType(systemMessage);  // msg type
                    String mimeType = Utils.extractValueFromTag(systemMessage, "mimeType");

                    String messageLastTime = Utils.extractValueFromTag(systemMessage, "message");

                    // types 1 and 4 show the message text itself
                    if (msgType == 1 || msgType == 4) {

                        recentChatViewHolder.mMessagePreviewText.setBackgroundResource(android.R.color.transparent);
                        recentChatViewHolder.mMessagePreviewText.setTextColor(ContextCompat
                                .getColor(mActivityContext.get(), R.color.grey));
                        recentChatViewHolder.mMessagePreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        recentChatViewHolder.mMessagePreviewText.setPadding(0, 0, 0, 0);
                        recentChatViewHolder.mMessagePreviewText.setText(messageLastTime);
                    } else {
                        recentChatViewHolder.mMessagePreviewText.setBackgroundResource(R.drawable.rounded_primary_rectangle);
                        recentChatViewHolder.mMessagePreviewText.setTextColor(ContextCompat.getColor(mActivityContext.get(), R.color.white));
                        recentChatViewHolder.mMessagePreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        recentChatViewHolder.mMessagePreviewText.setPadding(10, 10, 10, 10);

                        if (mimeType.contains("image")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_image);
                        } else if (mimeType.contains("video")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_video);
                        } else if (mimeType.contains("audio")) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_vn);
                        } else if (msgType == 3) {
                            recentChatViewHolder.mMessagePreviewText.setText(R.string.last_message_is_location);
                        } else {
                            String iconText = Utils.getIconText(mimeType).toUpperCase();
                            recentChatViewHolder.mMessagePreviewText.setText(iconText);
                        }
                    }
                    String timeOfMessage = "";
                    timeOfMessage = timeOfMessage + "\u2022 " + Utils.getDateTimeString(Long.parseLong(time_tag)/1000);
                    recentChatViewHolder.mTimeOfMessage.setText(timeOfMessage);
                    final String finalGroupName = groupName;
                    // Group rows open GroupChatActivity and pass the resolved group name along
                    // with the SipUri.
                    recentChatViewHolder.mRecentChatRoot.setOnClickListener(view -> {
                        Intent XMPPChatIsReadyIntent = new Intent(mActivityContext.get(), GroupChatActivity.class);
                        XMPPChatIsReadyIntent.putExtra("SipUri", sipUri);
                        XMPPChatIsReadyIntent.putExtra("groupName", finalGroupName);
                        mActivityContext.get().startActivity(XMPPChatIsReadyIntent);
                    });
                } else {
                    // A group room with no stored message gets its name and icon, has its badge,
                    // preview and time cleared, and still opens the group chat when tapped.
                    String recipientName = remoteSipAddr.getUserName();
                    final String finalGroupName = mActivityContext.get().getSharedPreferences("groups", Context.MODE_PRIVATE).getString(recipientName, recipientName);
                    recentChatViewHolder.mUserIcon.setText("");
                    Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(mActivityContext.get(), R.drawable.group_icon));
                    DrawableCompat.setTint(drawable, mActivityContext.get().getResources().getColor(R.color.selreto_secondary) );
                    recentChatViewHolder.mUserIcon.setBackground(drawable );
                    recentChatViewHolder.mRecipientName.setText(finalGroupName);
                    recentChatViewHolder.mMessageStatus.setVisibility(View.GONE);
                    recentChatViewHolder.mMessagePreviewText.setBackgroundResource(android.R.color.transparent);
                    recentChatViewHolder.mMessagePreviewText.setText("");
                    recentChatViewHolder.mTimeOfMessage.setText("");
                    recentChatViewHolder.mRecentChatRoot.setOnClickListener(view -> {
                        Intent XMPPChatIsReadyIntent = new Intent(mActivityContext.get(), GroupChatActivity.class);
                        XMPPChatIsReadyIntent.putExtra("SipUri", sipUri);
                        XMPPChatIsReadyIntent.putExtra("groupName", finalGroupName);
                        mActivityContext.get().startActivity(XMPPChatIsReadyIntent);
                    });
                }


                // Closed here too before the bind returns.
                if (!lastMessageCursor.isClosed())
                    lastMessageCursor.close();
                mdb.close();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared static list, the same one onBindViewHolder indexes by position.
        return mChatRooms.size();
    }

}
