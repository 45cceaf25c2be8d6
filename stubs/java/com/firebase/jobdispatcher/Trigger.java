// Stand-in for firebase-jobdispatcher's Trigger (the library is not served). The stand-in dispatcher
// runs a job at the start of its execution window (seconds from scheduling).
package com.firebase.jobdispatcher;

public final class Trigger {
    final int mWindowStart;

    private Trigger(int windowStart) {
        mWindowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
