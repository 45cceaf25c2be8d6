/*
 * Changes the account password on a background thread and reports to a ChangePasswordListener.
 * AsyncTask calls onPreExecute on the UI thread, which calls onStart. It then runs doInBackground,
 * which writes the new password to the config, the PasswordStore and the account preferences, then
 * restarts the core. Last, onPostExecute turns the returned string into onFinish or onError.
 */
package com.selreto.network

import android.content.Context
import android.os.AsyncTask
import com.selreto.PasswordStore
import java.lang.ref.WeakReference
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.core.LinphoneChatMessage

class ChangePasswordTask(val mContext: WeakReference<Context>, val mOldPassword: String, val mNewPassword: String, val mListener: ChangePasswordListener)
    : AsyncTask<Any, Int, String>() {

    protected override fun onPreExecute() {
        mListener.onStart()
    }

    protected override fun doInBackground(vararg params: Any): String {
        //List messages of the old ChatRooms
        val lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull() ?: return "Linphone core is not available"
        val oldMessages = ArrayList<LinphoneChatMessage>()
        val oldChatRooms = lc.chatRooms
        for (chatRoom in oldChatRooms) {
            for (message in chatRoom.history) {
                oldMessages.add(message)
            }
        }

        val config = LinphonePreferences.instance().config!!

        // Section "auth_info_0" is account index 0, the same index passed to setAccountPassword
        // below.
        config.setString("auth_info_" + 0, "passwd", mNewPassword)

        //Save new Password in Password Store
        PasswordStore.getInstance(mContext.get()).savePassword(mNewPassword)

        //Users password
        LinphonePreferences.instance().setAccountPassword(0, mNewPassword)

        // Runs last, after all three stores hold the new password.
        LinphoneManager.getInstance().restartLinphoneCore()

        // The result is empty on success; onPostExecute reports a non-empty result as an error.
        return ""
    }

    protected override fun onPostExecute(result: String) {
        if (result.isEmpty()) mListener.onFinish() else mListener.onError(result)
    }

    protected override fun onProgressUpdate(vararg values: Int?) {
        // Only the first progress value reaches the listener.
        mListener.onProgress(values.get(0))
    }


    public interface ChangePasswordListener {
        fun onStart()

        fun onProgress(progress: Int?)

        fun onError(message: String)

        fun onFinish()
    }
}
