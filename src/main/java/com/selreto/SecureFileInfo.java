/*
 * A Parcelable that carries a Base64 key, a Base64 initialization vector, the file size and a
 * nested SecureFileAttributes. isValidContainer checks the key, the IV and the nested attributes,
 * but not the size. The nested attributes travel inside the same Parcel.
 */
package com.selreto;

import android.os.Parcel;
import android.os.Parcelable;

public class SecureFileInfo implements Parcelable {

    public String mB64Key = "";
    public String mB64InitVector = "";
    /**
     * mFileSize plays no part in isValidContainer, so a size of 0 still passes.
     */
    public long mFileSize = 0;
    public SecureFileAttributes mFileAttributes;

    public SecureFileInfo(String b64Key,String b64InitVector,SecureFileAttributes fileAttributes,long fileSize){
        mB64Key = b64Key;
        mB64InitVector = b64InitVector;
        mFileSize = fileSize;
        mFileAttributes = fileAttributes;
    }

    public boolean isValidContainer(){
        // The && chain stops at the first false, so the attributes are checked only when the key
        // and IV are non-empty. A null mFileAttributes at that point throws NullPointerException.
        return (!this.mB64Key.isEmpty() && !this.mB64InitVector.isEmpty() && this.mFileAttributes.isValid());
    }

    protected SecureFileInfo(Parcel in) {
        mB64Key = in.readString();
        mB64InitVector = in.readString();
        mFileSize = in.readLong();
        // Uses SecureFileAttributes' class loader to rebuild the nested object, reading in the
        // same order that writeToParcel writes.
        mFileAttributes = in.readParcelable(SecureFileAttributes.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mB64Key);
        dest.writeString(mB64InitVector);
        dest.writeLong(mFileSize);
        // The nested attributes are written last with flags 0, matching the last read in the
        // Parcel constructor.
        dest.writeParcelable(mFileAttributes,0);
    }

    public static final Parcelable.Creator<SecureFileInfo> CREATOR = new Parcelable.Creator<SecureFileInfo>() {
        @Override
        public SecureFileInfo createFromParcel(Parcel in) {
            return new SecureFileInfo(in);
        }

        @Override
        public SecureFileInfo[] newArray(int size) {
            return new SecureFileInfo[size];
        }
    };
}
