/*
 * Holds one APK file's path and whether it is removable, and writes both to a Parcel so lists of
 * them can travel in Intent extras.
 */
package com.zenlerel.appmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class APK implements Parcelable {

    public String  path;
    public boolean isRemovable;

    public APK(String path , boolean isRemovable){
        this.path = path;
        this.isRemovable = isRemovable;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; any non-zero byte reads back as
     * true.
     */
    protected APK(Parcel in) {
        path        = in.readString();
        isRemovable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (isRemovable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<APK> CREATOR = new Creator<APK>() {
        @Override
        public APK createFromParcel(Parcel in) {
            return new APK(in);
        }

        @Override
        public APK[] newArray(int size) {
            return new APK[size];
        }
    };
}
