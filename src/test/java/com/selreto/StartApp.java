package com.selreto;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.selreto.activities.LauncherActivity;
import com.selreto.activities.RootDetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): runs the app from LauncherActivity under
 * Robolectric, follows each activity it starts and prints what each screen shows. The stand-in
 * servers must be running (stubs/servers.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The app's server host (set by provisioning in the full product): this machine.
        RuntimeEnvironment.getApplication().getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE).edit()
                .putString("server", "127.0.0.1").commit();
        AppHost host = new AppHost();
        Activity screen = host.start(LauncherActivity.class, null);
        while (screen != null) {
            System.out.print(AppHost.describe(screen));
            if (screen instanceof RootDetectedActivity) {
                // This machine has su, so the app warns; the user goes on anyway.
                System.out.println("   (tap " + ((Button) screen.findViewById(R.id.compromised_device_btn_proceed)).getText() + ")");
                screen.findViewById(R.id.compromised_device_btn_proceed).performClick();
            }
            screen = host.follow(10);
        }
    }
}
