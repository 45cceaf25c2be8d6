/*
 * Lists "fullname;sipAddress" strings for a group chat, showing the name, the address up to "@"
 * and initials. A row is highlighted when its exact string appears in
 * GroupChatContactsFragment.groupContactList while CreateGroupActivity.highlightFlag is set; both
 * are static state read at bind time. Clicks go through the registered ItemClickListener with the
 * row position, which getItem turns back into the entry string.
 */
package com.selreto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.activities.CreateGroupActivity;
import com.selreto.fragments.GroupChatContactsFragment;
import com.selreto.helpers.Utils;

import java.util.List;

import org.linphone.R;
import org.linphone.mediastream.MediastreamerAndroidContext;

public class GroupChatContactListAdapter extends RecyclerView.Adapter<GroupChatContactListAdapter.ViewHolder> {
    private String TAG = "GroupChatContactListAdapter";

    private List<String> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    public GroupChatContactListAdapter(Context context, List<String> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_contact_single, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are never reused, so a highlight background set for one entry cannot carry over
        // to another entry, since nothing clears it.
        holder.setIsRecyclable(false);
        String association = mData.get(position);

        // Each entry must contain ";" or taking index 1 below throws; "Ann Lee;sip:ann@host" gives
        // the name "Ann Lee" and the shown address "sip:ann", because the "sip:" prefix is not
        // removed here.
        String fullname = association.split(";")[0];

        String sipAddress = association.split(";")[1];

        // Compared by exact string equality against every entry in the list; a match only takes
        // effect while the flag is true.
        for (String listFull : GroupChatContactsFragment.groupContactList) {
            if (association.equals(listFull) && CreateGroupActivity.highlightFlag)
                holder.itemView.setBackgroundColor(MediastreamerAndroidContext
                        .getContext().getResources().getColor(R.color.highlight_background));
        }

        holder.mContactFullname.setText(fullname);
        holder.mContactSipAddress.setText(sipAddress.split("@")[0]);

        String thumbnail = Utils.getInitialsForName(fullname);
        holder.mContactThumbnail.setText(thumbnail);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mContactFullname;
        TextView mContactSipAddress;
        AppCompatTextView mContactThumbnail;
        TextView mContactAdmin;

        ViewHolder(View itemView) {
            super(itemView);
            mContactFullname = itemView.findViewById(R.id.item_contact_single_fullname);
            mContactSipAddress = itemView.findViewById(R.id.item_contact_single_sipaddress);
            mContactThumbnail = itemView.findViewById(R.id.item_contact_single_thumbnail);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks are ignored; the position passed is the adapter
            // position at click time.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public String getItem(int id) {
        return mData.get(id);
    }

    /**
     * Replaces any earlier listener; passing null stops click delivery.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
