package com.tellaro.buddhas.tencent.im.bean;

/**
 * A member who entered the live room's group: IM user id, nickname and avatar.
 */
public class AudienceInfo {

    private String memberId;
    private String name;
    private String avatar;

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
