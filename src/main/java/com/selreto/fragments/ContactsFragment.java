/*
 * Shows the user's contacts, and in share or forward mode also the group chats they can post to,
 * as a searchable list, and decides what a tap on an entry does. onAttach reads the mode flags
 * from the fragment arguments and loads group names from shared preferences. onCreateView then
 * prunes those groups, builds the adapter over the static contact and group lists, and registers a
 * fetch listener with the ContactsProvider singleton. That listener fills the list when a fetch
 * finishes and downloads once more on an empty result. Search rewrites the same static lists in
 * place, restoring groups from mTempGroups, and then notifies the adapter.
 */
package com.selreto.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.activities.ContactDetailActivity;
import com.selreto.activities.FragmentContainerActivity;
import com.selreto.activities.GroupChatActivity;
import com.selreto.activities.XMPPChatActivity;
import com.selreto.adapters.ContactListAdapter;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.linphone.LinphoneContact;
import org.linphone.R;

/**
 * Works inside FragmentContainerActivity, which it finishes after handing off to another screen;
 * any other host activity stays open.
 */
public class ContactsFragment extends Fragment {

    /**
     * Set to true when the new-group button is tapped. It is public and static so it can still be
     * read after this fragment's activity has finished; nothing here sets it back to false.
     */
    public static boolean resetContactsFlag;
    /**
     * Static, so every instance of this fragment shares it. onCreateView points it at the
     * provider's list; onFinish, performSearch and clearFilteredList then refill it in place, so
     * the adapter holding this list sees the changes after notifyDataSetChanged.
     */
    private static List<LinphoneContact> mContactListData = new ArrayList<>();
    /**
     * Group JIDs the adapter currently shows. onAttach may replace it with a new list, so the
     * adapter must be created after onAttach, as onCreateView does.
     */
    private static List<String> mGroups = new ArrayList<>();
    /**
     * Full group set after broadcast pruning; search filters from it and clearFilteredList copies
     * it back into mGroups.
     */
    private static List<String> mTempGroups = new ArrayList<>();
    /**
     * Broadcast groups the user does not own, collected in onAttach and subtracted from mGroups in
     * onCreateView so they are never offered as share or forward targets.
     */
    private static List<String> mGroupsToRemove = new ArrayList<>();
    private Context mActivityContext;
    private FragmentManager mFragmentManager;
    private ContactListAdapter mContactListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ContactsProvider mContactsProvider;
    private ProgressBar mFetchContactsProgress;
    private TextView mContactListMessage;
    private RecyclerView mContactsListView;
    private ConstraintLayout mNewGroupButton;
    private SearchView mSearchView;

    // this flag is set when the user clicks "Go to chat"
    private boolean mActionGoToChat;
    /**
     * Set from the newGroupChat argument; in this class it only hides the dial pad menu item.
     */
    private boolean mActionGroupchat;

    // this flag is set when the user tries to share a file from the storage
    private boolean mShareFileFromStorage;

    // this flag is set when the user tries to forward messages
    private boolean mForwardMessages;

    // stores the messages to be forwarded
    private ArrayList<String> mMessagesToForward;

    /**
     * JID of the chat the forwarded messages came from, passed on unchanged to whichever chat
     * receives them.
     */
    private String mFromChatRoom;

    /**
     * Counts empty fetch results; onFinish downloads again while this is below 1, then shows the
     * no-contacts message instead.
     */
    private int mRetry = 0;
    /**
     * True only in share or forward mode; it decides whether groups are loaded, kept in the list
     * and accepted as tap targets.
     */
    private boolean mShowGroups;
    private File mFileToShare = null;
    /**
     * Tag used both to find the dial pad fragment and to name its back stack entry.
     */
    private String DIAL_PAD_FRAGMENT = "dialPadFragment";

    /**
     * Kept as a field so the download dialog and the retry path can register the same listener
     * with the provider again.
     */
    private ContactsProvider.FetchContactsListener fetchContactsListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Flags are read here, before onCreateView uses them to hide the group button and choose
        // tap behaviour. Without arguments every flag stays false, so a tap opens the contact
        // details.
        mActivityContext = context;
        Bundle args = getArguments();
        if (args != null) {
            // Tells the new fragment that it should go to chat after selecting a contact from the list
            mActionGoToChat = args.getBoolean("goToChat", false);

            mShareFileFromStorage = args.getBoolean("shareFileFromStorage", false);

            mForwardMessages = args.getBoolean("forwardTo", false);

            //starts a new groupchat from the contact list
            mActionGroupchat = args.getBoolean("newGroupChat", false);

            // Share takes precedence: if both share and forward flags are set, the messages and
            // source JID are not read.
            if (mShareFileFromStorage) {
                mFileToShare = (File) args.getSerializable("fileFromStorage");
                // when sharing files, we should also show the groups on the list
                mShowGroups = true;
            } else if (mForwardMessages) {
                mMessagesToForward = args.getStringArrayList("messagesToForward");
                mFromChatRoom = args.getString("jid");
                mShowGroups = true;
            }
        }

        // The group lists are static, so they are emptied on each attach to drop entries left by
        // an earlier instance or search.
        mGroups.clear();
        mTempGroups.clear();
        mGroupsToRemove.clear();

        if (mShowGroups) {
            // loads all the groups in which the current user is part of in the user's preference file
            String ntqUser = mActivityContext.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE)
                    .getString("username", "");

            // The groups file maps a username to a set of group JIDs; a missing username or entry
            // yields an empty set and no groups are shown. Copying into a list means later clear
            // and add calls never touch the set returned by getStringSet.
            Set<String> groupsForUser = mActivityContext.getSharedPreferences("groups", Context.MODE_PRIVATE)
                    .getStringSet(ntqUser,
                            new HashSet<>());

            mGroups = new ArrayList<>(groupsForUser);

            for (String groupName : mGroups) {
                SharedPreferences groupConfig = mActivityContext.getSharedPreferences("groupType", Context.MODE_PRIVATE);
                SharedPreferences affiliations = mActivityContext.getSharedPreferences("groupAffiliation", Context.MODE_PRIVATE);

                // Type and affiliation are keyed by the part before @, so for name@domain the key
                // is name. A missing entry reads as an empty string, which matches neither test.
                String groupType = groupConfig.getString(groupName.split("@")[0], "");
                String affiliation = affiliations.getString(groupName.split("@")[0], "");

                // Only broadcast groups are dropped, and only when the user is not their owner;
                // every other group is kept.
                if (groupType.equalsIgnoreCase("broadcast")) {
                    if (!affiliation.equalsIgnoreCase("owner")) {
                        mGroupsToRemove.add(groupName);
                    }
                }
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        mContactsListView = view.findViewById(R.id.contacts_list);
        mContactListMessage = view.findViewById(R.id.contact_list_message);
        mFetchContactsProgress = view.findViewById(R.id.contact_list_progress_bar);
        mNewGroupButton = view.findViewById(R.id.new_group_button);

        // The new-group button is hidden in share and forward mode, although its click listener is
        // still attached below.
        if (mShareFileFromStorage) {
            mNewGroupButton.setVisibility(View.GONE);
        } else if (mForwardMessages) {
            mNewGroupButton.setVisibility(View.GONE);
        }

        // Pruning happens here, and mTempGroups takes a copy of the pruned list, so clearing a
        // search restores the same set without the removed broadcast groups.
        if (mShowGroups) {
            // we add the group chats to the contact list adapter
            mGroups.removeAll(mGroupsToRemove);
            mTempGroups.addAll(mGroups);
        }

        mNewGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetContactsFlag = true;
                Intent intent = new Intent(mActivityContext, FragmentContainerActivity.class);
                intent.setAction("groupContactsFragment");
                intent.putExtra("newGroupChat", true);
                startActivity(intent);
                // Only a FragmentContainerActivity host is finished, so the new group screen
                // replaces it rather than stacking on top.
                if (mActivityContext instanceof FragmentContainerActivity) {
                    ((FragmentContainerActivity) mActivityContext).finish();
                }
            }
        });

        // Any exception is reported to Crashlytics and creation carries on with whatever was
        // assigned before the throw.
        try {
            mContactsProvider = ContactsProvider.getInstance();
            mContactListData = mContactsProvider.getContactsList();
            // we get the fragment manager from the activity
            mFragmentManager = getFragmentManager();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The adapter holds the static contact list and mGroups, so in-place edits by search and
        // fetch appear after notifyDataSetChanged.
        mContactListAdapter = new ContactListAdapter(mContactListData, mGroups, mActivityContext) {
            @Override
            public void onSelectContact(LinphoneContact contact, String address) {
                // The lookup supplies the device type. A null result counts as incompatible in
                // every mode, except that group addresses are still accepted in share or forward
                // mode.
                LinphoneContact contactServer = mContactsProvider.findContactByAddress(address);
                // Branches are tried in order: go to chat, share file, forward, then contact
                // details. A mode whose preconditions fail, such as a missing file or an empty
                // address, falls through to the contact details screen.
                if (mActionGoToChat && !address.isEmpty()) {
                    if (contactServer != null) {
                        // Contacts whose device type is SRTP-capable phone cannot use XMPP chat,
                        // so they get the incompatible-contact toast.
                        if (!contactServer.getDeviceType().equals("SRTP-capable phone")) {
                            Intent intent = new Intent(mActivityContext, XMPPChatActivity.class);
                            // The chat screen is given the address after its scheme:
                            // sip:name@domain becomes name@domain.
                            String sipUri = address.split(":")[1];
                            intent.putExtra("SipUri", sipUri);
                            mActivityContext.startActivity(intent);
                            // close the container activity
                            if (mActivityContext instanceof FragmentContainerActivity) {
                                ((FragmentContainerActivity) mActivityContext).finish();
                            }
                        } else {
                            Toast.makeText(mActivityContext, R.string.incompatible_contact, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivityContext, R.string.incompatible_contact, Toast.LENGTH_SHORT).show();
                    }
                } else if (mShareFileFromStorage && mFileToShare != null && mFileToShare.exists()) {
                    if (contactServer != null && !contactServer.getDeviceType().equals("SRTP-capable phone")) {
                        Intent intent = new Intent(mActivityContext, XMPPChatActivity.class);
                        String sipUri = address.split(":")[1];
                        intent.putExtra("SipUri", sipUri);
                        intent.putExtra("shareFileFromStorage", true);
                        intent.putExtra("fileFromStorage", mFileToShare);
                        mActivityContext.startActivity(intent);
                        // close the container activity
                        if (mActivityContext instanceof FragmentContainerActivity) {
                            ((FragmentContainerActivity) mActivityContext).finish();
                        }
                    } else if (mShowGroups && address.contains("@conference")) {
                        Intent intent = new Intent(mActivityContext, GroupChatActivity.class);

                        intent.putExtra("SipUri", address);
                        intent.putExtra("shareFileFromStorage", true);
                        intent.putExtra("fileFromStorage", mFileToShare);
                        mActivityContext.startActivity(intent);
                        // close the container activity
                        if (mActivityContext instanceof FragmentContainerActivity) {
                            ((FragmentContainerActivity) mActivityContext).finish();
                        }
                    } else {
                        Toast.makeText(mActivityContext, R.string.incompatible_contact, Toast.LENGTH_SHORT).show();
                    }
                } else if (mForwardMessages && !mMessagesToForward.isEmpty() && !address.isEmpty()) {
                    if (contactServer != null && !contactServer.getDeviceType().equals("SRTP-capable phone")) {
                        Intent intent = new Intent(mActivityContext, XMPPChatActivity.class);
                        String sipUri = address.split(":")[1];
                        intent.putStringArrayListExtra("messagesToForward", mMessagesToForward);
                        intent.putExtra("jid", mFromChatRoom);
                        intent.putExtra("forwardTo", true);
                        intent.putExtra("SipUri", sipUri);
                        mActivityContext.startActivity(intent);
                        // close the container activity
                        if (mActivityContext instanceof FragmentContainerActivity) {
                            ((FragmentContainerActivity) mActivityContext).finish();
                        }
                    } else if (mShowGroups && address.contains("@conference")) {
                        Intent intent = new Intent(mActivityContext, GroupChatActivity.class);

                        intent.putStringArrayListExtra("messagesToForward", mMessagesToForward);
                        intent.putExtra("jid", mFromChatRoom);
                        intent.putExtra("forwardTo", true);
                        intent.putExtra("SipUri", address);
                        mActivityContext.startActivity(intent);
                        // close the container activity
                        if (mActivityContext instanceof FragmentContainerActivity) {
                            ((FragmentContainerActivity) mActivityContext).finish();
                        }
                    } else {
                        Toast.makeText(mActivityContext, R.string.incompatible_contact, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Default for plain browsing, and for any mode whose conditions were not met.
                    Intent intent = new Intent(mActivityContext, ContactDetailActivity.class);
                    intent.putExtra("contact", contact);
                    ContactsFragment.this.startActivity(intent);
                }
            }
        };

        // Provider callbacks during a fetch drive the progress bar, toasts and list contents.
        fetchContactsListener = new ContactsProvider.FetchContactsListener() {

            @Override
            public void onStart(String msg) {
                // The bar is reset to 0 with a maximum of 100, so onProgressUpdate values are read
                // as percentages.
                mFetchContactsProgress.setVisibility(View.VISIBLE);
                mFetchContactsProgress.setProgress(0);
                mFetchContactsProgress.setMax(100);
                try {
                    // An exception while showing the toast is printed and ignored, so the fetch
                    // callback carries on.
                    Utils.getTextCenteredToast(mActivityContext, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                mFetchContactsProgress.setProgress(progress);
            }

            @Override
            public void onError(String msg) {
                try {
                    Utils.getTextCenteredToast(mActivityContext, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestDownloadPermission(String title, String msg) {
                // Asks before downloading. Proceeding registers this listener again on the
                // singleton and starts the download; cancelling only closes the dialog and leaves
                // the current list.
                mFetchContactsProgress.setProgress(0);
                mContactListMessage.setVisibility(View.GONE);
                new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.proceed_with_download,
                                (dialog, id) -> {
                                    mContactsProvider = ContactsProvider.getInstance();
                                    mContactsProvider.setContactsListener(fetchContactsListener);
                                    mContactsProvider.downloadContacts();
                                })
                        .setNegativeButton(R.string.cancel_download,
                                (dialog, id) -> dialog.cancel()).show();
            }

            @Override
            public void onFinish(List<LinphoneContact> result) {
                // A non-empty result is sorted by the contacts' natural ordering and copied into
                // the shared list in place.
                if (!result.isEmpty()) {
                    Collections.sort(result);
                    mContactListMessage.setVisibility(View.GONE);
                    mContactsListView.setVisibility(View.VISIBLE);
                    mContactListData.clear();
                    mContactListData.addAll(result);
                    mContactListAdapter.notifyDataSetChanged();
                } else {
                    // The first empty result starts one automatic download. A second empty result,
                    // with mRetry now 1, hides the list and shows the no-contacts message. mRetry
                    // is not reset, so this happens once per fragment instance.
                    if (mRetry < 1) {
                        mContactsProvider = ContactsProvider.getInstance();
                        mContactsProvider.setContactsListener(fetchContactsListener);
                        mContactsProvider.downloadContacts();
                        mRetry += 1;
                    } else {
                        mContactListMessage.setVisibility(View.VISIBLE);
                        mContactsListView.setVisibility(View.GONE);
                        mContactListMessage.setText(R.string.no_contacts_found);
                    }
                }
            }
        };
        // The listener is registered only after the views and adapter it touches have been
        // created.
        mContactsProvider.setContactsListener(fetchContactsListener);

        mLayoutManager = new LinearLayoutManager(mActivityContext);
        mContactsListView.setLayoutManager(mLayoutManager);
        // The divider follows the layout manager's orientation, which is vertical for the default
        // LinearLayoutManager.
        final DividerItemDecoration decoration = new DividerItemDecoration(mActivityContext, ((LinearLayoutManager) mLayoutManager).getOrientation());
        decoration.setDrawable(ContactsFragment.this.getResources().getDrawable(R.drawable.line_divider));
        mContactsListView.addItemDecoration(decoration);
        mContactsListView.setAdapter(mContactListAdapter);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Called because onActivityCreated enabled the options menu.
        inflater.inflate(R.menu.contact_list_menu, menu);
        MenuItem item = menu.findItem(R.id.contact_list_search);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setQueryHint(getString(R.string.contact_list_search_hint));

        mSearchView.setOnQueryTextListener(mSearchTextListener);
        // hides the submit button from the search view
        mSearchView.setSubmitButtonEnabled(false);

        item.setOnActionExpandListener(mOnActionExpandListener);

        // Any picker mode hides the dial pad item; the group chat item is made visible only in
        // go-to-chat mode.
        if (mShareFileFromStorage || mForwardMessages || mActionGoToChat || mActionGroupchat) {
            menu.findItem(R.id.contact_list_dial_pad).setVisible(false);
            if (mActionGoToChat)
                menu.findItem(R.id.contact_list_groupchat).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.contact_list_dial_pad: {
                // The dial pad is added once under its tag and put on the back stack; later taps
                // toggle it between hidden and shown rather than adding a second copy.
                Fragment dialPadFragment = mFragmentManager.findFragmentByTag(DIAL_PAD_FRAGMENT);
                if (dialPadFragment == null) {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    dialPadFragment = new DialPadFragment();
                    transaction.add(R.id.contact_dial_pad_container, dialPadFragment, DIAL_PAD_FRAGMENT);
                    transaction.addToBackStack(DIAL_PAD_FRAGMENT);
                    transaction.commit();

                } else {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();

                    if (dialPadFragment.isVisible()) {
                        transaction.hide(dialPadFragment);
                    } else {
                        transaction.show(dialPadFragment);
                    }
                    transaction.commit();
                }

                return true;
            }
            // Refresh reuses the listener's permission dialog, so a manual refresh asks the same
            // proceed-or-cancel question before downloading.
            case R.id.contact_list_refresh: {
                String title = getString(R.string.title_warning);
                String msg = getString(R.string.download_reason_refresh);
                fetchContactsListener.onRequestDownloadPermission(title, msg);
                return true;
            }
            case R.id.contact_list_groupchat: {
                // Same handoff as the new-group button, but without setting resetContactsFlag.
                Intent intent = new Intent(mActivityContext, FragmentContainerActivity.class);
                intent.setAction("groupContactsFragment");
                intent.putExtra("newGroupChat", true);
                startActivity(intent);
                if (mActivityContext instanceof FragmentContainerActivity) {
                    ((FragmentContainerActivity) mActivityContext).finish();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private SearchView.OnQueryTextListener mSearchTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Returning false leaves submit to the SearchView; filtering already happens as the
            // text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty query, for example after deleting the last character, restores the full
            // lists instead of filtering on an empty string.
            if (!newText.isEmpty()) {
                performSearch(newText);
            } else {
                clearFilteredList();
            }
            return true;
        }
    };

    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search field always restores the unfiltered lists, even if the query
            // text was not cleared first.
            clearFilteredList();
            return true;
        }
    };

    @Override
    public void onPause() {
        // Pops the most recent back stack entry, such as the dial pad transaction, whenever the
        // fragment pauses.
        super.onPause();
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * Filters groups by display name and contacts through the provider, writing into the same
     * lists the adapter holds.
     */
    private void performSearch(String query) {
        mGroups.clear();
        for (String group : mTempGroups) {
            String groupName = group.split("@")[0];
            // Display names are stored in the groups file under the part of the JID before @,
            // falling back to that part itself. The match is a case-insensitive substring, so the
            // query ops matches the display name DevOps.
            String roomName = mActivityContext.getSharedPreferences("groups", Context.MODE_PRIVATE).getString(groupName, groupName);
            if (roomName.toLowerCase().contains(query.toLowerCase())) {
                mGroups.add(group);
            }
        }
        mContactListData.clear();
        // Contacts appear in the order the provider returns them; unlike clearFilteredList, no
        // sort is applied here.
        mContactListData.addAll(mContactsProvider.filterContactsBy(query));
        mContactListAdapter.notifyDataSetChanged();

        // Only contacts are checked, so the empty-result message can appear even when some groups
        // still match.
        if (mContactListData.isEmpty()) {
            // The query is placed into the localized empty-result text through its format
            // placeholder.
            String title = String.format(Locale.getDefault(), getString(R.string.contact_list_query_empty), query);
            mContactListMessage.setVisibility(View.VISIBLE);
            mContactListMessage.setText(title);
        } else {
            mContactListMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes a search by restoring groups from mTempGroups and the provider's full contact list,
     * sorted as onFinish sorts fetched results. Hiding the message also clears a no-contacts
     * message set by onFinish.
     */
    private void clearFilteredList() {
        mGroups.clear();
        mGroups.addAll(mTempGroups);
        mContactListData.clear();
        mContactListData.addAll(mContactsProvider.getContactsList());
        Collections.sort(mContactListData);
        mContactListAdapter.notifyDataSetChanged();
        mContactListMessage.setVisibility(View.GONE);
    }
}
