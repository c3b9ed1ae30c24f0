/*
 * Links each gender to an integer code: getValue returns the code stored on a constant, and
 * valueOf(int) turns a code back into a constant.
 */
package com.tellaro.buddhas.tencent.im.bean;

public enum  GenderType {
    Unknow(0),
    Male(1),
    Female(2);

    private int gender = 0;

    GenderType(int gender) {
        this.gender = gender;
    }

    public final  int getValue() {
        return gender;
    }


    /**
     * Overloads the built-in valueOf(String). Any code other than 1 or 2 gives Unknow, so 0, -1
     * and 5 all return Unknow.
     */
    public static GenderType valueOf(int value) {
        if (value == 1) {
            return Male;
        } else if (value == 2) {
            return Female;
        } else {
            return Unknow;
        }
    }
}
