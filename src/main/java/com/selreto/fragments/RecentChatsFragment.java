/*
 * Shows the user's recent conversations as a searchable, swipe-to-delete list of Linphone chat
 * rooms built from rows of the local XMPP database. Two static lists hold the state: mChatRooms is
 * the full list and mChatRoomsDisplay is the filtered view that the adapter draws, so every change
 * to either list must be followed by an adapter notify call. onCreateView wires the views and the
 * adapter, onResume loads the lists through getAllChats and joins the EventBus, and onPause leaves
 * it, so the event handlers only run while the screen is in front. Search rebuilds the display
 * list from the full list, while swipe deletion and bus events edit both lists in place.
 */
package com.selreto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.XMPPConnection;
import com.selreto.activities.FragmentContainerActivity;
import com.selreto.adapters.RecentChatsAdapter;
import com.selreto.events.AddedToRoomEvent;
import com.selreto.events.MessageDeletedEvent;
import com.selreto.events.MessageReplacedEvent;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.events.NewMessageEvent;
import com.selreto.events.RoomDestroyedEvent;
import com.selreto.events.RoomNameChangedEvent;
import com.selreto.events.RoomTypeChangedEvent;
import com.selreto.events.UserStatusChangedEvent;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.DeleteItemTouchHelper;
import com.selreto.helpers.FetchRecentChatsListener;
import com.selreto.helpers.LinphoneChatRoomComparator;
import com.selreto.helpers.Utils;
import com.selreto.helpers.XMPPDBHelper;
import com.selreto.helpers.XmppChatRoomComparator;
import com.selreto.qsm.QCryptoManager;
import com.selreto.services.MasterService;
import com.selreto.services.MessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * Needs a host Activity attached before onCreateView, because mActivityContext from onAttach is
 * used for every view, dialog, database and preferences access.
 */
public class RecentChatsFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment; it is set in onCreateView from
     * ContactsProvider.getInstance and read by performSearch to turn usernames into full names.
     */
    private static ContactsProvider mContactsProvider;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    private Context mActivityContext;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Full list of recent rooms, in reverse database row order after getAllChats. It is static, so
     * it survives the view being rebuilt, and onCreateView can show it again before the next
     * reload.
     */
    private static List<LinphoneChatRoom> mChatRooms = new ArrayList<>();
    /**
     * The list handed to the adapter; it equals mChatRooms unless a search query filters it. The
     * adapter keeps this same object, so the list is always cleared and refilled, never replaced.
     */
    private static List<LinphoneChatRoom> mChatRoomsDisplay = new ArrayList<>();
    private static List<LinphoneChatRoom> sipChatRooms = new ArrayList<>();
    private RecentChatsAdapter mRecentChatsAdapter;
    private LinphoneChatRoomComparator chatRoomComparator;
    private XMPPDBHelper mdb;
    private SearchView mSearchView;
    /**
     * Linphone core used to turn stored contact strings into addresses and chat rooms; it may be
     * null until LinphoneManager is running, see hasCore.
     */
    private LinphoneCore mLc;
    /**
     * Shows either the no-results text for a search or the empty and error messages set by
     * deleteChatroom and getAllChats.
     */
    private TextView mNoRecentChats;
    /**
     * Hidden once a refresh loads at least one room; getAllChats shows it again when a stored
     * contact fails to parse.
     */
    private Button mRefresh;


    private String TAG = "RecentChatsFragment";

    /**
     * Bound to the floating new-chat button; starts FragmentContainerActivity with the
     * contactsFragment action and goToChat set to true, leaving the meaning of both to that
     * activity.
     */
    private View.OnClickListener newChatListener = v -> {

        Intent intent = new Intent(mActivityContext, FragmentContainerActivity.class);
        intent.setAction("contactsFragment");
        intent.putExtra("goToChat", true);
        startActivity(intent);
    };

    private XmppChatRoomComparator xmppChatRoomComparator;
    private RecyclerView mRecentChatList;

    private FloatingActionButton mNewChat;
    /**
     * Callback for a fetch done elsewhere: it replaces the full list with the result, adds it to
     * the display list, and shows the RecyclerView only when the display list holds rooms.
     */
    private FetchRecentChatsListener mFetchRecentChatsListener = new FetchRecentChatsListener() {
        @Override
        public void onFinishFetchRecentChats(List<LinphoneChatRoom> chatRooms) {

            mChatRooms.clear();
            mChatRooms.addAll(chatRooms);
            mChatRoomsDisplay.addAll(mChatRooms);

            if (mChatRoomsDisplay.isEmpty()) {

                mRecentChatList.setVisibility(View.GONE);
            } else {

                mRecentChatList.setVisibility(View.VISIBLE);
                mRecentChatsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStartFetchRecentChats() {

        }
    };
    /**
     * Filters live as the user types: any non-empty text runs performSearch, and clearing the box
     * restores the full list.
     */
    private SearchView.OnQueryTextListener mSearchTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; the submit
            // button is disabled in onCreateOptionsMenu anyway.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (!newText.isEmpty()) {
                performSearch(newText);
            } else {
                clearFilteredList();
            }

            return true;
        }
    };

    /**
     * Rebuilds mChatRoomsDisplay from mChatRooms, keeping each room whose search text contains the
     * query, ignoring case. Group rooms match on their saved name, one-to-one rooms on the
     * username plus the contact's full name. Example: username u42 with full name Help Desk gives
     * u42;help desk after lowering, so the queries desk and U4 both match.
     */
    private void performSearch(String query) {

        mChatRoomsDisplay.clear();

        for (LinphoneChatRoom chatroom : mChatRooms) {

            // Takes the part after the first @ of the peer address; an address without @ makes the
            // index lookup throw. A domain containing conference marks a group room, the same test
            // that swipe deletion uses.
            String domain = chatroom.getPeerAddress().toString().split("@")[1];
            String nameToSearch;

            if (domain.contains("conference")) {

                final String groupJid = chatroom.getPeerAddress().getUserName();
                SharedPreferences preferences = mActivityContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
                // Group names live in the groups preferences keyed by the room's username; an
                // unnamed group falls back to that username.
                nameToSearch = preferences.getString(groupJid, groupJid);
            } else {

                final LinphoneAddress address = chatroom.getPeerAddress();
                String userName = address.getUserName();
                final LinphoneContact contact = mContactsProvider.findContactByUsername(userName);
                nameToSearch = userName;
                if (contact != null) {

                    // The ; joins both strings into one target so a single contains call covers
                    // both; a query spanning the joint, such as 2;h, also matches.
                    nameToSearch = userName + ";" + contact.getFullName();
                }
            }

            if (nameToSearch.toLowerCase().contains(query.toLowerCase())) {

                // The list may have been hidden by an earlier empty search or load, so it is made
                // visible again at the first hit.
                if (mChatRoomsDisplay.isEmpty()) {

                    mRecentChatList.setVisibility(View.VISIBLE);
                }

                mChatRoomsDisplay.add(chatroom);
            }
        }

        mRecentChatsAdapter.notifyDataSetChanged();

        // With no hit the list is hidden and the empty-query string is formatted with the query,
        // so the message can repeat what was typed.
        if (mChatRoomsDisplay.isEmpty()) {

            mRecentChatList.setVisibility(View.GONE);
            mRecentChatsAdapter.notifyDataSetChanged();

            String additionalText = String.format(Locale.getDefault(), getString(R.string.contact_list_query_empty), query);
            mNoRecentChats.setText(additionalText);
            mNoRecentChats.setVisibility(View.VISIBLE);
        } else mNoRecentChats.setVisibility(View.GONE);
    }

    /**
     * Used when the search box is emptied: restores every room to the display and hides the
     * no-results text.
     */
    private void clearFilteredList() {

        mChatRoomsDisplay.clear();
        mChatRoomsDisplay.addAll(mChatRooms);

        mRecentChatList.setVisibility(View.VISIBLE);
        mRecentChatsAdapter.notifyDataSetChanged();

        mNoRecentChats.setVisibility(View.GONE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the whole attachment; onCreateView, the dialogs, preferences and the database
        // all use it, so none of them may run before onAttach.
        mActivityContext = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search view is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_chats, container, false);

        mRefresh = (Button) view.findViewById(R.id.refresh_chats_btn);
        mNoRecentChats = (TextView) view.findViewById(R.id.no_new_chats_text);
        mRecentChatList = (RecyclerView) view.findViewById(R.id.recent_chat_list);
        mNewChat = (FloatingActionButton) view.findViewById(R.id.new_chat_button);

        mNewChat.setOnClickListener(newChatListener);

        chatRoomComparator = new LinphoneChatRoomComparator();
        // The event handlers sort with this comparator and then report the active room as moved to
        // position 0.
        xmppChatRoomComparator = new XmppChatRoomComparator(mActivityContext);

        // mLc stays null when Linphone is not yet running; getAllChats dereferences it, so it
        // fails until onResume or refresh sets it. The event handlers look the core up themselves.
        if (LinphoneManager.isInstanciated()) {

            mLc = LinphoneManager.getLc();
        }

        // A rebuilt view starts from whatever the static full list still holds, so the adapter has
        // rows to show while onResume reloads.
        mChatRoomsDisplay.clear();
        mChatRoomsDisplay.addAll(mChatRooms);

        mContactsProvider = ContactsProvider.getInstance();

        // The adapter is given mChatRoomsDisplay itself, so later edits to that list reach the
        // screen through the notify calls.
        mRecentChatsAdapter = new RecentChatsAdapter(mActivityContext, mChatRoomsDisplay, mContactsProvider);
        mLayoutManager = new LinearLayoutManager(mActivityContext);
        mRecentChatList.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mActivityContext, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mRecentChatList.addItemDecoration(itemDecoration);
        mRecentChatList.setAdapter(mRecentChatsAdapter);

        // A swipe left or right on a row asks for confirmation before deleting; drag moves are off
        // because 0 is passed as the drag directions.
        DeleteItemTouchHelper deleteItemTouchHelper = new DeleteItemTouchHelper(mActivityContext, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue);
                builder.setTitle(R.string.title_delete_alert);
                builder.setMessage(R.string.title_delete_message);
                builder.setPositiveButton(R.string.button_yes, (dialog, which) -> {

                    // The room is looked up by its adapter position at the moment Yes is pressed,
                    // not when the swipe happened.
                    final LinphoneChatRoom chatRoomToDelete = mChatRoomsDisplay.get(viewHolder.getAdapterPosition());
                    chatRoomToDelete.getHistory(1);

                    // One-to-one rooms are deleted locally at once; group rooms need a live XMPP
                    // connection, and with no connection Yes does nothing beyond closing the
                    // dialog.
                    if (!(chatRoomToDelete.getPeerAddress().toString().split("@")[1]).contains("conference")) {

                        // The id is the part of the peer address after the first colon; it keys
                        // the database history and the crypto sessions.
                        String jid = chatRoomToDelete.getPeerAddress().toString().split(":")[1];

                        // deleteChatroom removes the row from the display list; the full list is
                        // then updated by object, because during a search a display position need
                        // not match a position in mChatRooms.
                        deleteChatroom(viewHolder.getAdapterPosition());

                        mChatRooms.remove(chatRoomToDelete);

                        mdb = new XMPPDBHelper(mActivityContext);
                        mdb.deleteRoomHistory(jid);
                        mdb.close();
                        // getInstance may return null, in which case session cleanup is skipped.
                        QCryptoManager mCryptoManager = QCryptoManager.getInstance(mActivityContext, null);
                        if (mCryptoManager != null) {
                            mCryptoManager.deleteGroupSessions(jid);
                        }
                    } else if (MessagingService.getState().equals(XMPPConnection.ConnectionState.CONNECTED)) {

                        //delete group
                        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(XMPPConnection.mConnection);

                        // Same colon split as the one-to-one case; the raw string keys history,
                        // sessions and the groups set, while Smack needs the parsed jid.
                        final String jidRaw = chatRoomToDelete.getPeerAddress().toString().split(":")[1];
                        EntityBareJid jid = null;
                        try {

                            jid = JidCreate.entityBareFrom(jidRaw);
                        } catch (XmppStringprepException e) {

                            e.printStackTrace();
                        }

                        MultiUserChat chat = manager.getMultiUserChat(jid);

                        // The first catch below is the delete path: a member fetch that the server
                        // answers with an error is taken to mean the group can be removed locally.
                        try {

                            // a group whose members can still be fetched cannot be deleted
                            chat.getMembers();

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                                    .setMessage(R.string.group_recent_chats_cannot_delete_dialog)
                                    .setPositiveButton(
                                            R.string.button_ok,
                                            (dialog1, which1) -> dialog1.dismiss());
                            builder1.show();
                        } catch (XMPPException.XMPPErrorException e) {

                            // Same local cleanup as the one-to-one path, plus removal of the group
                            // from the saved group set in preferences.
                            deleteChatroom(viewHolder.getAdapterPosition());

                            mChatRooms.remove(chatRoomToDelete);

                            mdb = new XMPPDBHelper(mActivityContext);
                            mdb.deleteRoomHistory(jidRaw);
                            mdb.close();
                            QCryptoManager mCryptoManager = QCryptoManager.getInstance(mActivityContext, null);
                            if (mCryptoManager != null) {
                                mCryptoManager.deleteGroupSessions(jidRaw);
                            }

                            removeFromGroupsList(jidRaw);
                        } catch (Exception e) {

                            // Any other failure, such as no response or a dropped connection, is
                            // only recorded, and the row stays in place.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                })
                        .setNegativeButton(R.string.button_no, (dialog, which) -> {

                            dialog.dismiss();
                        })
                        .setOnDismissListener((listener) -> {

                            // Runs after every close of the dialog, including after Yes; rebinding
                            // the row at its position brings a swiped row that was not deleted
                            // back into view.
                            mRecentChatsAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                            // call this to refresh the items
                        }).show();
            }
        };


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deleteItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(mRecentChatList);

        // The list stays hidden while nothing is cached; onResume shows it once rooms load.
        if (mChatRooms.isEmpty()) {

            mRecentChatList.setVisibility(View.GONE);
        }

        // Manual reload. Inside this lambda this is the fragment, the same subscriber onResume
        // registers; it leaves the bus while the lists are cleared and refilled and joins again
        // afterward, and because the catch falls through, re-registration also happens when the
        // reload throws.
        mRefresh.setOnClickListener(v -> {

            EventBus.getDefault().unregister(this);

            try {

                if (LinphoneManager.isInstanciated()) {

                    MasterService.instance().resetMessageNotifCount();
                    mLc = LinphoneManager.getLc();
                    getAllChats();

                    if (mChatRooms.isEmpty()) {

                        mRecentChatList.setVisibility(View.GONE);
                    } else {

                        // The refresh button only hides after a load that returned rooms.
                        mRefresh.setVisibility(View.GONE);
                        mRecentChatList.setVisibility(View.VISIBLE);
                        mRecentChatsAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }

            EventBus.getDefault().register(this);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the message notification count, reloads from the database and shows or hides the
        // list; errors go to Crashlytics so that registration below still runs.
        try {
            if (LinphoneManager.isInstanciated()) {

                MasterService.instance().resetMessageNotifCount();
                mLc = LinphoneManager.getLc();
                getAllChats();
                if (mChatRooms.isEmpty()) {

                    mRecentChatList.setVisibility(View.GONE);
                } else {

                    mRecentChatList.setVisibility(View.VISIBLE);
                    mRecentChatsAdapter.notifyDataSetChanged();
                }


            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // greenrobot EventBus throws when a subscriber registers twice, so this must stay paired
        // with the unregister in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Drops rooms with no stored message, asking the core for at most one message each; the
     * iterator's own remove is used because removing through the list during the loop would throw
     * ConcurrentModificationException.
     */
    private void removeEmptyChatrooms(List<LinphoneChatRoom> chatRooms) {

        for (Iterator<LinphoneChatRoom> it = chatRooms.iterator(); it.hasNext(); ) {

            LinphoneChatRoom chatRoom = it.next();

            if (chatRoom.getHistory(1).length == 0) {

                it.remove();
            }
        }
    }

    /**
     * Removes the room at the given display position, then erases its message history in the core
     * and its directory under files/chatrooms, named by the peer username. mChatRooms is not
     * touched here; callers remove the room from it themselves. Any failure, such as an
     * out-of-range position, is recorded to Crashlytics.
     */
    private void deleteChatroom(int id) {

        try {

            LinphoneChatRoom chatRoomToDelete = mChatRoomsDisplay.remove(id);

            if (chatRoomToDelete != null) {

                chatRoomToDelete.deleteHistory();

                String myId = chatRoomToDelete.getPeerAddress().getUserName();
                final File outFile = new File(mActivityContext.getFilesDir() + "/chatrooms/" + myId);
                if (outFile.exists()) Utils.deleteRecursive(outFile);
            }

            // With the last row gone the whole data set is refreshed and the empty message shown;
            // otherwise notifyItemRemoved lets the list animate just that row away.
            if (mChatRoomsDisplay.isEmpty()) {

                mNoRecentChats.setText(R.string.no_chats_found);
                mNoRecentChats.setVisibility(View.VISIBLE);

                mRecentChatsAdapter.notifyDataSetChanged();
            } else mRecentChatsAdapter.notifyItemRemoved(id);

            if (mChatRoomsDisplay.isEmpty()) {

                mRecentChatList.setVisibility(View.GONE);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The set returned by getStringSet must not be changed in place, so a copy is edited and
     * stored. A jid not in the set leaves it unchanged, and commit writes synchronously.
     */
    private void removeFromGroupsList(String jid) {

        String username = Utils.getUsername(mActivityContext);
        SharedPreferences preferences = mActivityContext.getSharedPreferences("groups", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Groups are stored under the logged-in username, in the same groups file that holds group
        // names keyed by group id.
        Set<String> groups = preferences.getStringSet(username, new HashSet<String>());
        Set<String> copy = new HashSet<>(groups);
        copy.remove(jid);
        editor.putStringSet(username, copy);

        editor.commit();
    }

    /**
     * Rebuilds both lists from the database's recent XMPP chat rooms, turning each stored
     * remoteContact into a Linphone chat room. The cursor is read from its last row back to its
     * first, so rows A, B, C give [C, B, A]. The display list is reset to the full list, dropping
     * any search filter, and the adapter is not notified; callers do that.
     */
    public void getAllChats() {

        try {

            // Both lists are cleared first, so a failure part way leaves them holding only the
            // rows read so far.
            mChatRooms.clear();
            mChatRoomsDisplay.clear();

            mdb = new XMPPDBHelper(mActivityContext);

            Cursor recentConversations = mdb.getRecentXMPPChatRooms();
            // moveToLast returns false on an empty cursor, which leaves both lists empty.
            if (recentConversations.moveToLast()) {

                for (int i = 0; i < recentConversations.getCount() ; i++) {

                    String remoteContact = recentConversations.getString(recentConversations.getColumnIndex("remoteContact"));
                    LinphoneAddress address = null;
                    try {

                        // When parsing fails, address stays null and the row is skipped,
                        // and the refresh button is shown so the user can retry.
                        address = mLc.interpretUrl(remoteContact);
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();

                        mRefresh.setVisibility(View.VISIBLE);
                    }

                    if (address != null) mChatRooms.add(mLc.getChatRoom(address));
                    recentConversations.moveToPrevious();
                }
            }

            // The cursor is closed whether or not it had rows.
            if (!recentConversations.isClosed()) recentConversations.close();

            mChatRoomsDisplay.addAll(mChatRooms);
            mdb.close();
        } catch (NullPointerException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            mNoRecentChats.setText(R.string.chat_room_error);
        }
    }

    /**
     * When the room is already listed, the lists are rebuilt from the database. Otherwise the room
     * is put in front; with an adapter present, getAllChats then clears and reloads both lists, so
     * the final order comes from the database.
     */
    public void notifyMessageReceived(LinphoneChatRoom room) {

        mRecentChatList.setVisibility(View.VISIBLE);

        if (!mChatRooms.isEmpty() && mChatRooms.contains(room)) {

            getAllChats();
            mRecentChatsAdapter.notifyDataSetChanged();
        } else {

            mChatRooms.add(0, room);

            if (mRecentChatsAdapter != null) {

                getAllChats();
                mRecentChatsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The search item's action view must be an androidx SearchView for the cast to succeed; the
     * listener defined above drives the filtering.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.create_new_group_contacts_list_menu, menu);

        MenuItem item = menu.findItem(R.id.contact_list_search);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setQueryHint(getString(R.string.recent_chats_list_search_hint));
        mSearchView.setOnQueryTextListener(mSearchTextListener);
        mSearchView.setSubmitButtonEnabled(false);
    }

    /**
     * A screen made before the core started looks it up now; without one the room events have
     * nothing to show.
     */
    private boolean hasCore() {
        // The core is fetched only while the field is unset; once found, it is kept for later
        // events.
        if (mLc == null) {
            mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        }
        return mLc != null;
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the lists and views are only
     * touched from the UI thread. The room for the group jid is brought to the top of the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onAddedToRoomEvent(AddedToRoomEvent event) {

        if (!hasCore()) {
            return;
        }
        mRecentChatList.setVisibility(View.VISIBLE);

        try {

            LinphoneAddress address = mLc.interpretUrl(event.groupJid);
            LinphoneChatRoom chatRoom = mLc.getChatRoom(address);

            // A displayed room is re-sorted to the top; otherwise it is added in front of both
            // lists unless mChatRooms already holds it, as when a search hides it.
            if (!mChatRoomsDisplay.isEmpty() && mChatRoomsDisplay.contains(chatRoom)) {

                String peerAddress = chatRoom.getPeerAddress().asString();
                int index;
                // Finds the room's current row by comparing peer address strings; this index is
                // the from position of the move reported after sorting.
                for (index = 0; index < mChatRoomsDisplay.size(); index++) {
                    if (peerAddress.equals(mChatRoomsDisplay.get(index).getPeerAddress().asString())) {
                        break; // Found
                    }
                }

                if (mChatRoomsDisplay.size() > 1) {

                    // Example: display [A, B, C] with the event for C at index 2; sorting is
                    // expected to put C first, so the adapter is told of a move from 2 to 0, then
                    // of a change at 0 to redraw that row.
                    Collections.sort(mChatRoomsDisplay, xmppChatRoomComparator);
                    mRecentChatsAdapter.notifyItemMoved(index, 0);
                }

                mRecentChatsAdapter.notifyItemChanged(0);
                mRecentChatList.scrollToPosition(0);
            } else {

                if (!mChatRooms.contains(chatRoom)) {
                    mChatRooms.add(0, chatRoom);
                    mChatRoomsDisplay.add(0, chatRoom);
                }

                if (mRecentChatsAdapter != null) {
                    mRecentChatsAdapter.notifyDataSetChanged();
                }
            }
        } catch (LinphoneCoreException e) {

            // An address that cannot be parsed falls back to a full reload from the database.
            e.printStackTrace();
            getAllChats();
            mRecentChatsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws all rows; the lists are unchanged. No null check is needed, since onCreateView
     * creates the adapter before onResume registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomNameChanged(RoomNameChangedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomTypeChanged(RoomTypeChangedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }

    /**
     * Handled exactly like an add or a new message: the room is moved to the top or added there,
     * and nothing is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRoomDestroyedEvent(RoomDestroyedEvent event) {

        if (!hasCore()) {
            return;
        }
        mRecentChatList.setVisibility(View.VISIBLE);

        try {

            LinphoneAddress address = mLc.interpretUrl(event.groupJid);
            LinphoneChatRoom chatRoom = mLc.getChatRoom(address);

            if (!mChatRoomsDisplay.isEmpty() && mChatRoomsDisplay.contains(chatRoom)) {

                String peerAddress = chatRoom.getPeerAddress().asString();
                int index;
                for (index = 0; index < mChatRoomsDisplay.size(); index++) {
                    if (peerAddress.equals(mChatRoomsDisplay.get(index).getPeerAddress().asString())) {
                        break; // Found
                    }
                }

                if (mChatRoomsDisplay.size() > 1) {

                    Collections.sort(mChatRoomsDisplay, xmppChatRoomComparator);
                    mRecentChatsAdapter.notifyItemMoved(index, 0);
                }

                mRecentChatsAdapter.notifyItemChanged(0);
                mRecentChatList.scrollToPosition(0);
            } else {

                if (!mChatRooms.contains(chatRoom)) {
                    mChatRooms.add(0, chatRoom);
                    mChatRoomsDisplay.add(0, chatRoom);
                }

                if (mRecentChatsAdapter != null) {
                    mRecentChatsAdapter.notifyDataSetChanged();
                }
            }
        } catch (LinphoneCoreException e) {

            e.printStackTrace();
            getAllChats();
            mRecentChatsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The sender's jid picks the room, which then goes to the top as in onAddedToRoomEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onNewMessageEvent(NewMessageEvent event) {

        if (!hasCore()) {
            return;
        }
        mRecentChatList.setVisibility(View.VISIBLE);

        try {

            LinphoneAddress address = mLc.interpretUrl(event.fromJid);
            LinphoneChatRoom chatRoom = mLc.getChatRoom(address);

            if (!mChatRoomsDisplay.isEmpty() && mChatRoomsDisplay.contains(chatRoom)) {

                String peerAddress = chatRoom.getPeerAddress().asString();
                int index;
                for (index = 0; index < mChatRoomsDisplay.size(); index++) {
                    if (peerAddress.equals(mChatRoomsDisplay.get(index).getPeerAddress().asString())) {
                        break; // Found
                    }
                }

                if (mChatRoomsDisplay.size() > 1) {

                    Collections.sort(mChatRoomsDisplay, xmppChatRoomComparator);
                    mRecentChatsAdapter.notifyItemMoved(index, 0);
                }

                mRecentChatsAdapter.notifyItemChanged(0);
                mRecentChatList.scrollToPosition(0);
            } else {

                if (!mChatRooms.contains(chatRoom)) {
                    mChatRooms.add(0, chatRoom);
                    mChatRoomsDisplay.add(0, chatRoom);
                }

                if (mRecentChatsAdapter != null) {
                    mRecentChatsAdapter.notifyDataSetChanged();
                }
            }
        } catch (LinphoneCoreException e) {

            e.printStackTrace();
            getAllChats();
            mRecentChatsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws all rows so replaced message text can show; the lists are unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageReplacedEvent(MessageReplacedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageDeleted(MessageDeletedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws all rows so a changed message status can show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageStatusChanged(MessageStatusChangedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws all rows so a contact's changed status can show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUserStatusChanged(UserStatusChangedEvent event) {

        mRecentChatsAdapter.notifyDataSetChanged();
    }
}
