/*
 * Holds one user entry: identity and level numbers, a nickname and picture URL, an amount, and the
 * live session fields (liveid, groupid, play_url, screen_mode). It travels between Android
 * components as a Parcel. writeToParcel writes the fourteen fields in a fixed order, and the
 * private Parcel constructor, reached only through CREATOR, reads them back in that same order.
 * Parcel stores no field names, so the two lists must change together; one reordered or missing
 * read shifts every later value into the wrong field. describeContents returns 0 because no file
 * descriptors are written.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class IntimityData implements Parcelable {
    public int id;
    public String nickname;
    public int usertype;
    public int userlevel;
    public int grade;
    public int gradeicon;
    public String picurl;
    public int amount;
    public String guanchan_number;
    public int liveid;
    public String groupid;
    public String play_url;
    public int screen_mode;
    public int avatarLight;

    public IntimityData(int id, String nickname, int usertype, int userlevel, int grade, int gradeicon, String picurl, int amount, String guanchan_number, int liveid, String groupid, String play_url, int screen_mode, int avatarLight) {
        this.id = id;
        this.nickname = nickname;
        this.usertype = usertype;
        this.userlevel = userlevel;
        this.grade = grade;
        this.gradeicon = gradeicon;
        this.picurl = picurl;
        this.amount = amount;
        this.guanchan_number = guanchan_number;
        this.liveid = liveid;
        this.groupid = groupid;
        this.play_url = play_url;
        this.screen_mode = screen_mode;
        this.avatarLight = avatarLight;
    }

    /**
     * Private, so the framework builds instances from a parcel only through CREATOR. Each read
     * mirrors the matching write in writeToParcel, for example nickname is the second value and is
     * read as a String.
     */
    private IntimityData(Parcel parcel) {
        this.id = parcel.readInt();
        this.nickname = parcel.readString();
        this.usertype = parcel.readInt();
        this.userlevel = parcel.readInt();
        this.grade = parcel.readInt();
        this.gradeicon = parcel.readInt();
        this.picurl = parcel.readString();
        this.amount = parcel.readInt();
        this.guanchan_number = parcel.readString();
        this.liveid = parcel.readInt();
        this.groupid = parcel.readString();
        this.play_url = parcel.readString();
        this.screen_mode = parcel.readInt();
        this.avatarLight = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework finds this static field by its name, CREATOR, when it rebuilds objects
     * from a parcel. newArray only returns a typed array of nulls of the requested length.
     */
    public static final Creator<IntimityData> CREATOR = new Creator<IntimityData>() {
        @Override
        public IntimityData createFromParcel(Parcel in) {
            return new IntimityData(in);
        }

        @Override
        public IntimityData[] newArray(int i) {
            return new IntimityData[i];
        }
    };

    /**
     * The flags argument is ignored. Nulls are kept because writeString accepts null and
     * readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.nickname);
        dest.writeInt(this.usertype);
        dest.writeInt(this.userlevel);
        dest.writeInt(this.grade);
        dest.writeInt(this.gradeicon);
        dest.writeString(this.picurl);
        dest.writeInt(this.amount);
        dest.writeString(this.guanchan_number);
        dest.writeInt(this.liveid);
        dest.writeString(this.groupid);
        dest.writeString(this.play_url);
        dest.writeInt(this.screen_mode);
        dest.writeInt(this.avatarLight);
    }
}
