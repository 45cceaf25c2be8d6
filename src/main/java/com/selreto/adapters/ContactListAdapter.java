/*
 * Shows one RecyclerView row per group id followed by one row per contact, all inflated from the
 * same single-contact layout. Positions below the group count bind a group row, with a friendly
 * name from shared preferences and a tinted group icon. Higher positions bind a contact row with
 * initials, a shortened address and an SRTP badge. Every row's click goes to the abstract
 * onSelectContact, which a subclass implements to act on the choice.
 */
package com.selreto.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.helpers.Utils;

import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.R;

/**
 * Lists the groups first, followed by the contacts; selecting an item calls onSelectContact.
 */
public abstract class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactItemViewHolder> {
    /**
     * Held per adapter instance, so each adapter reads only the lists it was constructed with.
     */
    private List<LinphoneContact> mContacts;
    /**
     * Group ids, which take positions 0 to size minus one; the part of each id before "@" also
     * keys its friendly-name preference.
     */
    private List<String> mGroups;
    /**
     * Used for drawables, colors and the "groups" shared preferences during binding.
     */
    private Context mActivityContext;

    public ContactListAdapter(List<LinphoneContact> contacts, List<String> groups, Context activityContext) {
        mContacts = contacts;
        mGroups = groups;
        mActivityContext = activityContext;
    }

    @Override
    public ContactItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; inflation uses the
        // application context rather than mActivityContext.
        View v = LayoutInflater.from(parent.getContext().getApplicationContext()).inflate(R.layout.item_contact_single, parent, false);

        return new ContactItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ContactItemViewHolder viewHolder, final int position) {
        // With 2 groups and 3 contacts, positions 0 and 1 are groups and position 3 maps to
        // contact index 3 - 2 = 1; with no groups every position is a contact and the offset is
        // zero.
        if (mGroups.isEmpty() || position >= mGroups.size()) {

            // Set the contact object
            LinphoneContact contact = mContacts.get(position - mGroups.size());
            viewHolder.mContactName.setText(contact.getFullName());
            String address = "";
            if (contact.hasAddress()) {
                address = contact.getNumbersOrAddresses().get(0).getValue();
                viewHolder.mContactAddress.setText(address.replace("sip:", "").split("@")[0]);
            } else {
                viewHolder.mContactAddress.setText(R.string.unknown_address);
            }
            // Set back to visible because a recycled holder may come from a group row, which hides
            // this view.
            viewHolder.mContactAddress.setVisibility(View.VISIBLE);
            // A contact with no device type set is treated as not SRTP-capable.
            if ("SRTP-capable phone".equals(contact.getDeviceType()))
                viewHolder.mContactType.setVisibility(View.VISIBLE);
            else viewHolder.mContactType.setVisibility(View.GONE);

            // Initials are drawn as text over the circular gradient background.
            String thumbnail = Utils.getInitialsForName(contact.getFullName());
            Drawable rounded = AppCompatResources.getDrawable(mActivityContext, R.drawable.circular_thumbnail_gradient);
            viewHolder.mContactThumbnail.setBackground(rounded);
            viewHolder.mContactThumbnail.setText(thumbnail);

            // The lambda needs an effectively final variable and address is reassigned above; a
            // contact without an address passes "".
            String finalAddress = address;
            viewHolder.mContactRoot.setOnClickListener(v -> onSelectContact(contact, finalAddress));
        } else {
            // Friendly group name stored in preferences, falling back to the group id
            String friendlyName = mActivityContext.getSharedPreferences("groups", Context.MODE_PRIVATE)
                    .getString(mGroups.get(position).split("@")[0], mGroups.get(position).split("@")[0]);
            viewHolder.mContactName.setText(friendlyName);
            // Hidden for groups; the contact branch makes it visible again when the holder is
            // reused.
            viewHolder.mContactAddress.setVisibility(View.GONE);

            // Cleared so initials left by a contact previously bound to this holder do not sit
            // over the group icon.
            viewHolder.mContactThumbnail.setText("");

            // The drawable is wrapped so that setTint also applies on older platform versions.
            Drawable wrappedIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(mActivityContext, R.drawable.group_icon));
            DrawableCompat.setTint(wrappedIcon, mActivityContext.getResources().getColor(R.color.selreto_secondary));
            viewHolder.mContactThumbnail.setBackground(wrappedIcon);

            // pass the group address
            viewHolder.mContactRoot.setOnClickListener(v -> onSelectContact(null, mGroups.get(position)));
        }
    }

    /**
     * Called on row click: for a contact row with the contact and its first address (or ""), for a
     * group row with null and the full group id, so a null contact marks a group selection.
     */
    public abstract void onSelectContact(LinphoneContact contact, String address);

    @Override
    public int getItemCount() {
        // Groups and contacts share one position range, so the count is their sum.
        return mContacts.size() + mGroups.size();
    }

    /**
     * Caches the row's views once per inflated layout so that binding avoids repeated findViewById
     * lookups.
     */
    static class ContactItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mContactRoot;
        TextView mContactName;
        TextView mContactThumbnail;
        TextView mContactAddress;
        /**
         * Badge for SRTP-capable contacts, switched between VISIBLE and GONE in onBindViewHolder.
         */
        ImageView mContactType;

        ContactItemViewHolder(View itemView) {
            super(itemView);
            mContactRoot = itemView.findViewById(R.id.contact_single_root);
            mContactThumbnail = itemView.findViewById(R.id.item_contact_single_thumbnail);
            mContactName = itemView.findViewById(R.id.item_contact_single_fullname);
            mContactAddress = itemView.findViewById(R.id.item_contact_single_sipaddress);

            mContactType = itemView.findViewById(R.id.item_contact_single_type);
        }
    }
}
