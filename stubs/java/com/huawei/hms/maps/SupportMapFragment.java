// Stand-in for HMS Map Kit's SupportMapFragment (Huawei HMS is not served): a fragment with an empty
// view that hands a HuaweiMap to getMapAsync callers on the main thread.
package com.huawei.hms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        HuaweiMap map = new HuaweiMap(requireContext());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
