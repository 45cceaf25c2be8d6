package org.linphone.tutorials;

import android.app.Activity;

/**
 * The tutorials screen. LauncherActivity returns this class from getClassToStart() when
 * R.bool.show_tutorials_instead_of_app is set, but goes on to start DialerActivity whatever that
 * returns, so this screen is never shown and has no content.
 */
public class TutorialLauncherActivity extends Activity {
}
