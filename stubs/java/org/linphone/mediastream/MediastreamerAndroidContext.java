// Stand-in for the native media library's Java API (org.linphone.mediastream), written from this
// project's call sites. Not the vendor's code. The core sets the context when it is created.
package org.linphone.mediastream;

import android.content.Context;

public final class MediastreamerAndroidContext {
    private static volatile Context sContext;

    private MediastreamerAndroidContext() {
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
