// Stand-in for HMS Map Kit's MapView (Huawei HMS is not served): an empty view that shows nothing and
// hands a HuaweiMap to getMapAsync callers on the main thread.
package com.huawei.hms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        HuaweiMap map = new HuaweiMap(getContext());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
