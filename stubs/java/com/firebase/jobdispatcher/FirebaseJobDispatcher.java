// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served). Jobs wait
// on the main thread's Handler until their trigger's window starts, then until their constraints
// hold, and run in a new instance of their JobService; a recurring job is scheduled again after it
// runs. While a job with a tag waits, scheduling another job with that tag does nothing.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class FirebaseJobDispatcher {
    private static final long CONSTRAINT_RETRY_MS = 30 * 1000;
    private static final Set<String> sWaitingTags = new HashSet<>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mContext = driver.mContext;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        synchronized (sWaitingTags) {
            if (!sWaitingTags.add(job.mTag)) {
                return;
            }
        }
        mHandler.postDelayed(() -> run(job), job.mTrigger.mWindowStart * 1000L);
    }

    private void run(Job job) {
        if (!constraintsHold(job)) {
            mHandler.postDelayed(() -> run(job), CONSTRAINT_RETRY_MS);
            return;
        }
        synchronized (sWaitingTags) {
            sWaitingTags.remove(job.mTag);
        }
        JobService service;
        try {
            service = job.mService.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + job.mService, e);
        }
        service.runJob(mContext, job);
        if (job.mRecurring) {
            mustSchedule(job);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean constraintsHold(Job job) {
        for (int constraint : job.mConstraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    return false;
                }
            }
        }
        return true;
    }
}
