/*
 * Shows a system biometric prompt after checking, in a fixed order, that the prompt text is
 * complete and that the device can authenticate. Each failed check ends the attempt with one
 * matching callback. BiometricBuilder collects the context and four strings, and build() copies
 * them into a manager. authenticate() then validates them, builds a BiometricPrompt and starts it
 * with the shared cancellation signal. cancelAuthentication() cancels that signal, and the next
 * prompt swaps in a fresh one.
 */
package com.selreto.helpers.biometrics;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Button;

import androidx.annotation.RequiresApi;

public class BiometricManager {
    private Context xContext;
    private String xTitle;
    private String xSubtitle;
    private String xDescription;
    private String xCancelBtnTxt;


    private Button xBtnCancel;
    /**
     * Created with the manager; after cancel() a new one is made when the next prompt starts, so a
     * later authenticate on the same instance gets a usable signal.
     */
    protected CancellationSignal xCancelSignal = new CancellationSignal();

    /**
     * Protected, so instances come from BiometricBuilder.build(). Values are copied as they are,
     * and nulls are only checked later in authenticate.
     */
    protected BiometricManager(final BiometricBuilder biometricBuilder) {
        xContext = biometricBuilder.xContext;
        xTitle = biometricBuilder.xTitle;
        xSubtitle = biometricBuilder.xSubtitle;
        xDescription = biometricBuilder.xDescription;
        xCancelBtnTxt = biometricBuilder.xNegativeBtnTxt;
    }

    /**
     * Either reports one setup result and stops, or shows the prompt. Example: on API 26 with the
     * permission granted, hardware present and a fingerprint enrolled, every check here passes,
     * yet the callback gets onBiometricPromptUnavailable from displayBiometricDialog because the
     * prompt itself needs API 28.
     */
    public void authenticate(final BiometricCallbackInterface biometricCallback) {

        if (xTitle == null) {
            biometricCallback.onBiometricAuthenticationInternalError("BiometricPrompt requires a Title");
            return;
        }

        if (xSubtitle == null) {
            biometricCallback.onBiometricAuthenticationInternalError("BiometricPrompt requires a Subtitle");
            return;
        }

        if (xDescription == null) {
            biometricCallback.onBiometricAuthenticationInternalError("BiometricPrompt requires a Description");
            return;
        }

        if (xCancelBtnTxt == null) {
            biometricCallback.onBiometricAuthenticationInternalError("BiometricPrompt requires cancel button text");
            return;
        }

        // API 23 is the lowest level accepted; this check runs before the permission and
        // fingerprint checks below.
        if (!BiometricUtils.isSdkVersionSupported()) {
            biometricCallback.onSdkVersionNotSupported();
            return;
        }

        if (!BiometricUtils.isPermissionGranted(xContext)) {
            biometricCallback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }

        if (!BiometricUtils.isHardwareSupported(xContext)) {
            biometricCallback.onBiometricAuthenticationNotSupported();
            return;
        }

        // Hardware that is present with no fingerprint enrolled ends here with
        // onBiometricAuthenticationNotAvailable.
        if (!BiometricUtils.isFingerprintAvailable(xContext)) {
            biometricCallback.onBiometricAuthenticationNotAvailable();
            return;
        }


        displayBiometricDialog(biometricCallback);

    }

    /**
     * Does nothing below API 28, where no prompt can have been shown. A signal that is already
     * cancelled is left as it is until the next prompt replaces it.
     */
    public void cancelAuthentication() {

        if (BiometricUtils.isBiometricPromptEnabled()) {

            if (!xCancelSignal.isCanceled()) {
                xCancelSignal.cancel();
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void displayBiometricDialog(BiometricCallbackInterface biometricCallback) {

        // This runtime check keeps the API 28 prompt code from running on older releases.
        if (BiometricUtils.isBiometricPromptEnabled()) {
            displayBiometricPrompt(biometricCallback);
        } else {
            biometricCallback.onBiometricPromptUnavailable();
        }


    }


    @RequiresApi(api = Build.VERSION_CODES.P)
    private void displayBiometricPrompt(final BiometricCallbackInterface biometricCallback) {

        if (xCancelSignal.isCanceled()) {
            xCancelSignal = new CancellationSignal();
        }

        // The cancel button listener and the authentication callbacks both run on the context's
        // main executor, so listener methods are called on the main thread.
        new BiometricPrompt.Builder(xContext)
                .setTitle(xTitle)
                .setSubtitle(xSubtitle)
                .setDescription(xDescription)
                .setNegativeButton(xCancelBtnTxt, xContext.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A click on the cancel button is reported as
                                // onAuthenticationCancelled.
                                biometricCallback.onAuthenticationCancelled();
                            }
                        })
                .build()
                .authenticate(xCancelSignal, xContext.getMainExecutor(), new BiometricCallbacks(biometricCallback));
    }



//***BIOMETRIC BUILDER***//

    public static class BiometricBuilder {
        /**
         * Each value stays null until its setter is called; build() does not check them,
         * authenticate() does.
         */
        private Context xContext;
        private String xTitle;
        private String xSubtitle;
        private String xDescription;
        private String xNegativeBtnTxt;


        public BiometricBuilder(Context context) {
            xContext = context;
        }


        public BiometricBuilder setTitle(final String title) {
            xTitle = title;
            return this;
        }


        public BiometricBuilder setSubtitle(final String subtitle) {
            xSubtitle = subtitle;
            return this;
        }


        public BiometricBuilder setDescription(final String description) {
            xDescription = description;
            return this;
        }


        public BiometricBuilder setNegativeButtonText(final String negativeButtonText) {
            xNegativeBtnTxt = negativeButtonText;
            return this;
        }

        /**
         * Each call makes a new manager with its own cancellation signal.
         */
        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }


}
