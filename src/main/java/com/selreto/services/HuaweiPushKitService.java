/*
 * Handles HMS push tokens and messages. A new non-empty token sets the "huaweiMobileServices" flag
 * in the "ntqPrefs" preferences and is stored as the push registration ID. Each incoming message
 * records its sent time, answers a pending ping test, wakes the screen when its data has a
 * non-empty "sip" field and saves a conference "jid". It then enqueues StartServicesWorker as
 * unique work.
 */
package com.selreto.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.huawei.hms.push.SendException;
import com.selreto.helpers.StartServicesWorker;
import com.selreto.network.ReachabilityService;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphonePreferences;

import timber.log.Timber;

public class HuaweiPushKitService extends HmsMessageService {
    private static final String TAG = "HuaweiPushKitService";

    @Override
    public void onNewToken(String refreshedToken) {
        Timber.tag(TAG).i("received refresh token:" + refreshedToken);
        // A null or empty token is ignored, and the preference flag is left unchanged.
        if (!TextUtils.isEmpty(refreshedToken)) {
            SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("ntqPrefs", 0);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean("huaweiMobileServices", true);
            // commit writes the flag synchronously, so it is stored before the token is handed on.
            ed.commit();

            // send the token to server
            refreshedTokenToServer(refreshedToken);
        }
    }

    /**
     * Only saves the token through LinphonePreferences as the push registration ID; no network
     * call is made in this method.
     */
    public static void refreshedTokenToServer(String token) {
        Timber.tag(TAG).i("sending token to server. token:" + token);

        LinphonePreferences.instance().setPushNotificationRegistrationID(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Timber.tag(TAG).i("onMessageReceived is called");

        if (message == null) {
            Timber.tag(TAG).e("Received message entity is null!");
            return;
        }

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("ntqPrefs", MODE_PRIVATE);
        // LAST_PN_TIME keeps the sent time reported by the message itself, not the time the
        // message was received.
        preferences.edit().putLong("LAST_PN_TIME", message.getSentTime()).apply();
        // PING_TEST_REQUESTED works as a one-shot flag: it is reset to 0 before the ping result is
        // broadcast, so only the first push after a request triggers the check.
        if (preferences.getInt("PING_TEST_REQUESTED", 0) == 1) {
            preferences.edit().putInt("PING_TEST_REQUESTED", 0).apply();
            ReachabilityService.checkAndBroadcastPingResult(this);
        }

        startWorkManagerJob(message);
    }

    private void startWorkManagerJob(RemoteMessage message) {
        Timber.tag(TAG).i("Start new Job processing.");
        // getData returns the payload as a string; a non-empty payload is parsed as a JSON object.
        if(message.getData().length()>0){
            // check if this notification is for Incoming SIP call
            try {
                JSONObject json = new JSONObject(message.getData());
                String sipInviteDetails = json.getString("sip");
                // Any non-empty "sip" value wakes the screen; the content of the value is not
                // inspected.
                if(sipInviteDetails.length()>0) {
                    wakeUpScreen();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // check if this notification is for conference chatroom
                JSONObject json = new JSONObject(message.getData());
                String room = json.getString("jid");
                // Only a jid containing "@conference" is saved under newXmppMessageFromJid, and
                // commit writes it synchronously before the worker is enqueued.
                if(room.length()>0 && room.contains("@conference")) {
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("ntqPrefs", MODE_PRIVATE);
                    preferences.edit().putString("newXmppMessageFromJid", json.getString("jid")).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for every non-null message, whether or not it carries data.
        OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(StartServicesWorker.class).build();
        // With KEEP, a StartServicesWorker job still pending or running under this unique name
        // makes the new request a no-op, so a burst of pushes starts the worker only once.
        WorkManager.getInstance().beginUniqueWork(TAG, ExistingWorkPolicy.KEEP, myWork).enqueue();
    }

    @SuppressWarnings("deprecation")
    private void wakeUpScreen(){

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT > 19) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        if(!isScreenOn) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"H10:SCREEN_WAKE");
            wl.acquire(5000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "H10:SCREEN_WAKE");
            wl_cpu.acquire(5000);
        }
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        Timber.tag(TAG).i("onSendError called, message id:" + msgId + ", ErrCode:"
                + ((SendException) e).getErrorCode() + ", description:" + e.getMessage());
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }
}
