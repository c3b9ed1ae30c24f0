/*
 * Pairs a picture URL with a func string and moves the pair across Parcel boundaries.
 * DynamicGroupObject parcels lists of these through CREATOR.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class FunctionObject implements Parcelable {

    public String pic_url;

    public String func;

    public FunctionObject(String pic_url, String func) {
        this.pic_url = pic_url;
        this.func = func;
    }

    /**
     * Reads pic_url and then func, matching the order in writeToParcel. Swapping either line swaps
     * the two values.
     */
    public FunctionObject(Parcel in) {
        pic_url = in.readString();
        func = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pic_url);
        dest.writeString(func);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FunctionObject> CREATOR = new Parcelable.Creator<FunctionObject>() {
        @Override
        public FunctionObject createFromParcel(Parcel source) {
            return new FunctionObject(source);
        }

        @Override
        public FunctionObject[] newArray(int size) {
            return new FunctionObject[size];
        }
    };

}
