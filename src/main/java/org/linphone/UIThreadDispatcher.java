package org.linphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the Android main thread, for callers on worker threads that touch the core or the
 * UI.
 */
public class UIThreadDispatcher {
    private UIThreadDispatcher() {
    }

    public static void dispatch(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
