/*
 * Holds the MD5, name and path of one gift resource file so it can be passed between Android
 * components as a Parcelable. CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.tellaro.buddhas.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 礼物资源对象
 */
public class GiftFileData implements Parcelable {
    /**
     * 礼物文件MD5值
     */
    public String fileMd5;
    /**
     * 文件名称
     */
    public String fileName;
    /**
     * 文件路径
     */
    public String filePath;

    public GiftFileData(String fileMd5, String fileName, String filePath) {
        this.fileMd5 = fileMd5;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * Reads the strings in the same order that writeToParcel writes them; changing one order
     * without the other would swap the fields.
     */
    public GiftFileData(Parcel in) {
        fileMd5 = in.readString();
        fileName = in.readString();
        filePath = in.readString();
    }

    public static final Creator<GiftFileData> CREATOR = new Creator<GiftFileData>() {
        @Override
        public GiftFileData createFromParcel(Parcel in) {
            return new GiftFileData(in);
        }

        @Override
        public GiftFileData[] newArray(int size) {
            return new GiftFileData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileMd5);
        dest.writeString(fileName);
        dest.writeString(filePath);
    }
}
