/*
 * Decides, when a timeout fires for a call, whether to end it through the core. Calls that are
 * already ended, released or in error are left alone. A SAS result of 1 keeps the call, a result
 * of 0 keeps it only under SRTP or under ZRTP with a verified token, and any other result
 * terminates it.
 */
package com.selreto.helpers;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

public class AutoSasTimeoutForCall {

    public void timeout(final LinphoneCore mLc, final LinphoneCall mCall) {
        Timber.tag("autoSAS").d("AutoSasTimeoutForCall triggered");
        LinphoneCall.State callState = mCall.getState();
        if (callState == LinphoneCall.State.CallEnd || callState == LinphoneCall.State.CallReleased || callState == LinphoneCall.State.Error) {
            // Already finished/closed
            return;
        }

        int sas = mCall.getCallSasResult();
        Timber.tag("autoSAS").d("autoSasResult: " + sas);
        if (sas == 1) {
            return;
        }
        // For example, a result of 0 with ZRTP and an unverified token, or with no media
        // encryption, terminates the call.
        if (sas == 0) {
            // Check the call's media encryption
            LinphoneCore.MediaEncryption callEncryption = mCall.getCurrentParams().getMediaEncryption();
            Timber.tag("autoSAS").d("callEncryption: " + callEncryption);
            if (callEncryption.equals(LinphoneCore.MediaEncryption.ZRTP)) {
                if (!mCall.isAuthenticationTokenVerified()) {
                    mLc.terminateCall(mCall);
                }
            } else if (!callEncryption.equals(LinphoneCore.MediaEncryption.SRTP)) {
                mLc.terminateCall(mCall);
            }
        } else {
            // Any other SAS result ends the call
            mLc.terminateCall(mCall);
        }
    }
}
