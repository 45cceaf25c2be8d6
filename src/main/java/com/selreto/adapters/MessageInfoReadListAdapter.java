/*
 * Lists per-recipient read entries of the form "timestamp;fullName", showing the name, the
 * formatted read time and initials in the single-contact layout. Rows are bound once into holders
 * that are never reused.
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

public class MessageInfoReadListAdapter extends RecyclerView.Adapter<MessageInfoReadListAdapter.ViewHolder> {
    private List<String> mData;
    private LayoutInflater mInflater;

    public MessageInfoReadListAdapter(Context context, List<String> data) {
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
        holder.setIsRecyclable(false);
        String association = mData.get(position);

        // The name is the second field; an entry without ";" throws at index 1.
        String fullName = association.split(";")[1];
        // The first field must parse as a long or NumberFormatException is thrown; integer
        // division by 1000 drops the remainder, so "98765;Bo" passes 98.
        long read = Long.parseLong(association.split(";")[0]) / 1000L;

        holder.mContactFullname.setText(fullName);
        // The read time is written into the view that the layout reserves for the SIP address.
        holder.mContactTimestamp.setText(Utils.getDateTimeString(read));

        String thumbnail = Utils.getInitialsForName(fullName);
        holder.mContactThumbnail.setText(thumbnail);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mContactFullname;
        TextView mContactTimestamp;
        AppCompatTextView mContactThumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            mContactFullname = itemView.findViewById(R.id.item_contact_single_fullname);
            // Holds the read time in the shared layout's SIP-address view.
            mContactTimestamp = itemView.findViewById(R.id.item_contact_single_sipaddress);
            mContactThumbnail = itemView.findViewById(R.id.item_contact_single_thumbnail);
        }
    }
}
