/*
 * Holds one chat or notice item in public mutable fields. Each constructor fills a different
 * subset; fields a constructor leaves unset stay null, or 0 for chatStatus.
 */
package com.tellaro.buddhas.tencent;

import com.tellaro.buddhas.tencent.logic.TCChatEntity;

/**
 * 简化TIMMessage的IM消息, IM消息由这个对象封装
 */

public class SimpleTIMInfo {
    public int chatStatus;
    public String chatUserid;
    public String chatNickname;
    public String chatImuserid;
    public String chatMsg;
    public String chatNotice;
    public String chatLinkUrl;
    public String reason;
    /**
     * Set only by the TCChatEntity constructor; every other constructor leaves it null, so readers
     * must check which shape of object they hold.
     */
    public TCChatEntity chatEntity;

    public SimpleTIMInfo() {
    }

    public SimpleTIMInfo(String chatMsg) {//普通文字消息
        this.chatMsg = chatMsg;
    }

    public SimpleTIMInfo(String chatUserid, String chatNickname, String chatImuserid, String chatMsg) {//普通文字消息
        this.chatUserid = chatUserid;
        this.chatNickname = chatNickname;
        this.chatImuserid = chatImuserid;
        this.chatMsg = chatMsg;
    }

    public SimpleTIMInfo(String chatUserid, String chatNickname, String chatImuserid, String chatMsg, int chatStatus) {//普通文字消息
        this.chatUserid = chatUserid;
        this.chatNickname = chatNickname;
        this.chatImuserid = chatImuserid;
        this.chatMsg = chatMsg;
        this.chatStatus = chatStatus;
    }

    public SimpleTIMInfo(TCChatEntity chatEntity) {
        this.chatEntity = chatEntity;
    }

    /**
     * This three-String form stores a reason, not a message, and only the argument count tells it
     * apart from the four-String text form.
     */
    public SimpleTIMInfo(String chatUserid, String chatImuserid, String reason) {
        this.chatUserid = chatUserid;
        this.chatImuserid = chatImuserid;
        this.reason = reason;
    }

    /**
     * In the five-String form, the fourth argument is the link URL, not the message text.
     */
    public SimpleTIMInfo(String chatUserid, String chatNickname, String chatImuserid, String chatLinkUrl, String reason) {
        this.chatUserid = chatUserid;
        this.chatNickname = chatNickname;
        this.chatImuserid = chatImuserid;
        this.chatLinkUrl = chatLinkUrl;
        this.reason = reason;
    }

    public SimpleTIMInfo(int chatStatus, String chatNotice) {
        this.chatStatus = chatStatus;
        this.chatNotice = chatNotice;
    }

    /**
     * The notice comes before the userid in the parameter list, so swapping the two String
     * arguments still compiles but stores them in the wrong fields.
     */
    public SimpleTIMInfo(int chatStatus, String chatNotice, String chatUserid) {
        this.chatStatus = chatStatus;
        this.chatUserid = chatUserid;
        this.chatNotice = chatNotice;
    }
}
