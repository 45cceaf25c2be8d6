package com.selreto.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selreto.fragments.ChatRoomSettingsFragment;

import org.linphone.R;

/**
 * Hosts ChatRoomSettingsFragment, the chat settings that apply to every chat. The fragment saves
 * each change itself.
 */
public class ChatRoomSettingsActivity extends AppCompatActivity {
    private ChatRoomSettingsFragment mChatRoomSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);

        mChatRoomSettings = new ChatRoomSettingsFragment();
        // The fragment reads an optional "recipientUsername" entry from these extras.
        mChatRoomSettings.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.chat_settings_container, mChatRoomSettings).commit();
    }
}
