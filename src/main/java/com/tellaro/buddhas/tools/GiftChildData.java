/*
 * Holds one gift entry: its icon, price, corner mark, animation URLs for portrait and landscape,
 * nested liansong entries, and, for giftType 1, a count and an end time. Instances travel through
 * a Parcel, so writeToParcel and the Parcel constructor must use the same field order.
 * animate_file_path, animate_file_h_path, giftSelect and loader_progress are not written to the
 * Parcel. A copy rebuilt from a Parcel therefore gets them from the field initializers: "" paths,
 * unselected, and progress 0.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GiftChildData implements Parcelable {
    /**
     * A value of 1 makes the grid cell show gitfNums and gitfEndTime; any other value shows the
     * price instead.
     */
    public int giftType = 0;
    public boolean giftSelect = false;
    public int id, price,corner_mark,gitfNums;
    public int is_animate,is_online;
    /**
     * Drives the grid's circular loader, which is visible only while the value is strictly between
     * 0 and 100. Every constructor sets it to 0, and the adapter's download callback only ever
     * raises it.
     */
    public int loader_progress = 0;
    public List<GiftThirdData> liansonglist;
    public String name, face, multiple, desccontent, animate_type;
    /**
     * Local paths of downloaded animation files. An empty path counts as not yet downloaded when
     * the grid's click handler tests it with TextUtils.isEmpty.
     */
    public String animate_file,animate_file_h,animate_file_path = "",animate_file_h_path = "";
    public String gitfEndTime;

    /**
     * gitfNums stays 0 and gitfEndTime stays null here; only the longer constructor sets them.
     */
    public GiftChildData(int id,String name,String face,int price,
                         int is_animate,
                         int is_online,
                         String multiple,
                         String desccontent,
                         String animate_type,
                         String animate_file,
                         String animate_file_h,
                         int corner_mark,
                         List<GiftThirdData> liansonglist,int giftType) {
        this.id = id;
        this.name = name;
        this.face = face;
        this.price = price;
        this.is_animate = is_animate;
        this.is_online = is_online;
        this.multiple = multiple;
        this.desccontent = desccontent;
        this.animate_type = animate_type;
        this.animate_file = animate_file;
        this.animate_file_h = animate_file_h;
        // Local paths start empty even when the URLs are set, so the grid treats both orientation
        // files as missing until a download finishes.
        this.animate_file_path = "";
        this.animate_file_h_path = "";
        this.corner_mark = corner_mark;
        this.liansonglist = liansonglist;
        this.giftType = giftType;
        this.loader_progress = 0;
    }

    public GiftChildData(int id,String name,String face,int price,
                         int is_animate,
                         int is_online,
                         String multiple,
                         String desccontent,
                         String animate_type,
                         String animate_file,
                         String animate_file_h,
                         int corner_mark,
                         List<GiftThirdData> liansonglist,int giftType,int gitfNums,String gitfEndTime) {
        this.id = id;
        this.name = name;
        this.face = face;
        this.price = price;
        this.is_animate = is_animate;
        this.is_online = is_online;
        this.multiple = multiple;
        this.desccontent = desccontent;
        this.animate_type = animate_type;
        this.animate_file = animate_file;
        this.animate_file_h = animate_file_h;
        this.animate_file_path = "";
        this.animate_file_h_path = "";
        this.corner_mark = corner_mark;
        this.liansonglist = liansonglist;
        this.giftType = giftType;
        this.gitfNums = gitfNums;
        this.gitfEndTime = gitfEndTime;
        this.loader_progress = 0;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving one field in either
     * method misreads every field after it.
     */
    public GiftChildData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        face = in.readString();
        price = in.readInt();
        is_animate = in.readInt();
        is_online = in.readInt();
        multiple = in.readString();
        desccontent = in.readString();
        animate_type = in.readString();
        animate_file = in.readString();
        animate_file_h = in.readString();
        corner_mark = in.readInt();
        // readTypedList fills an existing list
        liansonglist = new ArrayList<>();
        in.readTypedList(liansonglist,GiftThirdData.CREATOR);
        gitfNums = in.readInt();
        gitfEndTime = in.readString();
        giftType = in.readInt();
    }

    /**
     * Lets Parcel rebuild instances, including the elements of GiftGroupData.childlist read with
     * readTypedList.
     */
    public static final Creator<GiftChildData> CREATOR = new Creator<GiftChildData>() {
        @Override
        public GiftChildData createFromParcel(Parcel in) {
            return new GiftChildData(in);
        }

        @Override
        public GiftChildData[] newArray(int size) {
            return new GiftChildData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(face);
        parcel.writeInt(price);
        parcel.writeInt(is_animate);
        parcel.writeInt(is_online);
        parcel.writeString(multiple);
        parcel.writeString(desccontent);
        parcel.writeString(animate_type);
        parcel.writeString(animate_file);
        parcel.writeString(animate_file_h);
        parcel.writeInt(corner_mark);
        // Written between corner_mark and gitfNums, the same position at which the Parcel
        // constructor calls readTypedList.
        parcel.writeTypedList(liansonglist);
        parcel.writeInt(gitfNums);
        parcel.writeString(gitfEndTime);
        parcel.writeInt(giftType);
    }
}
