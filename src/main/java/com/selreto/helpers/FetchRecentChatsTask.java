/*
 * Builds the recent chat room list on a background thread by reading remote contacts from the XMPP
 * database and resolving each through the LinphoneCore into a chat room. The rooms go into a
 * static list shared by every instance, which is cleared at the start of each run and handed as-is
 * to the listener on the UI thread. The listener's start callback fires before the query.
 */
package com.selreto.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class FetchRecentChatsTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private FetchRecentChatsListener mFetchRecentChatsListener;
    private LinphoneCore mLc;
    private XMPPDBHelper mdb;
    private LinphoneChatRoomComparator chatRoomComparator;

    /**
     * Static, so each run clears and refills the same list object any earlier listener received.
     */
    private static List<LinphoneChatRoom> mChatRooms = new ArrayList<>();
    private static List<LinphoneChatRoom> sipChatRooms = new ArrayList<>();

    public FetchRecentChatsTask(Context context,
                                FetchRecentChatsListener fetchRecentChatsListener, LinphoneCore lc) {
        this.mContext = context;
        this.mFetchRecentChatsListener = fetchRecentChatsListener;
        this.mLc = lc;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mFetchRecentChatsListener.onStartFetchRecentChats();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor resultSet = null;
        try {
            LinphoneAddress address = null;
            mChatRooms.clear();

            mdb = new XMPPDBHelper(mContext);

            // Fetches recent chat items from XMPP database
            resultSet = mdb.getRecentXMPPChatRooms();

            // Rows are read from last to first, so rooms come out in the reverse of the cursor's
            // order; an empty cursor adds nothing.
            if (resultSet.moveToLast()) {
                for (int i = 0; i < resultSet.getCount(); i++) {
                    String remoteContact = resultSet.getString(resultSet.getColumnIndex("remoteContact"));

                    try {
                        address = mLc.interpretUrl(remoteContact);
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                        // An unparsable contact leaves address null, and that row is
                        // skipped.
                        address = null;
                    }

                    if (address != null)
                        mChatRooms.add(mLc.getChatRoom(address));

                    resultSet.moveToPrevious();

                }

                if (!resultSet.isClosed())
                    resultSet.close();
            }

        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the read is reported to Crashlytics instead of
            // failing the task; rooms added before it stay in the list.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // The isClosed check skips a cursor already closed after the loop.
            if (resultSet != null && !resultSet.isClosed())
                resultSet.close();
            if (mdb != null)
                mdb.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        mFetchRecentChatsListener.onFinishFetchRecentChats(mChatRooms);
    }
}
