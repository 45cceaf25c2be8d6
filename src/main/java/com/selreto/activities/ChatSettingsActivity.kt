/*
 * Hosts the chat settings screen for one contact and hands the launching intent's extras to a
 * preference fragment. The toolbar up arrow and the back key both go through saveSettings, which
 * reports RESULT_OK to the caller and finishes the screen.
 */
package com.selreto.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selreto.fragments.ChatSettingsFragment
import org.linphone.R

class ChatSettingsActivity : AppCompatActivity() {
    private lateinit var mChatSettings: ChatSettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mChatSettings = ChatSettingsFragment()
        // The fragment reads the "contact" entry from these extras, so the launching intent must
        // carry it.
        mChatSettings.arguments = intent.extras
        supportFragmentManager.beginTransaction().replace(R.id.chat_settings_container, mChatSettings).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            saveSettings()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        saveSettings()
        super.onBackPressed()
    }

    /**
     * Stores nothing itself: it shows a toast, sets RESULT_OK and closes the screen.
     */
    private fun saveSettings() {
        Toast.makeText(this, R.string.chat_settings_saved, Toast.LENGTH_SHORT).show()

        setResult(Activity.RESULT_OK)
        finish()
    }
}
