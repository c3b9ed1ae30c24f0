/*
 * Mutable holder for one chat user's profile text, gender, sign-in signatures and map position,
 * with a toString that prints all eleven fields.
 */
package com.tellaro.buddhas.tencent.im.bean;

public class IMUserInfo {
    public String userId;
    public String nickname;
    public String headPic;
    public GenderType sex;
    public String selfSignature;
    public String coverPic;
    public String loginSig;
    public String cosSig;
    public String location;
    /**
     * These coordinates are primitives, so an object whose position was never set reports 0.0 for
     * both, not null.
     */
    public double  latitude;
    public double  longitude;

    @Override
    public String toString() {
        // The gender prints as the constant's name, such as Male. String concatenation prints any
        // unset reference as null.
        return "UserInfo{" +
                "userId='" + userId +
                ", nickname='" + nickname +
                ", headPic='" + headPic +
                ", sex=" + sex +
                ", selfSignature='" + selfSignature +
                ", coverPic='" + coverPic +
                ", loginSig='" + loginSig +
                ", cosSig='" + cosSig +
                ", location='" + location +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
