/*
 * Shows one row per ParcelableCallLogItem on the call detail screen, with a direction icon and
 * label, the call time, and a status or duration line. Status and direction arrive as the strings
 * produced by the CallStatus and CallDirection toString methods. Every check here therefore
 * compares strings against those same names rather than enum values.
 */
package com.selreto.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.helpers.Utils;
import com.selreto.models.ParcelableCallLogItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.linphone.R;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog.CallStatus;

public class CallLogDetailAdapter extends RecyclerView.Adapter<CallLogDetailAdapter.CallLogDetailViewHolder> {

    class CallLogDetailViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView mCallDirectionIcon;
        AppCompatTextView mCallDirectionText;
        AppCompatTextView mCallTime;
        AppCompatTextView mCallStatus;

        CallLogDetailViewHolder(@NonNull View itemView) {
            super(itemView);
            mCallDirectionIcon = itemView
                    .findViewById(R.id.item_call_log_detail_direction_icon);
            mCallDirectionText = itemView
                    .findViewById(R.id.item_call_log_detail_direction_text);
            mCallTime = itemView
                    .findViewById(R.id.item_call_log_detail_time);
            mCallStatus = itemView
                    .findViewById(R.id.item_call_log_detail_status_or_duration);
        }
    }

    private static List<ParcelableCallLogItem> mCallLogItems = new ArrayList<>();
    private WeakReference<Context> mContext;

    public CallLogDetailAdapter(List<ParcelableCallLogItem> items, Context context) {
        mContext = new WeakReference<>(context);
        mCallLogItems = items;
    }

    @NonNull
    @Override
    public CallLogDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's, so the weak reference must
        // still be live when rows are created.
        LayoutInflater inflater = LayoutInflater.from(mContext.get());
        View view = inflater.inflate(R.layout.item_call_log_detail, parent, false);

        return new CallLogDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogDetailViewHolder holder, int position) {
        ParcelableCallLogItem logItem = mCallLogItems.get(position);

        // formatElapsedTime reads the duration as seconds and shows minutes and seconds, so 125
        // appears as 02:05.
        if (logItem.getCallStatus().equals(CallStatus.Success.toString())) {
            String duration = DateUtils.formatElapsedTime(logItem.getDuration());
            holder.mCallStatus.setText(duration);
        } else if (logItem.getCallStatus().equals(CallStatus.Missed.toString())) {
            // Missed calls hide the status line. When they are incoming, the direction label below
            // reports them as missed instead.
            holder.mCallStatus.setVisibility(View.GONE);
        } else if (logItem.getCallStatus().equals(CallStatus.EarlyAborted.toString())) {
            holder.mCallStatus.setText(R.string.contact_log_detail_item_failed);
        } else {
            // Any other status shows its raw enum name as text.
            holder.mCallStatus.setText(logItem.getCallStatus());
        }

        String time = Utils.getTimeOnly(logItem.getTimestamp());
        holder.mCallTime.setText(time);

        // Same rule as the list adapter: only incoming calls can read as missed, and anything not
        // Incoming is shown as outgoing.
        if (logItem.getCallDirection().equals(CallDirection.Incoming.toString())) {
            if (logItem.getCallStatus().equals(CallStatus.Missed.toString())) {
                holder.mCallDirectionIcon.setImageResource(R.drawable.ic_call_missed_white_18dp);
                holder.mCallDirectionText.setText(R.string.contact_log_detail_item_missed);
            } else {
                holder.mCallDirectionIcon.setImageResource(R.drawable.ic_call_received_white_18dp);
                holder.mCallDirectionText.setText(R.string.contact_log_detail_item_incoming);
            }
        } else {
            holder.mCallDirectionIcon.setImageResource(R.drawable.ic_call_made_white_18dp);
            holder.mCallDirectionText.setText(R.string.contact_log_detail_item_outgoing);
        }
    }

    @Override
    public int getItemCount() {
        return mCallLogItems.size();
    }
}
