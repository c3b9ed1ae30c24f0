/*
 * Carries the local paths and remote URLs of an image and a video, a sendKey and a pathType, and
 * moves them between Android components as a Parcel. Objects start empty from the no-arg
 * constructor and are filled through setters, or they are rebuilt from a parcel. writeToParcel
 * writes five Strings and then the int, matching the Parcel constructor.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadImageObject implements Parcelable {
    private String imagePath;
    private String imageUrl;
    private String videoPath;
    private String videoUrl;
    private String sendKey;
    /**
     * Defaults to 1 only for objects from the no-arg constructor. A parcel overwrites it with
     * whatever value was written.
     */
    private int pathType = 1;

    /**
     * Leaves all five Strings null. Those nulls survive a parcel round trip, because writeString
     * accepts null and readString returns it.
     */
    public UploadImageObject() {

    }

    /**
     * Reads five Strings then pathType, the same order writeToParcel writes them.
     */
    public UploadImageObject(Parcel parcel) {
        this.imagePath = parcel.readString();
        this.imageUrl = parcel.readString();
        this.videoPath = parcel.readString();
        this.videoUrl = parcel.readString();
        this.sendKey = parcel.readString();
        this.pathType = parcel.readInt();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getSendKey() {
        return sendKey;
    }

    public void setSendKey(String sendKey) {
        this.sendKey = sendKey;
    }

    public int getPathType() {
        return pathType;
    }

    public void setPathType(int pathType) {
        this.pathType = pathType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. pathType goes last and must stay last, to match the read in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imagePath);
        dest.writeString(this.imageUrl);
        dest.writeString(this.videoPath);
        dest.writeString(this.videoUrl);
        dest.writeString(this.sendKey);
        dest.writeInt(this.pathType);
    }

    public static final Creator<UploadImageObject> CREATOR = new Creator<UploadImageObject>() {
        @Override
        public UploadImageObject createFromParcel(Parcel in) {
            return new UploadImageObject(in);
        }

        @Override
        public UploadImageObject[] newArray(int i) {
            return new UploadImageObject[i];
        }
    };
}
