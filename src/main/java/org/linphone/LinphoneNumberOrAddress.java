package org.linphone;

import java.io.Serializable;

/**
 * One way to reach a contact: a SIP address ("sip:user@domain") or a phone number, kept exactly as
 * given.
 */
public class LinphoneNumberOrAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mValue;
    private final boolean mIsSIPAddress;

    public LinphoneNumberOrAddress(String value, boolean isSIPAddress) {
        mValue = value;
        mIsSIPAddress = isSIPAddress;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isSIPAddress() {
        return mIsSIPAddress;
    }
}
