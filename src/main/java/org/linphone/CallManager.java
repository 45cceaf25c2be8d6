package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

import timber.log.Timber;

/**
 * Places calls and updates the current call on the running core.
 */
public class CallManager {
    private static final String TAG = "CallManager";

    private static CallManager sInstance;

    /** Told once per invite, on the main thread: null when the call was placed, else the failure. */
    public interface InviteAddressListener {
        void onComplete(Exception e);
    }

    private CallManager() {
    }

    public static synchronized CallManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallManager();
        }
        return sInstance;
    }

    /**
     * Calls the address with video on or off and, on a slow (2G) network, with low bandwidth. The
     * outcome goes to the listener; a failure to place the call (LinphoneCoreException) is not
     * thrown.
     */
    public void inviteAddress(LinphoneAddress to, boolean videoEnabled, boolean lowBandwidth, InviteAddressListener listener) {
        Exception error = null;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            error = new IllegalStateException("The VoIP core is not running");
        } else {
            try {
                LinphoneCallParams params = lc.createCallParams(null);
                params.setVideoEnabled(videoEnabled);
                params.enableLowBandwidth(lowBandwidth);
                lc.inviteAddressWithParams(to, params);
            } catch (LinphoneCoreException e) {
                Timber.tag(TAG).e(e, "Cannot call %s", to);
                error = e;
            }
        }
        final Exception result = error;
        UIThreadDispatcher.dispatch(() -> listener.onComplete(result));
    }

    /** Sends the current call's params again, so that a change such as the camera takes effect. */
    public void updateCall() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return;
        }
        LinphoneCall call = lc.getCurrentCall();
        if (call == null) {
            return;
        }
        lc.updateCall(call, lc.createCallParams(call));
    }
}
