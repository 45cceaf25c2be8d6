/*
 * Lists users discovered over XMPP so the user can pick members for a group chat, with a search
 * box that filters the list. Each entry is a string of the form "name;jid". contactsPerm holds the
 * full sorted list, built once in onCreateView, and contactsDisplay is the filtered copy the
 * adapter shows; performSearch and clearFilteredList rebuild it and then notify the adapter. Taps
 * toggle entries in the static groupContactList. Without arguments the list stays empty, and with
 * addParticipantsGroupChat set it leaves out users already stored for the room.
 */
package com.selreto.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.XMPPConnection;
import com.selreto.adapters.GroupChatContactListAdapter;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.xmpp.QXMPPExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.linphone.LinphoneContact;
import org.linphone.R;

public class GroupChatContactsFragment  extends Fragment implements GroupChatContactListAdapter.ItemClickListener {

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Full list built in onCreateView; searches filter from it and never change it.
     */
    ArrayList<String> contactsPerm = new ArrayList<>();
    /**
     * Passed to the adapter's constructor and changed only in place, each change followed by
     * notifyDataSetChanged.
     */
    ArrayList<String> contactsDisplay = new ArrayList<>();
    private GroupChatContactListAdapter adapter;

    /**
     * Holds the selected entries; being static, it is shared by every instance and is not reset
     * when a new fragment is created.
     */
    public static ArrayList<String> groupContactList = new ArrayList<>();

    private static List<LinphoneContact> mContactListData = new ArrayList<>();

    private ContactsProvider mContactsProvider;

    private SearchView mSearchView;
    private TextView mContactListMessage;
    private String TAG = "GroupChatContactsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groupchat_contacts, container, false);
        setHasOptionsMenu(true);
        mContactListMessage = view.findViewById(R.id.make_group_contact_list_message);

        Bundle bundle = getArguments();

        // With no arguments no discovery runs, so both lists stay empty.
        if (bundle != null) {
            if (bundle.getBoolean("addParticipantsGroupChat", false)) {
                String roomAddress = bundle.getString("groupAddress");
                // The "groups" preferences map each room address to the set of participant strings
                // stored for that room.
                SharedPreferences groupDetails = getActivity().getSharedPreferences("groups", Context.MODE_PRIVATE);
                // If nothing is stored for roomAddress, no one is left out.
                Set<String> participants = groupDetails.getStringSet(roomAddress, new HashSet<>());

                try {
                    // Asks the room for its users. JidCreate throws XmppStringprepException for a
                    // malformed roomAddress; the exception is printed and the list stays as built
                    // so far.
                    List<DiscoverItems.Item> participantsPerm = QXMPPExtensions.discoverUsers(XMPPConnection.mConnection, JidCreate.entityBareFrom(roomAddress));
                    if(participantsPerm != null) {
                        for (DiscoverItems.Item contact : participantsPerm) {
                            // Stored participants are kept as "localpart;jid"
                            if(!participants.contains(contact.getEntityID().toString().split("@")[0] + ";" + contact.getEntityID().toString())) {
                                contactsPerm.add(contact.getName() + ";" + contact.getEntityID().toString());
                            }
                        }
                    }
                    Collections.sort(contactsPerm, String.CASE_INSENSITIVE_ORDER);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                // Also removes every entry that exactly matches a stored participant string.
                for(String participant : participants) {
                    contactsPerm.remove(participant);
                }

            } else {
                // Builds the full list of discovered users as "name;jid" entries, then sorts it
                // ignoring case.
                List<DiscoverItems.Item> list = QXMPPExtensions.discoverUsers(XMPPConnection.mConnection, null);
                if(list != null) {
                    for (DiscoverItems.Item contact : list) {
                        contactsPerm.add(contact.getName() + ";" + contact.getEntityID().toString());
                    }
                }
                Collections.sort(contactsPerm, String.CASE_INSENSITIVE_ORDER);
            }
        }

        RecyclerView rvContacts = view.findViewById(R.id.rvContacts);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvContacts.setLayoutManager(mLayoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        rvContacts.addItemDecoration(itemDecoration);

        // The display list starts as a copy of the full list.
        contactsDisplay.addAll(contactsPerm);

        adapter = new GroupChatContactListAdapter(getActivity(), contactsDisplay);
        adapter.setClickListener(this);
        rvContacts.setAdapter(adapter);

        return view;
    }

    @Override
    public void onItemClick(View view, int position) {

        // Toggles the tapped entry: a second tap removes it and restores the normal background.
        if(groupContactList.contains(adapter.getItem(position))) {
            groupContactList.remove(adapter.getItem(position));
            view.setBackgroundColor(getResources().getColor(R.color.background));

        } else {
            groupContactList.add(adapter.getItem(position));
            view.setBackgroundColor(getResources().getColor(R.color.highlight_background));
        }
    }

    /**
     * Keeps entries whose whole "name;jid" text contains the query, ignoring case, so a query can
     * match the JID part as well as the name. When nothing matches, the message view shows the
     * query formatted into the empty-result string.
     */
    private void performSearch(String query) {
        contactsDisplay.clear();
        for(String contact : contactsPerm) {
            if (contact.toLowerCase().contains(query.toLowerCase())) {
                contactsDisplay.add(contact);
            }
        }
        adapter.notifyDataSetChanged();

        if(contactsDisplay.isEmpty()) {
            String add = String.format(Locale.getDefault(), getString(R.string.contact_list_query_empty), query);
            mContactListMessage.setVisibility(View.VISIBLE);
            mContactListMessage.setText(add);
        } else {
            mContactListMessage.setVisibility(View.GONE);
        }
    }

    private SearchView.OnQueryTextListener mSearchTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // An empty query restores the full list instead of filtering it, which also hides the
            // no-match message.
            if (!query.isEmpty()) {
                performSearch(query);
            } else {
                clearFilteredList();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens as the text changes.
            return false;
        }
    };

    /**
     * Refills the display list from the full list and sorts it by String natural order, which is
     * case-sensitive.
     */
    private void clearFilteredList() {
        contactsDisplay.clear();
        contactsDisplay.addAll(contactsPerm);
        Collections.sort(contactsDisplay);
        adapter.notifyDataSetChanged();
        mContactListMessage.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search listener is attached here, so filtering works only after the options menu has
        // been created.
        inflater.inflate(R.menu.create_new_group_contacts_list_menu, menu);
        MenuItem mSearch = menu.findItem(R.id.contact_list_search);
        mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint(getString(R.string.contact_list_search_hint));
        mSearchView.setOnQueryTextListener(mSearchTextListener);
        mSearchView.setSubmitButtonEnabled(false);
    }
}
