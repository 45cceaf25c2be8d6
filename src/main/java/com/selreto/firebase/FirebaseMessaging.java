/*
 * Receives push messages and token updates from Firebase Cloud Messaging. A new token is logged
 * and passed to the UI thread, which stores it as the push registration ID in the Linphone
 * preferences. Each incoming message records its send time and runs a one-shot ping check if one
 * was requested through shared preferences. It then inspects the payload: a "sip" key wakes the
 * screen, and a conference "jid" is saved for later. In every case a unique StartServicesWorker
 * job is enqueued.
 */
package com.selreto.firebase;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selreto.helpers.StartServicesWorker;
import com.selreto.network.ReachabilityService;

import org.linphone.LinphonePreferences;
import org.linphone.UIThreadDispatcher;

import timber.log.Timber;

public class FirebaseMessaging extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessaging.class.getSimpleName();

    @Override
    public void onNewToken(final String s) {
        Timber.tag("[Push Notification]").i("on new token: %s", s);
        sendRegistrationToServer(s);
    }

    public static void sendRegistrationToServer(final String refreshedToken) {
        Timber.tag("[Push Notification]").i("Send token to server: %s", refreshedToken);
        // The preference write is posted to the UI thread instead of running on the messaging
        // callback thread.
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                LinphonePreferences.instance().setPushNotificationRegistrationID(refreshedToken);
            }
        });
    }


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("ntqPrefs", MODE_PRIVATE);
        // Stores the message's sent time, in milliseconds, in the private "ntqPrefs" file under
        // LAST_PN_TIME.
        sharedPrefs.edit().putLong("LAST_PN_TIME", remoteMessage.getSentTime()).apply();

        final int pingTestRequested = sharedPrefs.getInt("PING_TEST_REQUESTED", 0);
        if (pingTestRequested == 1) {
            // The flag is reset before the check runs, so one request yields one ping check; any
            // value other than 1 skips the check.
            sharedPrefs.edit().putInt("PING_TEST_REQUESTED", 0).apply();
            final FirebaseJobDispatcher mFirebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
            ReachabilityService.checkAndBroadcastPingResult(FirebaseMessaging.this);
        }

        startWorkManagerJob(remoteMessage);
    }

    private void startWorkManagerJob(RemoteMessage remoteMessage) {
        Timber.tag("[Push Notification]").i("Start new Job processing.");

        if (remoteMessage.getData().size() > 0) {
            if (remoteMessage.getData().get("sip") != null) {
                wakeUpScreen();
            } else if (remoteMessage.getData().get("jid") != null && remoteMessage.getData().get("jid").contains("@conference")) {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("ntqPrefs", MODE_PRIVATE);
                sp.edit().putString("newXmppMessageFromJid", remoteMessage.getData().get("jid")).commit();
            }
        }
        OneTimeWorkRequest startServicesWorkRequest = new OneTimeWorkRequest.Builder(StartServicesWorker.class)
                .build();
        // KEEP, with the class name as the unique work name, means a burst of messages enqueues at
        // most one worker; a new request is ignored while an earlier one is still pending or
        // running.
        WorkManager.getInstance().beginUniqueWork(TAG, ExistingWorkPolicy.KEEP, startServicesWorkRequest).enqueue();
    }

    private void wakeUpScreen() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOff;
        if (android.os.Build.VERSION.SDK_INT > 19) {
            // Wake locks are taken only while the screen is off.
            isScreenOff = !pm.isInteractive();
        } else {
            isScreenOff = !pm.isScreenOn();
        }
        if (isScreenOff) {
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = pm.newWakeLock(flags, "H10:SCREEN_WAKE");
            // Both locks are acquired with a 5000 ms timeout, so they release themselves without
            // an explicit release call.
            wl.acquire(5000);

            PowerManager.WakeLock wl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "H10:SCREEN_WAKE");
            wl2.acquire(5000);
        }
    }
}
