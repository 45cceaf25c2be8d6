package com.selreto.events;

import android.content.Context;
import android.content.SharedPreferences;

public class NewMessageCountEvent {

    public NewMessageCountEvent(Context mApplicationContext, String fromJid) {

        String[] splitJid = fromJid.split("@");
        String key = splitJid[0];

        SharedPreferences mSharedPreferences;
        final String PREF_UNREAD = "unread";
        mSharedPreferences = mApplicationContext.getSharedPreferences(PREF_UNREAD, Context.MODE_PRIVATE);

        int unreadCount = mSharedPreferences.getInt(key, 0);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, unreadCount+1);
        editor.commit();
    }

}
