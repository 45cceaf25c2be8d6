/*
 * Loads the stored messages for one recipient on a background thread and hands the resulting
 * cursor to a listener on the UI thread. When mRecipientJid contains "conference", it also scans
 * the cursor, sends "R" receipts in batches of 100 and requests receipt summaries in batches of
 * 100, posting each reported state on the EventBus. While batches are in flight the shared
 * MessagingService.sXMPPState is set to BUSY, and to DONE once every batch completes. The listener
 * gets onStartFetchChats before the query and onFinishFetchChats after it, after which the cursor
 * and database helper are closed.
 */
package com.selreto.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.selreto.XMPPConnection;
import com.selreto.events.MessageStatusChangedEvent;
import com.selreto.helpers.xmpp.QXMPPDiscoverItems;
import com.selreto.helpers.xmpp.QXMPPExtensions;
import com.selreto.services.MessagingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class FetchChatsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created in doInBackground and closed in onPostExecute; the receipt pass also uses it to
     * update the read column.
     */
    private XMPPDBHelper xmppdbHelper;
    private Context mContext;
    private String mRecipientJid;
    private FetchChatsListener mFetchChatsListener;
    /**
     * Cursor from the background query; this task owns it and closes it right after the listener's
     * finish callback returns.
     */
    private Cursor mResultSet;

    public FetchChatsTask(Context context, FetchChatsListener fetchChatsListener, String recipientJid) {
        this.mContext = context;
        this.mFetchChatsListener = fetchChatsListener;
        this.mRecipientJid = recipientJid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mFetchChatsListener.onStartFetchChats();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        xmppdbHelper = new XMPPDBHelper(mContext);
        mResultSet = xmppdbHelper.getData(mRecipientJid);

        if (mRecipientJid.contains("conference")) {
            // get delivered/ RR
            queryMessagesReceiptStates(mResultSet);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The listener must read everything it needs during this call, because the cursor is
        // closed immediately afterwards.
        mFetchChatsListener.onFinishFetchChats(mResultSet);

        if(mResultSet != null) {
            if (!mResultSet.isClosed())
                mResultSet.close();
        }

        xmppdbHelper.close();
    }

    /**
     * Leaves the cursor open: onPostExecute hands it to the listener and closes it afterwards.
     */
    private void queryMessagesReceiptStates(Cursor resultSet) {
        // Keyed by userId/messageId in insertion order, so batches follow cursor order; a repeated
        // key collapses into one receipt.
        Map<String, String> msgReceiptQueryMap = new LinkedHashMap<>();
        List<String> updateRead = new ArrayList<>();
        List<String> msgReceiptQueryList = new ArrayList<>();

        // gather unread incoming messages and outgoing messages awaiting receipts
        if (resultSet.moveToFirst()) {
            int colDirection = resultSet.getColumnIndex("direction");
            int colUserId = resultSet.getColumnIndex("userid");
            int colMessageId = resultSet.getColumnIndex("messageId");
            int colStatus = resultSet.getColumnIndex("status");
            int colRead = resultSet.getColumnIndex("read");

            // Visits every row from the first, advancing with moveToNext at the end of each pass,
            // so the cursor ends up after the last row.
            for (int ii = 0; ii < resultSet.getCount(); ii++) {
                int direction = resultSet.getInt(colDirection);
                String userId = resultSet.getString(colUserId);
                String messageId = resultSet.getString(colMessageId);
                int status = resultSet.getInt(colStatus);
                int read = resultSet.getInt(colRead);

                // Rows with direction 0 and read 0 queue an "R" receipt and keep their id for the
                // later read-column update.
                if (direction == 0 && read == 0) {
                    msgReceiptQueryMap.put(userId + "/" + messageId, "R");
                    updateRead.add(messageId);
                }

                // Direction 1 rows are queued for a summary request only while status is 1 or 2.
                if (direction == 1) {
                    if (status == 1 || status == 2) {
                        msgReceiptQueryList.add(messageId);
                    }
                }

                resultSet.moveToNext();
            }
        }

        XMPPConnection.ConnectionState state = MessagingService.getState();

        // Unless connected, nothing is sent and no read column changes.
        if (state.equals(XMPPConnection.ConnectionState.CONNECTED)) {

            if (!msgReceiptQueryMap.isEmpty()) {
                MessagingService.sXMPPState = XMPPConnection.XMPPState.BUSY;

                // receipts are sent in batches of 100
                int size = msgReceiptQueryMap.size();
                // Ceiling division: 250 entries give 2 + 1 = 3 batches of 100, 100 and 50.
                int total = size / 100;
                if (size % 100 != 0)
                    total += 1;

                boolean success = false;
                boolean done = false;
                int i = 0;

                while (true) {
                    LinkedHashMap<String, String> msgReceiptSendStatus = new LinkedHashMap<>();

                    int ii = 0;

                    // Copies at most the first 100 remaining entries; sent entries are removed
                    // below, so each pass takes the next batch.
                    for (Map.Entry<String, String> entry : msgReceiptQueryMap.entrySet()) {
                        msgReceiptSendStatus.put(entry.getKey(), entry.getValue());

                        ii++;

                        if (ii == 100)
                            break;
                    }

                    success = QXMPPExtensions.setMUCReceipts(XMPPConnection.mConnection, msgReceiptSendStatus);

                    // A failed batch ends the whole pass: later batches, the read updates and the
                    // summary request are all skipped.
                    if (!success)
                        return;

                    for (Map.Entry<String, String> entry : msgReceiptSendStatus.entrySet()) {
                        msgReceiptQueryMap.remove(entry.getKey());
                    }

                    i++;

                    // success is always true here, so the loop stops after total passes.
                    if (!(success && (i < total)))
                        break;
                }

                if (i == total)
                    done = true;

                // Read flags are written only after every batch has gone out.
                if (done) {
                    MessagingService.sXMPPState = XMPPConnection.XMPPState.DONE;

                    for (String string : updateRead) {
                        xmppdbHelper.updateReadColumn(string, 1);
                    }
                }
            }

            // Runs whether or not any receipts were queued, but only while connected.
            if (!msgReceiptQueryList.isEmpty()) {
                receiptSummaryRequest(msgReceiptQueryList);
            }
        }
    }

    /**
     * Requests "summary" receipt states for the given ids in batches of 100, consuming the list as
     * it goes, and posts a MessageStatusChangedEvent for each returned item.
     */
    private void receiptSummaryRequest(List<String> msgReceiptQueryList) {
        MessagingService.sXMPPState = XMPPConnection.XMPPState.BUSY;

        // receipt summaries are requested in batches of 100
        int size = msgReceiptQueryList.size();
        int total = size / 100;
        if (size % 100 != 0)
            total += 1;

        int i = 0;

        List<QXMPPDiscoverItems.Item> items;

        while (true) {
            List<String> msgIdList = new ArrayList<>();

            int ii = 0;

            // Takes the first up to 100 remaining ids; they are removed after the request, so the
            // next pass starts at the following id.
            for (String id : msgReceiptQueryList) {

                msgIdList.add(id);

                ii++;

                if (ii == 100)
                    break;
            }

            items = QXMPPExtensions.getMUCReceipts(XMPPConnection.mConnection, msgIdList, "summary");

            // A null result posts no events and stops the loop once this batch's ids are removed.
            if (items != null) {
                for (QXMPPDiscoverItems.Item item : items) {
                    try {
                        Timber.tag("FetchChatsTask").d("Item id: " + item.getId() + " state: " + item.getState());
                        int state;

                        // "D" maps to 2, "R" to 3, any other letter to 1; a null state throws
                        // inside the switch and is caught below, so that item is only logged.
                        switch (item.getState()) {
                            case "D":
                                state = 2;
                                break;
                            case "R":
                                state = 3;
                                break;
                            default:
                                state = 1;
                        }

                        EventBus.getDefault().post(new MessageStatusChangedEvent(mContext, item.getId(), state));

                    } catch (Exception e) {
                        Timber.tag("FetchChatsTask").d(e);
                    }
                }
            }

            for (String id : msgIdList)
                msgReceiptQueryList.remove(id);

            i++;

            if (!((items != null) && (i < total)))
                break;
        }

        // DONE is set only if every batch returned items; 150 ids give total 2, so both passes
        // must get a non-null list.
        if ((items != null) && (i == total))
            MessagingService.sXMPPState = XMPPConnection.XMPPState.DONE;
    }
}
