/*
 * Holds one entry of a gift's "liansong" array as parsed by the gift loaders, plus three fields
 * for local state. It is Parcelable, so it can be passed between Android components. Only the ten
 * server fields travel through a Parcel, written and read in the same fixed order.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftThirdData implements Parcelable {
    public int liansong_id;
    public int nums;
    public String unit;
    public String nums_txt;
    public String desccontent;
    public String animate_type;
    public String animate_file;
    public String animate_file_h;
    public int is_animate;
    public int is_online;

    /**
     * Local state that is neither set from JSON nor written to the Parcel. A copy made from a
     * Parcel starts with false and with empty paths from these initialisers.
     */
    public boolean thirdSelect = false;
    public String animate_file_path = "";
    public String animate_file_h_path = "";

    public GiftThirdData(int liansong_id, int nums, String unit, String nums_txt, String desccontent, String animate_type, String animate_file, String animate_file_h, int is_animate, int is_online) {
        this.liansong_id = liansong_id;
        this.nums = nums;
        this.unit = unit;
        this.nums_txt = nums_txt;
        this.desccontent = desccontent;
        this.animate_type = animate_type;
        this.animate_file = animate_file;
        this.animate_file_h = animate_file_h;
        this.is_animate = is_animate;
        this.is_online = is_online;

        this.animate_file_path = "";
        this.animate_file_h_path = "";
    }

    /**
     * Reads must follow exactly the order writeToParcel writes. Swapping two reads of the same
     * type would silently mix values, for example unit and nums_txt.
     */
    public GiftThirdData(Parcel in) {
        this.liansong_id = in.readInt();
        this.nums = in.readInt();
        this.unit = in.readString();
        this.nums_txt = in.readString();
        this.desccontent = in.readString();
        this.animate_type = in.readString();
        this.animate_file = in.readString();
        this.animate_file_h = in.readString();
        this.is_animate = in.readInt();
        this.is_online = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.liansong_id);
        dest.writeInt(this.nums);
        dest.writeString(this.unit);
        dest.writeString(this.nums_txt);
        dest.writeString(this.desccontent);
        dest.writeString(this.animate_type);
        dest.writeString(this.animate_file);
        dest.writeString(this.animate_file_h);
        dest.writeInt(this.is_animate);
        dest.writeInt(this.is_online);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this field so that Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<GiftThirdData> CREATOR = new Creator<GiftThirdData>() {
        @Override
        public GiftThirdData createFromParcel(Parcel in) {
            return new GiftThirdData(in);
        }

        @Override
        public GiftThirdData[] newArray(int size) {
            return new GiftThirdData[size];
        }
    };
}
