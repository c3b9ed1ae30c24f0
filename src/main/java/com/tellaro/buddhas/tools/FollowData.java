/*
 * Carries one followed user's record as public fields and moves it across Parcel boundaries.
 * Instances come from the full constructor or, through CREATOR, from a Parcel. The private Parcel
 * constructor reads the fields in the order writeToParcel writes them.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowData implements Parcelable {
    public int id;

    public String username;

    public String nickname;

    public int usertype;

    public String picurl;

    public int userlevel;

    public int grade;

    public int gradeicon;

    public int ispush;

    public String guanchan_number;

    public int liveid;

    public String groupid;

    public String play_url;

    public int screen_mode;

    public int avatarLight;

    /**
     * Stores each argument as given, with no checks.
     */
    public FollowData(int id, String username, String nickname, int usertype, String picurl,
                      int userlevel, int grade, int gradeicon, int ispush, String guanchan_number,
                      int liveid, String groupid, String play_url, int screen_mode, int avatarLight) {
        this.id = id;
        this.username = username;
        this.nickname = nickname;
        this.usertype = usertype;
        this.picurl = picurl;
        this.userlevel = userlevel;
        this.grade = grade;
        this.gradeicon = gradeicon;
        this.ispush = ispush;
        this.guanchan_number = guanchan_number;
        this.liveid = liveid;
        this.groupid = groupid;
        this.play_url = play_url;
        this.screen_mode = screen_mode;
        this.avatarLight = avatarLight;
    }

    /**
     * Private, so parcels are read only through CREATOR. A new field must be read here at the same
     * spot where writeToParcel writes it, or each later value lands in the wrong field.
     */
    private FollowData(Parcel in) {
        id = in.readInt();
        username = in.readString();
        nickname = in.readString();
        usertype = in.readInt();
        picurl = in.readString();
        userlevel = in.readInt();
        grade = in.readInt();
        gradeicon = in.readInt();
        ispush = in.readInt();
        guanchan_number = in.readString();
        liveid = in.readInt();
        groupid = in.readString();
        play_url = in.readString();
        screen_mode = in.readInt();
        avatarLight = in.readInt();
    }

    /**
     * Strings may be null, and writeString and readString carry null through unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeInt(usertype);
        dest.writeString(picurl);
        dest.writeInt(userlevel);
        dest.writeInt(grade);
        dest.writeInt(gradeicon);
        dest.writeInt(ispush);
        dest.writeString(guanchan_number);
        dest.writeInt(liveid);
        dest.writeString(groupid);
        dest.writeString(play_url);
        dest.writeInt(screen_mode);
        dest.writeInt(avatarLight);
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The short name Creator works because this class implements Parcelable. Bundles and Intents
     * need this field to rebuild the type.
     */
    public static final Creator<FollowData> CREATOR = new Creator<FollowData>() {
        @Override
        public FollowData createFromParcel(Parcel in) {
            return new FollowData(in);
        }

        @Override
        public FollowData[] newArray(int size) {
            return new FollowData[size];
        }
    };
}
