package org.linphone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phonebook contact: full name, device type and its addresses, the first one being the primary
 * address. Passed between screens as a Serializable extra and sorted by full name.
 */
public class LinphoneContact implements Serializable, Comparable<LinphoneContact> {
    private static final long serialVersionUID = 1L;

    private String mFullName = "";
    private String mDeviceType = "";
    private final ArrayList<LinphoneNumberOrAddress> mNumbersOrAddresses = new ArrayList<>();

    public LinphoneContact() {
    }

    /** Never null; "" when unset. */
    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName != null ? fullName : "";
    }

    /** Never null; "" when unset. */
    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType != null ? deviceType : "";
    }

    /** In the order they were added. */
    public List<LinphoneNumberOrAddress> getNumbersOrAddresses() {
        return mNumbersOrAddresses;
    }

    public void addNumberOrAddress(LinphoneNumberOrAddress numberOrAddress) {
        if (numberOrAddress != null) {
            mNumbersOrAddresses.add(numberOrAddress);
        }
    }

    public boolean hasAddress() {
        return !mNumbersOrAddresses.isEmpty();
    }

    /** By full name, ignoring case. */
    @Override
    public int compareTo(LinphoneContact other) {
        return mFullName.compareToIgnoreCase(other.getFullName());
    }
}
