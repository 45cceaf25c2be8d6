// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is not served): it only carries
// the context the dispatcher runs its jobs in.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }
}
