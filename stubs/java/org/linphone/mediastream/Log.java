// Stand-in for the native media library's Java API (org.linphone.mediastream), written from this
// project's call sites. Not the vendor's code.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "mediastreamer";

    private Log() {
    }

    public static void e(Object... args) {
        StringBuilder message = new StringBuilder();
        for (Object arg : args) {
            message.append(arg);
        }
        android.util.Log.e(TAG, message.toString());
    }
}
