/*
 * Reports the outcome of a push-notification ping test stored in the "ntqPrefs" preferences by
 * sending a local broadcast aimed at DialerActivity. A request flag of 1 is cleared and reported
 * with the push-failed text. Any other value produces the success text, carrying the time of the
 * last push. The job runs the same check when started or stopped and never asks to be rescheduled.
 */
package com.selreto.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.selreto.activities.DialerActivity;
import com.selreto.helpers.Utils;

import java.util.Locale;

import org.linphone.R;

public class ReachabilityService extends JobService {

    public static final int NO_PUSH_INFORM_REQUEST = 100;
    public static final int NO_PUSH_NOTIF_ID = 0;
    private final int NOTIF_TIME = 1 * 60 * 1000;
    private SharedPreferences mPrefs;

    public static void checkAndBroadcastPingResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ntqPrefs", Context.MODE_PRIVATE);
        long lastPNTime = prefs.getLong("LAST_PN_TIME", 0);
        // 1 marks a requested test that is still open; it is reset to 0 below, so each failure is
        // reported only once.
        int pnResponse =  prefs.getInt("PING_TEST_REQUESTED", 0);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Intent intent = new Intent(context.getApplicationContext(), DialerActivity.class);

        String statusString;
        if (pnResponse == 1) {
            prefs.edit().putInt("PING_TEST_REQUESTED", 0).apply();
            statusString = context.getString(R.string.pref_summary_push_failed);
        }
        else {
            // LAST_PN_TIME defaults to 0 when it was never stored.
            statusString = String.format(Locale.getDefault(), context.getString(R.string.generic_success), Utils.getDateTimeString(lastPNTime));
        }

        // Failure and success share this action, so receivers can tell them apart only by the
        // pnRespTime text.
        intent.setAction("pnReceivedSuccessfully");
        intent.putExtra("pnRespTime", statusString);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    @Override
    public boolean onStartJob(JobParameters job) {
        checkAndBroadcastPingResult(ReachabilityService.this);
        // Returning false tells the dispatcher that no work continues on another thread, so the
        // job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        checkAndBroadcastPingResult(ReachabilityService.this);
        // Returning false asks the dispatcher not to reschedule the stopped job.
        return false;
    }
}
