/*
 * A plain mutable holder for one live-room message: sender details (ids, names, avatar, roles,
 * levels, anchor flag), the text, and a set of gift fields. Every field starts at its Java default
 * (0, false or null) and is set one at a time through setters; nothing is checked or derived here.
 * LPChatMsgListAdapter reads type, senderName, anchor, context, giftName, giftNumber and giftUrl
 * to choose and draw a line.
 */
package com.tellaro.buddhas.tencent.logic;

/**
 * One line of the live-room message list: a chat text, a gift or a room notice, with its sender.
 */
public class TCChatEntity {

    /** Message kind (the IM userAction): 1 chat, 2 enter, 6 gift, 7 follow, 8/9 gag and block notices, 10 share, 18/19 blessing bags, ... */
    private int type;
    private String identifier;
    /**
     * The only name the adapter shows; nickName is not used in its place, so an empty senderName
     * makes the line a notice whatever nickName holds.
     */
    private String senderName;
    private String nickName;
    private String headpic;
    /**
     * The message body; the adapter prints it after the sender's name and a full-width colon, or
     * on its own for a notice. A null value prints as empty.
     */
    private String context;
    /**
     * This field and roomrole have setters but no getters in this class.
     */
    private int userRole;
    private int roomrole;
    private int chatLevel;
    private int grade;
    private int gradeicon;
    /**
     * Chooses the sender-name colour: live_chat_anchor when true, live_chat_name otherwise.
     */
    private boolean anchor;
    private int giftId;
    private int giftType;
    private String giftName;
    /**
     * Passed to TCUtils.showSquarepicWithUrl for gift lines; a null URL shows bg_live_chat_gift
     * through Glide's fallback.
     */
    private String giftUrl;
    /**
     * Printed after "x" on a gift line; left unset it stays 0, so the line reads "name 送出 gift
     * x0".
     */
    private int giftNumber;
    private int giftPrice;
    private int giftYuanliNum;
    private int giftAnim;
    /**
     * Stored as text, unlike the numeric gift fields; nothing in this class parses it.
     */
    private String multiple;
    private String giftContext;
    private String dateContent;
    private String animateType;
    private String giftVersion;
    private int jindu;
    private int yuanliAdd;
    private String specialgift_tag;

    /**
     * The adapter compares this with 6 and 27, and both draw as gift lines; every other value
     * draws as a chat line or a notice.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * When this is null, empty or exactly 通知, the adapter shows only the context, in the notice
     * colour.
     */
    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadpic() {
        return headpic;
    }

    public void setHeadpic(String headpic) {
        this.headpic = headpic;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public void setRoomrole(int roomrole) {
        this.roomrole = roomrole;
    }

    public int getChatLevel() {
        return chatLevel;
    }

    public void setChatLevel(int chatLevel) {
        this.chatLevel = chatLevel;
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

    public boolean isAnchor() {
        return anchor;
    }

    public void setAnchor(boolean anchor) {
        this.anchor = anchor;
    }

    public int getGiftId() {
        return giftId;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public int getGiftType() {
        return giftType;
    }

    public void setGiftType(int giftType) {
        this.giftType = giftType;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getGiftUrl() {
        return giftUrl;
    }

    public void setGiftUrl(String giftUrl) {
        this.giftUrl = giftUrl;
    }

    public int getGiftNumber() {
        return giftNumber;
    }

    public void setGiftNumber(int giftNumber) {
        this.giftNumber = giftNumber;
    }

    public int getGiftPrice() {
        return giftPrice;
    }

    public void setGiftPrice(int giftPrice) {
        this.giftPrice = giftPrice;
    }

    public int getGiftYuanliNum() {
        return giftYuanliNum;
    }

    public void setGiftYuanliNum(int giftYuanliNum) {
        this.giftYuanliNum = giftYuanliNum;
    }

    public int getGiftAnim() {
        return giftAnim;
    }

    public void setGiftAnim(int giftAnim) {
        this.giftAnim = giftAnim;
    }

    public String getMultiple() {
        return multiple;
    }

    public void setMultiple(String multiple) {
        this.multiple = multiple;
    }

    public String getGiftContext() {
        return giftContext;
    }

    public void setGiftContext(String giftContext) {
        this.giftContext = giftContext;
    }

    public String getDateContent() {
        return dateContent;
    }

    public void setDateContent(String dateContent) {
        this.dateContent = dateContent;
    }

    public String getAnimateType() {
        return animateType;
    }

    public void setAnimateType(String animateType) {
        this.animateType = animateType;
    }

    public String getGiftVersion() {
        return giftVersion;
    }

    public void setGiftVersion(String giftVersion) {
        this.giftVersion = giftVersion;
    }

    public int getJindu() {
        return jindu;
    }

    public void setJindu(int jindu) {
        this.jindu = jindu;
    }

    public int getYuanliAdd() {
        return yuanliAdd;
    }

    public void setYuanliAdd(int yuanliAdd) {
        this.yuanliAdd = yuanliAdd;
    }

    public String getSpecialgift_tag() {
        return specialgift_tag;
    }

    public void setSpecialgift_tag(String specialgift_tag) {
        this.specialgift_tag = specialgift_tag;
    }
}
