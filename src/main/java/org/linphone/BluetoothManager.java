package org.linphone;

import timber.log.Timber;

/**
 * Bluetooth headsets for call audio. The app holds no Bluetooth permission and routes call audio
 * through LinphoneManager (speaker or earpiece/wired headset), so there is nothing to listen for.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    private static BluetoothManager sInstance;

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothManager();
        }
        return sInstance;
    }

    public void initBluetooth() {
        Timber.tag(TAG).i("Bluetooth headsets are not used for call audio");
    }
}
