/*
 * Shows the chat preferences for the contact passed in the arguments and titles the host's action
 * bar with that contact's full name. prepareSettings runs before the XML is inflated, so the
 * preferences bind to the "_chatSettings" file instead of the default one. Change listeners copy
 * the two auto-load switches into fields, and onPause commits the preference editor.
 */
package com.selreto.fragments

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.selreto.activities.ChatSettingsActivity
import org.linphone.LinphoneContact
import org.linphone.R
import org.linphone.core.LinphoneCoreFactory

class ChatSettingsFragment : PreferenceFragmentCompat() {
    private var mContact: LinphoneContact? = null
    private var mAutoLoadThumbnails: Boolean = false
    private var mAutoDownloadMedia: Boolean = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        prepareSettings()
        // Must run after prepareSettings because preferences take their storage from the manager
        // when they are attached, so a file name set later would leave them on the default file.
        setPreferencesFromResource(R.xml.chat_preferences, rootKey)
        val sharedPreferences = preferenceManager.sharedPreferencesMode

        val autoThumbnailPref = findPreference<Preference>(getString(R.string.pref_key_auto_thumbnails))
        // Returning true lets the preference store the new value, and the field only mirrors it
        // inside this fragment.
        autoThumbnailPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newAutoThumbnails ->
            mAutoLoadThumbnails = newAutoThumbnails as Boolean
            true
        }

        val autoDownloadPref = findPreference<Preference>(getString(R.string.pref_key_auto_download))
        autoDownloadPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newAutoDownload ->
            mAutoDownloadMedia = newAutoDownload as Boolean
            true
        }
    }

    private fun prepareSettings() {
        mContact = arguments?.getSerializable("contact") as LinphoneContact

        val activity = activity as ChatSettingsActivity
        val actionBar = activity.supportActionBar
        // Title and subtitle go on the host activity's action bar, so they show above this
        // fragment's list.
        actionBar?.title = mContact?.fullName
        actionBar?.subtitle = activity.getString(R.string.title_chat_settings)

        val number = mContact?.numbersOrAddresses?.get(0)
        val interlocutorUserName = LinphoneCoreFactory.instance().createLinphoneAddress(number?.value).userName
        // Settings go to "_chatSettings", the file the chat adapters read them from
        preferenceManager.sharedPreferencesName = "_chatSettings"
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.edit().commit()
    }
}
