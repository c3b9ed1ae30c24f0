/*
 * Holds one user's id, nickname, headpic, level, grade and role values as public mutable fields
 * with no checks. Callers set it either field by field or through a constructor.
 */
package com.tellaro.buddhas.tencent.logic;

public class TCSimpleUserInfo {
    public String userid;
    public String nickname;
    public String headpic;

    public int userlevel;
    public int grade ;
    public int gradeicon ;

    public int userrole ;
    public int roomrole ;

    public String sliveid;

    /**
     * With this constructor the strings stay null and the ints stay zero until callers assign
     * them.
     */
    public TCSimpleUserInfo() {}

    public TCSimpleUserInfo(String userid, String nickname, String headpic, int userlevel,int grade,int gradeicon,int userrole,int roomrole) {
        this.userid = userid;
        this.nickname = nickname;
        this.headpic = headpic;

        this.userlevel = userlevel ;
        this.grade = grade ;
        this.gradeicon = gradeicon ;

        this.userrole = userrole ;
        this.roomrole = roomrole ;
    }

    /**
     * Same as the other constructor but also fills sliveid, which the shorter one leaves null.
     */
    public TCSimpleUserInfo(String userid, String sliveid, String nickname, String headpic, int userlevel,int grade,int gradeicon,int userrole,int roomrole) {
        this.userid = userid;
        this.sliveid = sliveid;
        this.nickname = nickname;
        this.headpic = headpic;

        this.userlevel = userlevel ;
        this.grade = grade ;
        this.gradeicon = gradeicon ;

        this.userrole = userrole ;
        this.roomrole = roomrole ;
    }

}
