/*
 * A Parcelable holder for a file's name, originator, creation time and permission value. isValid
 * reports whether all four fields hold real values. writeToParcel and the Parcel constructor must
 * use the same field order.
 */
package com.selreto;

import android.os.Parcel;
import android.os.Parcelable;

public class SecureFileAttributes implements Parcelable {

    /**
     * The defaults "" and -1 would fail isValid; the public constructor overwrites all four
     * fields.
     */
    public String mFilename = "";
    public String mOriginator = "";
    public long mCreationTime = -1;

    public int mPermissions = -1;

    public SecureFileAttributes(String filename, String sender, long creationTime,int permissions){
        this.mFilename = filename;
        this.mOriginator = sender;
        this.mCreationTime = creationTime;
        this.mPermissions = permissions;
    }

    public boolean isValid(){
        // Needs creation time above 0, permissions 0 or more, and both strings non-empty. For
        // example, creationTime 0 makes it false. A null filename or originator throws
        // NullPointerException.
        return (this.mCreationTime > 0 && this.mPermissions > -1 && !this.mFilename.isEmpty() && !this.mOriginator.isEmpty());
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: string, string, long, int.
     */
    protected SecureFileAttributes(Parcel in) {
        mFilename = in.readString();
        mOriginator = in.readString();
        mCreationTime = in.readLong();
        mPermissions = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFilename);
        dest.writeString(mOriginator);
        dest.writeLong(mCreationTime);
        dest.writeInt(mPermissions);
    }

    public static final Parcelable.Creator<SecureFileAttributes> CREATOR = new Parcelable.Creator<SecureFileAttributes>() {
        @Override
        public SecureFileAttributes createFromParcel(Parcel in) {
            return new SecureFileAttributes(in);
        }

        @Override
        public SecureFileAttributes[] newArray(int size) {
            return new SecureFileAttributes[size];
        }
    };
}
