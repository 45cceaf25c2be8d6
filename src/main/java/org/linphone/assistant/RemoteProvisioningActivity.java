package org.linphone.assistant;

import android.app.Activity;

/**
 * The SMS remote provisioning assistant. LauncherActivity returns this class from getClassToStart()
 * when R.bool.display_sms_remote_provisioning_activity is set, but goes on to start DialerActivity
 * whatever that returns, so this screen is never shown and has no content.
 */
public class RemoteProvisioningActivity extends Activity {
}
