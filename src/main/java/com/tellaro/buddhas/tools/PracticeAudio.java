/*
 * Describes one audio item (an id, a name, play count, two duration forms, creation and read
 * times) and moves it between Android components as a Parcel. writeToParcel writes one int and
 * then six Strings, and the Parcel constructor reads them in the same order. The two methods must
 * stay in step.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class PracticeAudio implements Parcelable {
    public int audio_id;
    public String name;
    public String play_num;
    public String time_str;
    public String time_int;
    public String create_time;
    public String read_time;

    /**
     * Counts and times arrive as Strings and are stored as given. Nothing here converts time_int
     * to a number.
     */
    public PracticeAudio(int audio_id, String name,String play_num,String time_str,String time_int,String create_time, String read_time) {
        this.audio_id = audio_id;
        this.name = name;
        this.play_num = play_num;
        this.time_str = time_str;
        this.time_int = time_int;
        this.create_time = create_time;
        this.read_time = read_time;
    }

    /**
     * Public, unlike the one in IntimityData, so other code can also build an object from a
     * parcel. The read order must match writeToParcel exactly.
     */
    public PracticeAudio(Parcel parcel) {
        this.audio_id = parcel.readInt();
        this.name = parcel.readString();
        this.play_num = parcel.readString();
        this.time_str = parcel.readString();
        this.time_int = parcel.readString();
        this.create_time = parcel.readString();
        this.read_time = parcel.readString();
    }

    /**
     * The flag argument i is unused.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.audio_id);
        parcel.writeString(this.name);
        parcel.writeString(this.play_num);
        parcel.writeString(this.time_str);
        parcel.writeString(this.time_int);
        parcel.writeString(this.create_time);
        parcel.writeString(this.read_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PracticeAudio> CREATOR = new Creator<PracticeAudio>() {
        @Override
        public PracticeAudio createFromParcel(Parcel in) {
            return new PracticeAudio(in);
        }

        @Override
        public PracticeAudio[] newArray(int i) {
            return new PracticeAudio[i];
        }
    };
}
