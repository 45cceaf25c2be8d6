/*
 * Shows chat settings for thumbnails and media auto-download and keeps them in a private
 * "_chatSettings" preferences file. Each control is loaded from that file when the screen is built
 * and written back synchronously with commit when the user changes it. The keys do not include the
 * recipient, so the values apply to every chat. The max-size slider is visible only while
 * auto-download is on.
 */
package com.selreto.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import org.linphone.R;

public class ChatRoomSettingsFragment extends PreferenceFragmentCompat {

    private SwitchPreference mAutoLoadThumbnails;
    private SwitchPreference mAutoDownloadMedia;
    private SeekBarPreference mAutoDownloadMaxSize;
    private String mRecipientUsername;
    private Context mContext;
    private SharedPreferences mSharedPrefs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.chat_preferences);

        Bundle args = getArguments();
        if (args != null) {
            mRecipientUsername = args.getString("recipientUsername", "");
        }

        // mContext comes from onAttach, which runs before onCreatePreferences.
        mSharedPrefs = mContext.getSharedPreferences("_chatSettings", Context.MODE_PRIVATE);

        mAutoLoadThumbnails = (SwitchPreference) findPreference(getString(R.string.pref_key_auto_thumbnails));
        boolean thumbnailSwitchChecked = mSharedPrefs.getBoolean(getString(R.string.pref_key_auto_thumbnails), false);
        mAutoLoadThumbnails.setChecked(thumbnailSwitchChecked);
        mAutoLoadThumbnails.setOnPreferenceChangeListener((preference, newValue) -> {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(getString(R.string.pref_key_auto_thumbnails), (boolean) newValue);
            editor.commit();
            return true;
        });

        mAutoDownloadMedia = (SwitchPreference) findPreference(getString(R.string.pref_key_auto_download));
        boolean downloadMediaChecked = mSharedPrefs.getBoolean(getString(R.string.pref_key_auto_download), false);
        mAutoDownloadMedia.setChecked(downloadMediaChecked);
        mAutoDownloadMedia.setOnPreferenceChangeListener((preference, newValue) -> {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(getString(R.string.pref_key_auto_download), (boolean) newValue);
            editor.commit();
            // mAutoDownloadMaxSize is assigned further down, but this listener runs only on a
            // later user change, after setup has finished.
            mAutoDownloadMaxSize.setVisible((boolean) newValue);
            return true;
        });

        mAutoDownloadMaxSize = (SeekBarPreference) findPreference(getString(R.string.pref_key_auto_download_max_size));
        // Defaults to 32 when nothing is saved; the slider is bounded to 1 through 32.
        int savedMaxSize = mSharedPrefs.getInt(getString(R.string.pref_key_auto_download_max_size), 32);
        mAutoDownloadMaxSize.setValue(savedMaxSize);
        mAutoDownloadMaxSize.setMin(1);
        mAutoDownloadMaxSize.setMax(32);
        mAutoDownloadMaxSize.setOnPreferenceChangeListener((preference, newValue) -> {

            SharedPreferences.Editor editor = mSharedPrefs.edit();
            // Slider values arrive boxed as Integer, so the cast to int unboxes them.
            editor.putInt(getString(R.string.pref_key_auto_download_max_size), (int) newValue);
            editor.commit();
            return true;
        });

        // Initial visibility follows the saved auto-download flag, which defaults to false.
        mAutoDownloadMaxSize.setVisible(downloadMediaChecked);
    }
}
