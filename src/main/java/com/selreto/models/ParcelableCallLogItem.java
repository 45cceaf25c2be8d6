/*
 * Carries one call-log entry so it can pass through an Android Parcel. It holds addresses,
 * timestamp, duration, caller ID, a conference flag, and string start date, status and direction.
 * Instances come from the nested Builder, or are rebuilt from a Parcel by CREATOR. writeToParcel
 * and the Parcel constructor must handle the fields in the same order and with the same types,
 * because Parcel values are read back by position, not by name.
 */
package com.selreto.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCallLogItem implements Parcelable {
    private String mFromAddress;
    private String mToAddress;
    private long mTimestamp;
    private int mDuration;
    private String mCallerId;
    private boolean mWasInConference;
    private String mStartDate;
    private String mCallStatus;
    private String mCallDirection;

    /**
     * Leaves every field at its default: strings null, timestamp and duration 0, conference flag
     * false.
     */
    public ParcelableCallLogItem() {

    }

    /**
     * Each setter returns the builder so calls can be chained, and unset fields keep their
     * defaults. build can be called more than once; each call gives a separate item holding the
     * builder's current values.
     */
    public static final class Builder {
        private String mFromAddress;
        private String mToAddress;
        private long mTimestamp;
        private int mDuration;
        private String mCallerId;
        private boolean mWasInConference;
        private String mStartDate;
        private String mCallStatus;
        private String mCallDirection;

        public Builder() {
        }

        public Builder setFromAddress(String val) {
            mFromAddress = val;
            return this;
        }

        public Builder setToAddress(String val) {
            mToAddress = val;
            return this;
        }

        public Builder setTimestamp(long val) {
            mTimestamp = val;
            return this;
        }

        public Builder setDuration(int val) {
            mDuration = val;
            return this;
        }

        public Builder setCallerId(String val) {
            mCallerId = val;
            return this;
        }

        public Builder setWasInConference(boolean val) {
            mWasInConference = val;
            return this;
        }

        public Builder setStartDate(String val) {
            mStartDate = val;
            return this;
        }

        public Builder setCallStatus(String val) {
            mCallStatus = val;
            return this;
        }

        public Builder setCallDirection(String val) {
            mCallDirection = val;
            return this;
        }

        public ParcelableCallLogItem build() {
            return new ParcelableCallLogItem(this);
        }
    }

    /**
     * Copies every builder field through the public setters, which store values without any
     * checks.
     */
    private ParcelableCallLogItem(Builder builder) {
        setFromAddress(builder.mFromAddress);
        setToAddress(builder.mToAddress);
        setTimestamp(builder.mTimestamp);
        setDuration(builder.mDuration);
        setCallerId(builder.mCallerId);
        setWasInConference(builder.mWasInConference);
        setStartDate(builder.mStartDate);
        setCallStatus(builder.mCallStatus);
        setCallDirection(builder.mCallDirection);
    }

    public String getFromAddress() {
        return mFromAddress;
    }

    public void setFromAddress(String fromAddress) {
        mFromAddress = fromAddress;
    }

    public String getToAddress() {
        return mToAddress;
    }

    public void setToAddress(String toAddress) {
        mToAddress = toAddress;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public String getCallerId() {
        return mCallerId;
    }

    public void setCallerId(String callerId) {
        mCallerId = callerId;
    }

    public boolean isWasInConference() {
        return mWasInConference;
    }

    public void setWasInConference(boolean wasInConference) {
        mWasInConference = wasInConference;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getCallStatus() {
        return mCallStatus;
    }

    public void setCallStatus(String callStatus) {
        mCallStatus = callStatus;
    }

    public String getCallDirection() {
        return mCallDirection;
    }

    public void setCallDirection(String callDirection) {
        mCallDirection = callDirection;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mFromAddress);
        dest.writeString(this.mToAddress);
        // The timestamp goes in as an 8-byte long and the duration as an int; the reader must use
        // readLong and then readInt at the same positions.
        dest.writeLong(this.mTimestamp);
        dest.writeInt(this.mDuration);
        dest.writeString(this.mCallerId);
        // A Parcel here stores the boolean as one byte: 1 for true, 0 for false.
        dest.writeByte(this.mWasInConference ? (byte) 1 : (byte) 0);
        dest.writeString(this.mStartDate);
        dest.writeString(this.mCallStatus);
        dest.writeString(this.mCallDirection);
    }

    /**
     * The reads mirror writeToParcel step by step. Reading duration before timestamp, for example,
     * would take 4 bytes of the long as the int and shift every later field.
     */
    protected ParcelableCallLogItem(Parcel in) {
        this.mFromAddress = in.readString();
        this.mToAddress = in.readString();
        this.mTimestamp = in.readLong();
        this.mDuration = in.readInt();
        this.mCallerId = in.readString();
        // Any nonzero byte reads back as true.
        this.mWasInConference = in.readByte() != 0;
        this.mStartDate = in.readString();
        this.mCallStatus = in.readString();
        this.mCallDirection = in.readString();
    }

    /**
     * The platform looks up this static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<ParcelableCallLogItem> CREATOR = new Parcelable.Creator<ParcelableCallLogItem>() {
        @Override
        public ParcelableCallLogItem createFromParcel(Parcel source) {
            return new ParcelableCallLogItem(source);
        }

        @Override
        public ParcelableCallLogItem[] newArray(int size) {
            // The array's elements start out null; the platform fills them.
            return new ParcelableCallLogItem[size];
        }
    };
}
