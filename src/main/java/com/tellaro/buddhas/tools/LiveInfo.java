/*
 * Plain in-memory record for one live session: its ids, host names, picture and cover URLs, viewer
 * count, group id, play URL, creation time and screen mode, plus a selection flag. The fields are
 * package-private, so classes in this package can read and write them directly without using the
 * accessors. Unlike the Parcelable classes beside it, it has no parcel or serialization support.
 * Every accessor only returns or assigns one field and does no validation or conversion.
 */
package com.tellaro.buddhas.tools;

public class LiveInfo {
    int liveid;
    String name;
    int uid;
    String username;
    String nickname;
    String picurl;
    String file_id;
    String frontcover;
    int viewer_count;
    String groupid;
    int type;
    String location;
    String play_url;
    /**
     * Kept as the String it was given; nothing here parses or orders it as a time.
     */
    String create_time;
    String guanchan_number;
    int screen_mode;
    /**
     * Starts false in the constructor and changes only through setSelected or direct access from
     * the same package. No other field depends on it.
     */
    boolean isSelected;

    /**
     * Copies all sixteen arguments unchanged, so null Strings stay null. isSelected is the one
     * field that is not a parameter.
     */
    public LiveInfo(int liveid, String name, int uid, String username, String nickname, String picurl, String file_id, String frontcover, int viewer_count, String groupid, int type, String location, String play_url, String create_time, String guanchan_number, int screen_mode) {
        this.liveid = liveid;
        this.name = name;
        this.uid = uid;
        this.username = username;
        this.nickname = nickname;
        this.picurl = picurl;
        this.file_id = file_id;
        this.frontcover = frontcover;
        this.viewer_count = viewer_count;
        this.groupid = groupid;
        this.type = type;
        this.location = location;
        this.play_url = play_url;
        this.create_time = create_time;
        this.guanchan_number = guanchan_number;
        this.screen_mode = screen_mode;
        isSelected = false;
    }

    public int getLiveid() {
        return liveid;
    }

    public void setLiveid(int liveid) {
        this.liveid = liveid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getFrontcover() {
        return frontcover;
    }

    public void setFrontcover(String frontcover) {
        this.frontcover = frontcover;
    }

    public int getViewer_count() {
        return viewer_count;
    }

    public void setViewer_count(int viewer_count) {
        this.viewer_count = viewer_count;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getGuanchan_number() {
        return guanchan_number;
    }

    public void setGuanchan_number(String guanchan_number) {
        this.guanchan_number = guanchan_number;
    }

    /**
     * Follows the bean convention for a boolean, so the accessor pair is isSelected/setSelected
     * rather than get/set.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getScreen_mode() {
        return screen_mode;
    }

    public void setScreen_mode(int screen_mode) {
        this.screen_mode = screen_mode;
    }
}
