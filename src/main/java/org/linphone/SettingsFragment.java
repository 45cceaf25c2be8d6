package org.linphone;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The debug settings screen FragmentContainerActivity shows for the "debugSettingsFragment"
 * action. The app hides its entry to it (pref_key_debug_settings), and it holds no settings of its
 * own.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
    }
}
