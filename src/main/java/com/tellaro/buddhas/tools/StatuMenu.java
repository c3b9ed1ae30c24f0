/*
 * A menu entry with a numeric id and a title, parcelled as an int followed by a String. Both the
 * constructor and writeToParcel follow that order.
 */
package com.tellaro.buddhas.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class StatuMenu implements Parcelable {
    public int id;
    public String title;

    public StatuMenu(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public StatuMenu(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is unused. The id is written before the title, as the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
    }

    public static final Creator<StatuMenu> CREATOR = new Creator<StatuMenu>() {
        @Override
        public StatuMenu createFromParcel(Parcel parcel) {
            return new StatuMenu(parcel);
        }

        @Override
        public StatuMenu[] newArray(int i) {
            return new StatuMenu[i];
        }
    };
}
