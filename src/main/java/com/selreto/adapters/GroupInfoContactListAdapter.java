/*
 * Lists group members as "fullName;sipAddress" strings, showing the name, the address up to "@"
 * and initials. The first adminCount entries get an admin badge, so admins must come first in the
 * list. Row clicks go to the registered ItemClickListener with the position, which getItem maps
 * back to the entry string.
 */
package com.selreto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.helpers.Utils;

import java.util.List;

import org.linphone.R;

public class GroupInfoContactListAdapter extends RecyclerView.Adapter<GroupInfoContactListAdapter.ViewHolder> {
    private List<String> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Number of leading entries marked as admin; 0 shows no badges, and a count at or above the
     * list size badges every row.
     */
    private int mAdminCount;

    public GroupInfoContactListAdapter(Context context, List<String> data, int adminCount) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mAdminCount = adminCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_contact_single, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are never reused; the admin badge is only ever made visible, so reuse would
        // carry it onto a member row.
        holder.setIsRecyclable(false);
        String association = mData.get(position);

        String fullName = association.split(";")[0];
        // An entry without ";" throws here at index 1.
        String sipAddress = association.split(";")[1];

        // With adminCount 2, positions 0 and 1 show the badge, and positions from 2 onward keep
        // the layout's default.
        if (position < mAdminCount) holder.mContactAdmin.setVisibility(View.VISIBLE);
        holder.mContactFullname.setText(fullName);
        holder.mContactSipAddress.setText(sipAddress.split("@")[0]);

        String thumbnail = Utils.getInitialsForName(fullName);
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
            mContactAdmin = itemView.findViewById(R.id.item_contact_single_admin);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignored when no listener is set; the position passed is the adapter position at
            // click time.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public String getItem(int id) {
        return mData.get(id);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
