// Stand-in for the native media library's Java API (org.linphone.mediastream), written from this
// project's call sites. Not the vendor's code.
package org.linphone.mediastream;

import android.os.Build;

public final class Version {
    public static final int API11_HONEYCOMB_30 = 11;

    private Version() {
    }

    public static boolean sdkAboveOrEqual(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
