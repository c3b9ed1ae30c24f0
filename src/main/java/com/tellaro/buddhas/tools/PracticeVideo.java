/*
 * Holds a video id, title, cover URL and view count, and parcels them as one int and then three
 * Strings in a shared order.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class PracticeVideo implements Parcelable {
    public int vid;
    public String title;
    public String cover_url;
    public String views;

    public PracticeVideo(int vid, String title, String cover_url, String views) {
        this.vid = vid;
        this.title = title;
        this.cover_url = cover_url;
        this.views = views;
    }

    /**
     * views is a String both in memory and in the parcel. The reads follow writeToParcel field for
     * field.
     */
    public PracticeVideo(Parcel parcel) {
        this.vid = parcel.readInt();
        this.title = parcel.readString();
        this.cover_url = parcel.readString();
        this.views = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.vid);
        parcel.writeString(this.title);
        parcel.writeString(this.cover_url);
        parcel.writeString(this.views);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PracticeVideo> CREATOR = new Creator<PracticeVideo>() {
        @Override
        public PracticeVideo createFromParcel(Parcel in) {
            return new PracticeVideo(in);
        }

        @Override
        public PracticeVideo[] newArray(int i) {
            return new PracticeVideo[i];
        }
    };
}
