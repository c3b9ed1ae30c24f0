/*
 * Holds a figure's id, name, picture URL and text content, and parcels them as one int followed by
 * three Strings. writeToParcel and the Parcel constructor keep the same order.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class PracticeFigure implements Parcelable {
    public int id;
    public String name;
    public String picurl;
    public String content;

    public PracticeFigure(int id, String name, String picurl, String content) {
        this.id = id;
        this.name = name;
        this.picurl = picurl;
        this.content = content;
    }

    /**
     * Reads the id first, then name, picurl and content. Swapping any two String reads would
     * silently exchange those fields, because all three are the same type.
     */
    public PracticeFigure(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.picurl = parcel.readString();
        this.content = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.picurl);
        parcel.writeString(this.content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PracticeFigure> CREATOR = new Creator<PracticeFigure>() {
        @Override
        public PracticeFigure createFromParcel(Parcel in) {
            return new PracticeFigure(in);
        }

        @Override
        public PracticeFigure[] newArray(int i) {
            return new PracticeFigure[i];
        }
    };
}
