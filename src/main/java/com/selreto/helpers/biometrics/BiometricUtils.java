/*
 * Static checks BiometricManager uses to decide whether a biometric prompt can run: API level, the
 * fingerprint permission, fingerprint hardware, enrolled fingerprints, and whether the API 28
 * prompt exists.
 */
package com.selreto.helpers.biometrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class BiometricUtils {

    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPermissionGranted(Context context) {
        // Checks the USE_FINGERPRINT permission for the given context.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     *
     * BiometricPrompt is available from API 28 onwards
     *
     * @return true if the device runs API 28 or higher
     */
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    public static boolean isHardwareSupported(Context context) {
            // Detects hardware only; isFingerprintAvailable separately reports whether any
            // fingerprint is enrolled.
            return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static boolean isFingerprintAvailable(Context context) {
            return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }
}
