/*
 * Adapts the platform BiometricPrompt callback to BiometricCallbackInterface. Each of the four
 * overridden events first runs the superclass handler and then passes the same arguments to the
 * wrapped listener. Success is reported without the AuthenticationResult.
 */
package com.selreto.helpers.biometrics;

import android.hardware.biometrics.BiometricPrompt;

public class BiometricCallbacks extends BiometricPrompt.AuthenticationCallback {

    /**
     * Set once in the constructor; every forwarded event calls it, so it has to be non-null before
     * the prompt starts.
     */
    private BiometricCallbackInterface xbiometricCallbackInterface;

    public BiometricCallbacks(
            BiometricCallbackInterface biometricCallbackInterface
    ) {
        xbiometricCallbackInterface = biometricCallbackInterface;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        xbiometricCallbackInterface.onAuthenticationSuccessful();
    }


    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        xbiometricCallbackInterface.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        xbiometricCallbackInterface.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        xbiometricCallbackInterface.onAuthenticationFailed();

    }
}
