package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Helpers over the core's addresses and calls.
 */
public class LinphoneUtils {
    private static final String TAG = "LinphoneUtils";

    private LinphoneUtils() {
    }

    /**
     * Parses "sip:user@domain", "user@host" or, with a running core, a bare user name (which gets
     * the account's domain). Null when it cannot be parsed.
     */
    public static LinphoneAddress getAddress(String address) {
        try {
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                return lc.interpretUrl(address);
            }
            return LinphoneCoreFactory.instance().createLinphoneAddress(address);
        } catch (LinphoneCoreException e) {
            Timber.tag(TAG).e(e, "Cannot parse address %s", address);
            return null;
        }
    }

    /** Every call of the core, whatever its state. */
    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return new ArrayList<>(Arrays.asList(lc.getCalls()));
    }

    /** The calls that are connected: running, being updated, or paused on either side. */
    public static List<LinphoneCall> getRunningOrPausedCalls(LinphoneCore lc) {
        List<LinphoneCall> calls = new ArrayList<>();
        for (LinphoneCall call : lc.getCalls()) {
            LinphoneCall.State state = call.getState();
            if (state == LinphoneCall.State.Connected
                    || state == LinphoneCall.State.StreamsRunning
                    || state == LinphoneCall.State.CallUpdatedByRemote
                    || state == LinphoneCall.State.Pausing
                    || state == LinphoneCall.State.Paused
                    || state == LinphoneCall.State.PausedByRemote) {
                calls.add(call);
            }
        }
        return calls;
    }
}
