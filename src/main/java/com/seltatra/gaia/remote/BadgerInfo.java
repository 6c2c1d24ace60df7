/*
 * Carries a package name and a badge count across process boundaries as a Parcelable.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A guest app's badge count.
 */
public class BadgerInfo implements Parcelable {
    public String packageName;
    public int badgerCount;

    public BadgerInfo(String packageName, int badgerCount) {
        this.packageName = packageName;
        this.badgerCount = badgerCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: string first, then int.
        dest.writeString(packageName);
        dest.writeInt(badgerCount);
    }

    public static final Creator<BadgerInfo> CREATOR = new Creator<BadgerInfo>() {
        @Override
        public BadgerInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so readString runs before readInt, matching
            // writeToParcel.
            return new BadgerInfo(in.readString(), in.readInt());
        }

        @Override
        public BadgerInfo[] newArray(int size) {
            return new BadgerInfo[size];
        }
    };
}
