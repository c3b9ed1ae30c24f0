/*
 * Holds a user's account and profile fields and carries them between Android components as a
 * Parcelable. Values come either from the field-by-field constructor or from a Parcel that CREATOR
 * reads. writeToParcel writes the fields in the same fixed order in which the Parcel constructor
 * reads them back. toString renders the fields as a JSON string. infoPercent is handled
 * differently from the other fields: the main constructor leaves it at 0 and toString omits it,
 * but parcelling carries it.
 */
package com.tellaro.buddhas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserData implements Parcelable {
	private int userid;
	private String username;
	private String token;
	private int usertype;
	private int accounttype;
	private int userlevel;
	private int grade;
	private int gradeicon;
	private int templetype;
	private int authtype;
	private String userphoto;
	private String nickname;
	private String anchorname;
	private String anchorcover;
	private String useridiograph;
	private String brief;
	private String userphone;
	private String guanNumber;
	/**
	 * Not set by the main constructor, so it stays 0 until setInfoPercent is called; it is written
	 * and read last in the parcel.
	 */
	private int infoPercent;

	/**
	 * Takes every field except infoPercent, which keeps its default of 0.
	 */
	public UserData(int userid, String username, String token, int usertype, int accounttype, int userlevel, int grade, int gradeicon, int templetype,
			int authtype, String userphoto, String nickname, String anchorname, String anchorcover, String useridiograph, String brief, String userphone, String guanNumber) {
		this.userid = userid;
		this.username = username;
		this.token = token;
		this.usertype = usertype;
		this.accounttype = accounttype;
		this.userlevel = userlevel;
		this.grade = grade;
		this.gradeicon = gradeicon;
		this.templetype = templetype;
		this.authtype = authtype;
		this.userphoto = userphoto;
		this.nickname = nickname;
		this.anchorname = anchorname;
		this.anchorcover = anchorcover;
		this.useridiograph = useridiograph;
		this.brief = brief;
		this.userphone = userphone;
		this.guanNumber = guanNumber;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. If a field is added, removed or moved in
	 * one method and not the other, every later value shifts; for example, a String would be read
	 * where an int was written.
	 */
	public UserData(Parcel in) {
		userid = in.readInt();
		username = in.readString();
		token = in.readString();
		usertype = in.readInt();
		accounttype = in.readInt();
		userlevel = in.readInt();
		grade = in.readInt();
		gradeicon = in.readInt();
		templetype = in.readInt();
		authtype = in.readInt();
		userphoto = in.readString();
		nickname = in.readString();
		anchorname = in.readString();
		anchorcover = in.readString();
		useridiograph = in.readString();
		brief = in.readString();
		userphone = in.readString();
		guanNumber = in.readString();
		infoPercent = in.readInt();
	}

	public int getUserid() {
		return userid;
	}

	/**
	 * Package-private, unlike most setters, so only classes in this package can change the id;
	 * setUsername below is restricted the same way.
	 */
	void setUserid(int userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public int getAccounttype() {
		return accounttype;
	}

	public void setAccounttype(int accounttype) {
		this.accounttype = accounttype;
	}

	public int getUserlevel() {
		return userlevel;
	}

	public void setUserlevel(int userlevel) {
		this.userlevel = userlevel;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getGradeicon() {
		return gradeicon;
	}

	public void setGradeicon(int gradeicon) {
		this.gradeicon = gradeicon;
	}

	public int getTempletype() {
		return templetype;
	}

	public void setTempletype(int templetype) {
		this.templetype = templetype;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	public String getUserphoto() {
		return userphoto;
	}

	public void setUserphoto(String userphoto) {
		this.userphoto = userphoto;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAnchorname() {
		return anchorname;
	}

	public void setAnchorname(String anchorname) {
		this.anchorname = anchorname;
	}

	public String getAnchorcover() {
		return anchorcover;
	}

	public void setAnchorcover(String anchorcover) {
		this.anchorcover = anchorcover;
	}

	public String getUseridiograph() {
		return useridiograph;
	}

	public void setUseridiograph(String useridiograph) {
		this.useridiograph = useridiograph;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getUserphone() {
		return userphone;
	}

	public void setUserphone(String userphone) {
		this.userphone = userphone;
	}

	public String getGuanNumber() {
		return guanNumber;
	}

	public void setGuanNumber(String guanNumber) {
		this.guanNumber = guanNumber;
	}

	public int getInfoPercent() {
		return infoPercent;
	}

	public void setInfoPercent(int infoPercent) {
		this.infoPercent = infoPercent;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the Parcel constructor field for field; infoPercent is last in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userid);
		dest.writeString(username);
		dest.writeString(token);
		dest.writeInt(usertype);
		dest.writeInt(accounttype);
		dest.writeInt(userlevel);
		dest.writeInt(grade);
		dest.writeInt(gradeicon);
		dest.writeInt(templetype);
		dest.writeInt(authtype);
		dest.writeString(userphoto);
		dest.writeString(nickname);
		dest.writeString(anchorname);
		dest.writeString(anchorcover);
		dest.writeString(useridiograph);
		dest.writeString(brief);
		dest.writeString(userphone);
		dest.writeString(guanNumber);
		dest.writeInt(infoPercent);
	}

	/**
	 * Parcelable requires this for unmarshalling: createFromParcel delegates to the Parcel
	 * constructor, and newArray allocates an empty typed array of the given size.
	 */
	public static final Parcelable.Creator<UserData> CREATOR = new Creator<UserData>() {
		@Override
		public UserData createFromParcel(Parcel source) {
			return new UserData(source);
		}

		@Override
		public UserData[] newArray(int size) {
			return new UserData[size];
		}
	};

	@Override
	public String toString() {
		try {
			// Keys match the field names, and every field except infoPercent is written.
			JSONObject obj = new JSONObject();
			obj.put("userid", userid);
			obj.put("username", username);
			obj.put("token", token);
			obj.put("usertype", usertype);
			obj.put("accounttype", accounttype);
			obj.put("userlevel", userlevel);
			obj.put("grade", grade);
			obj.put("gradeicon", gradeicon);
			obj.put("templetype", templetype);
			obj.put("authtype", authtype);
			// Putting a null String removes the key instead of writing a JSON null, so text fields
			// that are null are absent from the output.
			obj.put("userphoto", userphoto);
			obj.put("nickname", nickname);
			obj.put("anchorname", anchorname);
			obj.put("anchorcover", anchorcover);
			obj.put("useridiograph", useridiograph);
			obj.put("brief", brief);
			obj.put("userphone", userphone);
			obj.put("guanNumber", guanNumber);
			return obj.toString();
		}catch (Exception e){
			return null;
		}
	}
}
