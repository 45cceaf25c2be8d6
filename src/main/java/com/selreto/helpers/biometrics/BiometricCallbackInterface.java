/*
 * Declares the results BiometricManager.authenticate reports: setup failures found before any
 * prompt is shown, and prompt events passed on from the platform BiometricPrompt.
 */
package com.selreto.helpers.biometrics;

public interface BiometricCallbackInterface {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    /**
     * Receives a fixed message naming the builder value that was null: title, subtitle,
     * description or cancel button text.
     */
    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);

    void onBiometricPromptUnavailable();

}
