// Stand-in for firebase-jobdispatcher's Constraint (the library is not served).
package com.firebase.jobdispatcher;

public final class Constraint {
    /** The job runs only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
