/*
 * Fetches a user's public certificate from the server for a running call and installs it on that
 * call. Meanwhile a 10-second timer runs AutoSasTimeoutForCall unless it is cancelled. A failed
 * fetch is retried once and restarts the timer, and a certificate the call rejects ends the call
 * and clears the handler's pending callbacks.
 */
package com.selreto.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selreto.qsm.ContactsCertificatesManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

public class RemotePublicCertForCall {
    private static final String TAG = "RemotePublicCertForCall";

    /**
     * The counter lives as long as this object, so there is at most one retry across all fetch
     * calls on the same instance.
     */
    private int retryCount = 0;

    public void fetch(final Context context, String username, LinphoneCore linphoneCore, LinphoneCall linphoneCall, Handler handler) {
        Timber.tag(TAG).d("Fetch public cert for: " + username);
        // The timer starts before the request. Only a rejected certificate cancels it, so it still
        // fires after a successful install.
        handler.postDelayed(() -> {
            new AutoSasTimeoutForCall().timeout(linphoneCore, linphoneCall);
        }, 1000 * 10);

        final ContactsCertificatesManager contactsCertificatesManager = ContactsCertificatesManager.getInstance(context);

        contactsCertificatesManager.getCertFromServer(context, username, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Result code 0 means success, and any other code counts as a failed fetch.
                if (resultCode != 0) {
                    Timber.tag(TAG).d("Failed to refresh user cert");
                    if (retryCount < 1) {
                        Timber.tag(TAG).d("Retrying...");
                        // This clears every pending callback on the handler, not only the timer,
                        // before a fresh 10-second timer is set.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(() -> {
                            new AutoSasTimeoutForCall().timeout(linphoneCore, linphoneCall);
                        }, 1000 * 10);
                        retryCount++;
                        // Passing this reuses the same receiver, so the retry's result comes back
                        // here with retryCount already at 1.
                        contactsCertificatesManager.getCertFromServer(context, username, this);
                    }
                    return;
                }


                ContactsCertificatesManager.QSMCertificate qsmCertificate = (ContactsCertificatesManager.QSMCertificate) resultData.getSerializable("results");
                // A success code without a certificate is only logged, and the timer keeps
                // running.
                if (qsmCertificate == null || qsmCertificate.certificate == null) {
                    Timber.tag(TAG).d("Failed to refresh user cert");
                    return;
                }

                Timber.tag(TAG).d("Public cert for: " + username);

                Timber.tag(TAG).d(qsmCertificate.certificate);

                linphoneCall.setRemotePublicCert(qsmCertificate.certificate, qsmCertificate.certificate.length(), username, username.length());
                int res = linphoneCall.setRemotePublicCert(qsmCertificate.certificate, qsmCertificate.certificate.length(), username, username.length());

                Timber.tag(TAG).d("linphoneCall.setRemotePublicCert: " + res);

                // A negative result from setRemotePublicCert ends the call and cancels the pending
                // timer.
                if (res < 0) {
                    // Terminate the call
                    linphoneCore.terminateCall(linphoneCall);
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }
}
