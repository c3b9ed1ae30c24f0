/*
 * Holds one post in a feed together with its pictures, function entries and comments, and carries
 * it across Parcel boundaries. Objects are built empty, from the full constructor, or from a
 * Parcel through CREATOR. DynamicChildAdapter reads commentList directly and DynamicImageAdapter
 * reads pic_list directly, while the getters and setters expose the same fields. writeToParcel and
 * the Parcel constructor must match field by field, and the nested FunctionObject and
 * DynamicChildObject lists go through their own CREATORs.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DynamicGroupObject implements Parcelable {

    public int dynamic_id;

    public String content;

    public int uid;

    public int avatarLight;

    public String nickname;

    public String picurl;

    public int pic_type;

    /**
     * DynamicImageAdapter takes its tile count from this list's size and uses size 1 to pick the
     * larger single-picture layout, so the list must be non-null while that adapter is bound.
     */
    public List<String> pic_list;

    /**
     * Parcelled as a typed list through FunctionObject.CREATOR.
     */
    public List<FunctionObject> functionList;

    public int share_num;

    public int comment_num;

    public int praise_num;

    public int is_praise;

    public int update_comment_num;

    public String create_time;

    public int user_identification;

    public int redirect_type;

    public int temple_id;

    public String type_name;

    /**
     * DynamicChildAdapter reads rows from this list by position and calls size on it, so the list
     * must be non-null while that adapter is bound.
     */
    public List<DynamicChildObject> commentList;

    public int dynamic_manage;

    public int is_stick;

    public String type_string;

    /**
     * Leaves every field at its default: ints are 0, and strings and lists are null. Callers must
     * set pic_list and commentList before handing the object to the adapters.
     */
    public DynamicGroupObject() { }

    /**
     * Keeps the passed lists by reference, so later changes the caller makes to them appear here
     * and in any adapter holding this object.
     */
    public DynamicGroupObject(int dynamic_id, String content, int uid, int avatarLight, String nickname,
                              String picurl, int pic_type, List<String> pic_list, List<FunctionObject> functionList, int share_num, int comment_num,
                              int praise_num, int is_praise, int update_comment_num, String create_time, int user_identification,
                              int redirect_type, int temple_id, String type_name, List<DynamicChildObject> commentList, int dynamic_manage,
                              int is_stick, String type_string) {
        this.dynamic_id = dynamic_id;
        this.content = content;
        this.uid = uid;
        this.avatarLight = avatarLight;
        this.nickname = nickname;
        this.picurl = picurl;
        this.pic_type = pic_type;
        this.pic_list = pic_list;
        this.functionList = functionList;
        this.share_num = share_num;
        this.comment_num = comment_num;
        this.praise_num = praise_num;
        this.is_praise = is_praise;
        this.update_comment_num = update_comment_num;
        this.create_time = create_time;
        this.user_identification = user_identification;
        this.redirect_type = redirect_type;
        this.temple_id = temple_id;
        this.type_name = type_name;
        this.commentList = commentList;
        this.dynamic_manage = dynamic_manage;
        this.is_stick = is_stick;
        this.type_string = type_string;
    }

    /**
     * The accessors below read and write the public fields with no checks or copies. A list getter
     * returns the live list.
     */
    public int getDynamic_id() {
        return dynamic_id;
    }

    public void setDynamic_id(int dynamic_id) {
        this.dynamic_id = dynamic_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAvatarLight() {
        return avatarLight;
    }

    public void setAvatarLight(int avatarLight) {
        this.avatarLight = avatarLight;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public int getPic_type() {
        return pic_type;
    }

    public void setPic_type(int pic_type) {
        this.pic_type = pic_type;
    }

    public List<String> getPic_list() {
        return pic_list;
    }

    /**
     * DynamicImageAdapter keeps a reference to this group, so a new list set here appears only
     * when that adapter next binds, for example after updateImageData or notifyDataSetChanged.
     */
    public void setPic_list(List<String> pic_list) {
        this.pic_list = pic_list;
    }

    public List<FunctionObject> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<FunctionObject> functionList) {
        this.functionList = functionList;
    }

    public int getShare_num() {
        return share_num;
    }

    public void setShare_num(int share_num) {
        this.share_num = share_num;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public int getPraise_num() {
        return praise_num;
    }

    public void setPraise_num(int praise_num) {
        this.praise_num = praise_num;
    }

    public int getIs_praise() {
        return is_praise;
    }

    public void setIs_praise(int is_praise) {
        this.is_praise = is_praise;
    }

    public int getUpdate_comment_num() {
        return update_comment_num;
    }

    public void setUpdate_comment_num(int update_comment_num) {
        this.update_comment_num = update_comment_num;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getUser_identification() {
        return user_identification;
    }

    public void setUser_identification(int user_identification) {
        this.user_identification = user_identification;
    }

    public int getRedirect_type() {
        return redirect_type;
    }

    public void setRedirect_type(int redirect_type) {
        this.redirect_type = redirect_type;
    }

    public int getTemple_id() {
        return temple_id;
    }

    public void setTemple_id(int temple_id) {
        this.temple_id = temple_id;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public List<DynamicChildObject> getCommentList() {
        return commentList;
    }

    /**
     * DynamicChildAdapter reads commentList on each getCount and getView call, so swapping the
     * list needs notifyDataSetChanged on that adapter before it redraws.
     */
    public void setCommentList(List<DynamicChildObject> commentList) {
        this.commentList = commentList;
    }

    public int getDynamic_manage() {
        return dynamic_manage;
    }

    public void setDynamic_manage(int dynamic_manage) {
        this.dynamic_manage = dynamic_manage;
    }

    public int getIs_stick() {
        return is_stick;
    }

    public void setIs_stick(int is_stick) {
        this.is_stick = is_stick;
    }

    public String getType_string() {
        return type_string;
    }

    public void setType_string(String type_string) {
        this.type_string = type_string;
    }

    /**
     * Reads fields in the order writeToParcel writes them. A null list written by writeStringList
     * or writeTypedList comes back as null, not as an empty list.
     */
    public DynamicGroupObject(Parcel in) {
        dynamic_id = in.readInt();
        content = in.readString();
        uid = in.readInt();
        avatarLight = in.readInt();
        nickname = in.readString();
        picurl = in.readString();
        pic_type = in.readInt();
        pic_list = in.createStringArrayList();
        // Each element is rebuilt by FunctionObject's own Parcel constructor, which must match
        // that class's writeToParcel.
        functionList = in.createTypedArrayList(FunctionObject.CREATOR);
        share_num = in.readInt();
        comment_num = in.readInt();
        praise_num = in.readInt();
        is_praise = in.readInt();
        update_comment_num = in.readInt();
        create_time = in.readString();
        user_identification = in.readInt();
        redirect_type = in.readInt();
        temple_id = in.readInt();
        type_name = in.readString();
        // Nested comments are rebuilt the same way through DynamicChildObject.CREATOR.
        commentList = in.createTypedArrayList(DynamicChildObject.CREATOR);
        dynamic_manage = in.readInt();
        is_stick = in.readInt();
        type_string = in.readString();
    }

    /**
     * Writes in the order the Parcel constructor reads. A new field must go at the same spot in
     * both methods, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dynamic_id);
        dest.writeString(content);
        dest.writeInt(uid);
        dest.writeInt(avatarLight);
        dest.writeString(nickname);
        dest.writeString(picurl);
        dest.writeInt(pic_type);
        dest.writeStringList(pic_list);
        dest.writeTypedList(functionList);
        dest.writeInt(share_num);
        dest.writeInt(comment_num);
        dest.writeInt(praise_num);
        dest.writeInt(is_praise);
        dest.writeInt(update_comment_num);
        dest.writeString(create_time);
        dest.writeInt(user_identification);
        dest.writeInt(redirect_type);
        dest.writeInt(temple_id);
        dest.writeString(type_name);
        // writeTypedList calls each DynamicChildObject's writeToParcel in turn.
        dest.writeTypedList(commentList);
        dest.writeInt(dynamic_manage);
        dest.writeInt(is_stick);
        dest.writeString(type_string);
    }

    /**
     * Zero means no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a public static field of this name, and Intents, Bundles and enclosing
     * parcels use it to rebuild this type.
     */
    public static final Parcelable.Creator<DynamicGroupObject> CREATOR = new Parcelable.Creator<DynamicGroupObject>() {
        @Override
        public DynamicGroupObject createFromParcel(Parcel source) {
            return new DynamicGroupObject(source);
        }

        @Override
        public DynamicGroupObject[] newArray(int size) {
            return new DynamicGroupObject[size];
        }
    };

}
