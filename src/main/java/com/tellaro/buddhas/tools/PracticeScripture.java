/*
 * Describes one scripture entry: id, name, picture URL, play count, creation and read times, a
 * tag, an introduction and an author. writeToParcel and the Parcel constructor use the same order
 * of two ints and seven Strings. The ints sit at the first and seventh positions, so the sequence
 * has to match exactly.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class PracticeScripture implements Parcelable {
    public int jingwen_id;
    public String jingwen_name;
    public String picurl;
    public String play_num;
    public String create_time;
    public String read_time;
    /**
     * The only int besides jingwen_id. It is written and read between read_time and introduction,
     * not next to the id.
     */
    public int jingwen_tag;
    public String introduction;
    public String author;

    public PracticeScripture(int jingwen_id, String jingwen_name, String picurl, String play_num, String create_time, String read_time, int jingwen_tag, String introduction, String author) {
        this.jingwen_id = jingwen_id;
        this.jingwen_name = jingwen_name;
        this.picurl = picurl;
        this.play_num = play_num;
        this.create_time = create_time;
        this.read_time = read_time;
        this.jingwen_tag = jingwen_tag;
        this.introduction = introduction;
        this.author = author;
    }

    /**
     * A type mismatch would misread the bytes, for example a readString where jingwen_tag's int
     * was written. Changing the order among the Strings would swap values with no error.
     */
    public PracticeScripture(Parcel parcel) {
        this.jingwen_id = parcel.readInt();
        this.jingwen_name = parcel.readString();
        this.picurl = parcel.readString();
        this.play_num = parcel.readString();
        this.create_time = parcel.readString();
        this.read_time = parcel.readString();
        this.jingwen_tag = parcel.readInt();
        this.introduction = parcel.readString();
        this.author = parcel.readString();
    }

    /**
     * The second argument i is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(this.jingwen_id);
        dest.writeString(this.jingwen_name);
        dest.writeString(this.picurl);
        dest.writeString(this.play_num);
        dest.writeString(this.create_time);
        dest.writeString(this.read_time);
        dest.writeInt(this.jingwen_tag);
        dest.writeString(this.introduction);
        dest.writeString(this.author);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PracticeScripture> CREATOR = new Creator<PracticeScripture>() {
        @Override
        public PracticeScripture createFromParcel(Parcel in) {
            return new PracticeScripture(in);
        }

        @Override
        public PracticeScripture[] newArray(int i) {
            return new PracticeScripture[i];
        }
    };
}
