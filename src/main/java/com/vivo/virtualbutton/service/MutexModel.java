/*
 * Carries the key strip description across a Binder call as a Parcelable: writeToParcel writes the
 * five fields, and CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.vivo.virtualbutton.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The virtual button service's description of the key strip: keyType 0 none, 1 virtual key
 * (position and height along the long axis), 2 capacity key (capacityKeyInfo holds its sizes,
 * comma separated); area 0 or 1 tells which screen half it sits on. Fields travel in the order
 * they are declared.
 */
public class MutexModel implements Parcelable {
    public int keyType;
    public int position;
    public int height;
    public int area;
    public String capacityKeyInfo;

    public static final Creator<MutexModel> CREATOR = new Creator<MutexModel>() {
        @Override
        public MutexModel createFromParcel(Parcel in) {
            return new MutexModel(in);
        }

        @Override
        public MutexModel[] newArray(int size) {
            return new MutexModel[size];
        }
    };

    public MutexModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added to one side must be added at
     * the same place on the other, or every later value is read from the wrong slot.
     */
    protected MutexModel(Parcel in) {
        keyType = in.readInt();
        position = in.readInt();
        height = in.readInt();
        area = in.readInt();
        // A null capacityKeyInfo written by writeString comes back as null.
        capacityKeyInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyType);
        dest.writeInt(position);
        dest.writeInt(height);
        dest.writeInt(area);
        dest.writeString(capacityKeyInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
