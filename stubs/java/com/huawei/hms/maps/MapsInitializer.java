// Stand-in for HMS Map Kit's MapsInitializer (Huawei HMS is not served); the stand-in map needs no setup.
package com.huawei.hms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
