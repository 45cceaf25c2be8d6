// Stand-in for the native VoIP/crypto core's Java API (org.linphone.core), written from this
// project's call sites. Not the vendor's code.
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
    private static LinphoneCoreFactory sInstance;

    private LinphoneCoreFactory() {
    }

    public static synchronized LinphoneCoreFactory instance() {
        if (sInstance == null) {
            sInstance = new LinphoneCoreFactory();
        }
        return sInstance;
    }

    /**
     * Creates a core on the config file at configPath (created if missing). A provisioning URI in
     * [misc] config-uri is applied now and reported to the listeners through configuringStatus on
     * the main thread. The listener may be null.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String configPath, Context context) {
        return new LinphoneCore(context, LpConfig.forFile(configPath), listener);
    }

    /** The config at path; the same object the core created on that path uses. */
    public LpConfig createLpConfig(String path) {
        return LpConfig.forFile(path);
    }

    /** Parses "sip:user@domain" or "user@domain". */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address, null);
    }
}
