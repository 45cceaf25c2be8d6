/*
 * Callbacks marking the start and end of a chat cursor fetch.
 */
package com.selreto.helpers;

import android.database.Cursor;

public interface FetchChatsListener {
    void onStartFetchChats();
    void onFinishFetchChats(Cursor cursor);
}
