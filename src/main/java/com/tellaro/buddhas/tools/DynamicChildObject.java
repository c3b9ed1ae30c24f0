/*
 * Holds one comment on a post and carries it across Parcel boundaries. Either constructor fills
 * the public fields. DynamicChildAdapter reads them to draw a comment row, and DynamicGroupObject
 * writes and reads lists of these through CREATOR.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class DynamicChildObject implements Parcelable {

    /**
     * Stores every value as given. No field is checked or defaulted.
     */
    public DynamicChildObject(int comment_id, String nickname, String picurl, String create_time,
                String content, int to_uid, String to_name, int userid, int user_identification,
                int avatarLight) {
        this.comment_id = comment_id;
        this.nickname = nickname;
        this.picurl = picurl;
        this.create_time = create_time;
        this.content = content;
        this.to_uid = to_uid;
        this.to_name = to_name;
        this.userid = userid;
        this.user_identification = user_identification;
        this.avatarLight = avatarLight;
    }

    public int comment_id;

    public String nickname;

    public String picurl;

    public String create_time;

    public String content;

    public int to_uid;

    /**
     * When this is empty or null, DynamicChildAdapter draws the content with no reply prefix.
     */
    public String to_name;

    /**
     * Compared with the current user's id to decide whether the row offers delete.
     */
    public int userid;

    public int user_identification;

    /**
     * Only the value 1 turns on the avatar cover in DynamicChildAdapter.
     */
    public int avatarLight;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method and not the other shifts every later value.
     */
    public DynamicChildObject(Parcel in) {
        comment_id = in.readInt();
        nickname = in.readString();
        picurl = in.readString();
        create_time = in.readString();
        content = in.readString();
        to_uid = in.readInt();
        to_name = in.readString();
        userid = in.readInt();
        user_identification = in.readInt();
        avatarLight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(comment_id);
        dest.writeString(nickname);
        dest.writeString(picurl);
        dest.writeString(create_time);
        dest.writeString(content);
        dest.writeInt(to_uid);
        dest.writeString(to_name);
        dest.writeInt(userid);
        dest.writeInt(user_identification);
        dest.writeInt(avatarLight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel.createTypedArrayList in DynamicGroupObject uses this to rebuild comment lists.
     */
    public static final Parcelable.Creator<DynamicChildObject> CREATOR = new Parcelable.Creator<DynamicChildObject>() {
        @Override
        public DynamicChildObject createFromParcel(Parcel source) {
            return new DynamicChildObject(source);
        }

        @Override
        public DynamicChildObject[] newArray(int size) {
            return new DynamicChildObject[size];
        }
    };

}
