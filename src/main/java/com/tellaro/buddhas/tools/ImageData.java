/*
 * Carries a picture's URL, title and introduction across Intent or Bundle boundaries as a
 * Parcelable. Only the URL has a getter.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of a banner gallery, handed to the picture viewer as a parcelable list.
 */
public class ImageData implements Parcelable {

    private String imageUrl;
    private String title;
    private String introduce;

    public ImageData(String imageUrl, String title, String introduce) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.introduce = introduce;
    }

    /**
     * Fields are read back in the same order writeToParcel writes them. Changing one order without
     * the other would swap the strings.
     */
    protected ImageData(Parcel in) {
        imageUrl = in.readString();
        title = in.readString();
        introduce = in.readString();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(introduce);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
}
