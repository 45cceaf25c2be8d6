/*
 * Lists call history entries, one row per call log. Each row shows a direction icon, the other
 * party's name and initials, the call time, and a date header at the start of each new day. The
 * other party is the caller for incoming calls and the callee otherwise. Its user name is looked
 * up in the shared ContactsProvider so that a contact's full name is shown when one exists.
 * Tapping a row copies the log into a ParcelableCallLogItem and opens CallLogDetailActivity. Date
 * headers depend on list order, because each row compares its day with the row above it.
 */
package com.selreto.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.activities.CallLogDetailActivity;
import com.selreto.helpers.ContactsProvider;
import com.selreto.helpers.Utils;
import com.selreto.models.ParcelableCallLogItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.R;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogItemViewHolder> {

    class CallLogItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mCallLogItemRoot;
        AppCompatTextView mCallLogAvatar;
        AppCompatImageView mCallLogDirection;
        AppCompatTextView mCallLogFullName;
        AppCompatTextView mCallLogTime;
        AppCompatTextView mDividerDate;

        CallLogItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mCallLogItemRoot = itemView.findViewById(R.id.call_log_item_root);
            mCallLogAvatar = itemView.findViewById(R.id.contact_log_item_avatar);
            mCallLogDirection = itemView.findViewById(R.id.contact_log_item_direction);
            mCallLogFullName = itemView.findViewById(R.id.call_log_item_fullname);
            mCallLogTime = itemView.findViewById(R.id.call_log_item_time);
            mDividerDate = itemView.findViewById(R.id.call_log_item_divider_date);
        }
    }

    private static List<LinphoneCallLog> mCallHistoryData;
    private ContactsProvider mContactsProvider;
    /**
     * Held weakly, so the adapter alone does not keep the activity alive. The click handler and
     * the date formatting call get() on it each time they run.
     */
    private WeakReference<Context> mActivityContext;

    public CallLogAdapter(List<LinphoneCallLog> callLogs, Context context) {
        mCallHistoryData = callLogs;
        mContactsProvider = ContactsProvider.getInstance();
        mActivityContext = new WeakReference<>(context);
    }

    @NonNull
    @Override
    public CallLogItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_call_log, parent, false);

        return new CallLogItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogItemViewHolder holder, int position) {
        LinphoneCallLog callLogItem = mCallHistoryData.get(position);
        CallStatus callStatus = callLogItem.getStatus();
        CallDirection callDirection = callLogItem.getDirection();

        long callTimeStamp = callLogItem.getTimestamp();

        String time = Utils.getTimeOnly(callTimeStamp);
        holder.mCallLogTime.setText(time);

        LinphoneAddress callAddress;
        // Only incoming calls can be shown as missed. Every other direction gets the outgoing icon
        // and uses the To address as the other party.
        if (callDirection.equals(CallDirection.Incoming)) {
            if (callStatus.equals(CallStatus.Missed))
                holder.mCallLogDirection.setImageResource(R.drawable.ic_call_missed_white_18dp);
            else
                holder.mCallLogDirection.setImageResource(R.drawable.ic_call_received_white_18dp);
            callAddress = callLogItem.getFrom();
        } else {
            holder.mCallLogDirection.setImageResource(R.drawable.ic_call_made_white_18dp);
            callAddress = callLogItem.getTo();
        }

        // Matching is by user name only. If no contact is found, the raw user name is shown, and
        // the initials are built from whichever name was chosen.
        LinphoneContact mContact = mContactsProvider.findContactByUsername(callAddress.getUserName());

        String contactName;
        if (mContact != null)
            contactName = mContact.getFullName();
        else
            contactName = callAddress.getUserName();

        String contactInitials = Utils.getInitialsForName(contactName);
        holder.mCallLogAvatar.setText(contactInitials);

        holder.mCallLogFullName.setText(contactName);

        holder.mCallLogItemRoot.setOnClickListener(view -> {
            Intent openDetailIntent = new Intent(mActivityContext.get(),
                    CallLogDetailActivity.class);

            // The log is converted when the row is clicked, because the intent extra must be an
            // ArrayList of Parcelables. The detail screen reads it back as a one-element list
            // under the "logItem" key.
            ParcelableCallLogItem parcelableCallLogItem = getParcelLogItem(callLogItem);
            ArrayList<ParcelableCallLogItem> logItems = new ArrayList<>();
            logItems.add(parcelableCallLogItem);

            openDetailIntent.putParcelableArrayListExtra("logItem", logItems);
            mActivityContext.get().startActivity(openDetailIntent);
        });

        // Show dates if previous item date is not the same
        if (position >= 1) {
            LinphoneCallLog previousCallLogItem = mCallHistoryData.get(position - 1);

            Calendar prevCallDate = Calendar.getInstance();
            Calendar currentCallDate = Calendar.getInstance();
            prevCallDate.setTimeInMillis(previousCallLogItem.getTimestamp());
            currentCallDate.setTimeInMillis(callTimeStamp);

            if (isSameDay(prevCallDate, currentCallDate)) {
                holder.mDividerDate.setVisibility(View.GONE);
            } else {
                holder.mDividerDate.setVisibility(View.VISIBLE);
                holder.mDividerDate.setText(Utils.getDateOnly(callTimeStamp,
                        mActivityContext.get()));
            }
        } else {
            // The first row always starts with a header, since there is no earlier row to compare
            // with.
            holder.mDividerDate.setVisibility(View.VISIBLE);
            holder.mDividerDate.setText(Utils.getDateOnly(callTimeStamp,
                    mActivityContext.get()));
        }
    }

    @Override
    public int getItemCount() {
        return mCallHistoryData.size();
    }

    /**
     * Two instants fall on the same day when era, year and day-of-year all agree in the default
     * time zone used by Calendar.getInstance. Comparing day-of-year alone would match the same
     * date in different years.
     */
    private boolean isSameDay(Calendar firstDate, Calendar secondDate) {
        return firstDate.get(Calendar.ERA) == secondDate.get(Calendar.ERA) &&
                firstDate.get(Calendar.YEAR) == secondDate.get(Calendar.YEAR) &&
                firstDate.get(Calendar.DAY_OF_YEAR) == secondDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Copies each field into plain values. Direction and status become their toString names and
     * addresses become URI-only strings. The detail adapter compares status and direction against
     * those same toString names.
     */
    private ParcelableCallLogItem getParcelLogItem(final LinphoneCallLog logItem) {
        return new ParcelableCallLogItem.Builder()
                .setCallDirection(logItem.getDirection().toString())
                .setCallerId(logItem.getCallId())
                .setCallStatus(logItem.getStatus().toString())
                .setFromAddress(logItem.getFrom().asStringUriOnly())
                .setToAddress(logItem.getTo().asStringUriOnly())
                .setDuration(logItem.getCallDuration())
                .setTimestamp(logItem.getTimestamp())
                .setWasInConference(logItem.wasConference())
                .setStartDate(logItem.getStartDate())
                .build();
    }
}
