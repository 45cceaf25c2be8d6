/*
 * Drives the app from the main screen to the chat settings screen, flips the automatic download
 * and thumbnail switches, and checks what lands in the "_chatSettings" preferences file. The open
 * helper walks the navigation: it opens the settings tab, waits for a resumed SettingsFragment,
 * clicks its chat-settings entry, then takes the activity the host reports as opened next and
 * returns its resumed fragment. The test then finishes that activity and opens it again from the
 * same dialer, so the new fragment must read the saved switches back.
 */
package com.selreto.activities;

import static com.selreto.activities.CallsTest.openMainScreen;
import static com.selreto.activities.CallsTest.stopApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.selreto.AppHost;
import com.selreto.fragments.ChatRoomSettingsFragment;
import com.selreto.fragments.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat settings (automatic thumbnails and download) opened from the main screen's settings tab
 * of a logged-in user: each switch is kept in "_chatSettings" and shown again when the screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomSettingsActivityTest {
    /**
     * Robolectric's application, used to reach the main screen, resolve preference keys and read
     * the saved preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so the app opened by openMainScreen does not
        // outlive the test.
        stopApp(mApp, mHost);
    }

    @Test
    public void automaticDownloadAndThumbnailsAreKept() {
        DialerActivity dialer = openMainScreen(mApp, mHost);
        ChatRoomSettingsFragment settings = open(dialer);
        SwitchPreference thumbnails = settings.findPreference(mApp.getString(R.string.pref_key_auto_thumbnails));
        SwitchPreference download = settings.findPreference(mApp.getString(R.string.pref_key_auto_download));
        SeekBarPreference maxSize = settings.findPreference(mApp.getString(R.string.pref_key_auto_download_max_size));
        // Starting state: download off, and the max-size slider hidden while download is off.
        assertFalse(download.isChecked());
        assertFalse(maxSize.isVisible());

        // One click turns the switch on; the value is written at once, and a missing key reads as
        // false.
        download.performClick();
        assertTrue(maxSize.isVisible());
        SharedPreferences saved = mApp.getSharedPreferences("_chatSettings", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean(mApp.getString(R.string.pref_key_auto_download), false));
        // Turning on download leaves the thumbnails key off or absent.
        assertFalse(saved.getBoolean(mApp.getString(R.string.pref_key_auto_thumbnails), false));
        thumbnails.performClick();
        assertTrue(saved.getBoolean(mApp.getString(R.string.pref_key_auto_thumbnails), false));

        // The same dialer stays open, so open() starts again from its settings tab.
        settings.requireActivity().finish();
        ChatRoomSettingsFragment again = open(dialer);
        assertTrue(((SwitchPreference) again.findPreference(mApp.getString(R.string.pref_key_auto_download))).isChecked());
        assertTrue(((SwitchPreference) again.findPreference(mApp.getString(R.string.pref_key_auto_thumbnails))).isChecked());
        assertTrue(again.findPreference(mApp.getString(R.string.pref_key_auto_download_max_size)).isVisible());
    }

    /** Settings tab, chat settings. */
    private ChatRoomSettingsFragment open(DialerActivity dialer) {
        // waitUntil returns false on timeout (here 10 seconds), which fails the assertion.
        assertTrue(mHost.waitUntil(() -> dialer.findViewById(R.id.dialer_activity_navigation_settings).isShown(), 10));
        dialer.findViewById(R.id.dialer_activity_navigation_settings).performClick();
        // The fragment must be resumed before findPreference can reach its preference hierarchy.
        assertTrue(mHost.waitUntil(() -> settings(dialer) != null && settings(dialer).isResumed(), 10));
        settings(dialer).findPreference(mApp.getString(R.string.pref_key_chat_settings)).performClick();
        // Returns the activity the app opened next within 5 seconds; the assertion message prints
        // what came instead, or null.
        Activity activity = mHost.follow(5);
        assertTrue(String.valueOf(activity), activity instanceof ChatRoomSettingsActivity);
        assertTrue(mHost.waitUntil(() -> fragment(activity) != null && fragment(activity).isResumed(), 10));
        return fragment(activity);
    }

    private static ChatRoomSettingsFragment fragment(Activity activity) {
        // The cast to AppCompatActivity reaches the support fragment manager.
        return (ChatRoomSettingsFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.chat_settings_container);
    }

    private static SettingsFragment settings(DialerActivity dialer) {
        // Null until a fragment sits in the main screen's container.
        return (SettingsFragment) dialer.getSupportFragmentManager().findFragmentById(R.id.dialer_activity_fragment_container);
    }
}
