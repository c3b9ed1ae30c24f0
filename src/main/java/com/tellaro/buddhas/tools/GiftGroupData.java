/*
 * Groups gift entries under a category id and name. A list of these groups is the App's stored
 * gift list that the grid adapter updates after downloads. Instances travel through a Parcel,
 * which holds cateid, then name, then the child list in that order.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GiftGroupData implements Parcelable {
    public int cateid;
    public String name;

    public List<GiftChildData> childlist;

    public GiftGroupData(int cateid,String name,List<GiftChildData> childList) {
        this.cateid = cateid;
        this.name = name;
        this.childlist = childList;
    }

    /**
     * Gives childlist an empty list so the Parcel constructor can fill it with readTypedList.
     */
    private GiftGroupData() {
        childlist = new ArrayList<>();
    }



    public GiftGroupData(Parcel in) {
        this();
        cateid = in.readInt();
        name = in.readString();
        // Must stay last and match the position of writeTypedList in writeToParcel.
        in.readTypedList(childlist,GiftChildData.CREATOR);
    }

    public static final Creator<GiftGroupData> CREATOR = new Creator<GiftGroupData>() {
        @Override
        public GiftGroupData createFromParcel(Parcel in) {
            return new GiftGroupData(in);
        }

        @Override
        public GiftGroupData[] newArray(int size) {
            return new GiftGroupData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(cateid);
        parcel.writeString(name);
        parcel.writeTypedList(childlist);
    }
}
