// Stand-in for HMS Map Kit's CameraUpdate (Huawei HMS is not served); the stand-in map draws
// nothing, so a camera move carries nothing.
package com.huawei.hms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
