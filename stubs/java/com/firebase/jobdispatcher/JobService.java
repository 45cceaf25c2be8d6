// Stand-in for firebase-jobdispatcher's JobService (the library is not served). The stand-in
// dispatcher creates the service itself, on the main thread, and gives it the job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Returns true while work for the job goes on elsewhere. */
    public abstract boolean onStartJob(JobParameters job);

    /** Not called by the stand-in dispatcher: it never stops a job once started. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the job in this new service, which lives on its base context; a job that reports no work
     * left ends the service at once.
     */
    void runJob(Context base, Job job) {
        attachBaseContext(base);
        onCreate();
        if (!onStartJob(job)) {
            onDestroy();
        }
    }
}
