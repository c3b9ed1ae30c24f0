/*
 * Carries one entry's live id, user id, names, picture URL, idiograph text and booking values
 * between Android components by writing them to a Parcel and rebuilding them through CREATOR.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class BespeakObject implements Parcelable {
    public int liveid;
    public int uid;
    public String username;
    public String nickname;
    public String picurl;
    public String idiograph;
    public int booking;
    public int booking_nums;

    public BespeakObject(int liveid, int uid, String username, String nickname, String picurl, String idiograph,
                         int booking, int booking_nums){
        this.liveid = liveid;
        this.uid = uid;
        this.username = username;
        this.nickname = nickname;
        this.picurl = picurl;
        this.idiograph = idiograph;
        this.booking = booking;
        this.booking_nums = booking_nums;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (int, int, four strings, int,
     * int); changing one order without the other shifts every later field.
     */
    private BespeakObject( Parcel in){
        liveid = in.readInt();
        uid = in.readInt();
        username = in.readString();
        nickname = in.readString();
        picurl = in.readString();
        idiograph = in.readString();
        booking = in.readInt();
        booking_nums = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(liveid);
        dest.writeInt(uid);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(picurl);
        dest.writeString(idiograph);
        dest.writeInt(booking);
        dest.writeInt(booking_nums);
    }

    /**
     * Android uses this static field named CREATOR to rebuild objects and arrays from a Parcel;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<BespeakObject> CREATOR = new Parcelable.Creator<BespeakObject>() {
        @Override
        public BespeakObject createFromParcel(Parcel source) {
            return new BespeakObject(source);
        }

        @Override
        public BespeakObject[] newArray(int size) {
            return new BespeakObject[size];
        }
    };
}
