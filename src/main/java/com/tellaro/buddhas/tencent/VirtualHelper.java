/*
 * Builds room-entry notices for a live room and reports adjusted member counts to a single
 * OnVirtualListener. Real enter and exit events go through setMemberEnter and setMemberExit, which
 * pass a welcome TCChatEntity and a computed count to the listener. setMinuteEnter queues randomly
 * named VirtualData entries timed within the coming minute. The timer started by startVirtual
 * advances virtualSecond on each tick and hands due entries to the listener. All state lives in
 * one static instance until release clears it.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.TimerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 虚拟帮助类
 */
public class VirtualHelper {

    /**
     * Shared instance; getInstance ignores its Activity argument once this is set, until release
     * nulls it.
     */
    static VirtualHelper instance;

    /**
     * Single-character pool that getRandomChar draws nickname characters from.
     */
    String[] nameChat = { "福", "慧", "智", "子", "觉", "了", "本", "圆", "可", "悟", "周", "洪", "普", "广", "宗", "道",
            "庆", "同", "玄", "祖", "清", "净", "真", "如", "海", "湛", "寂", "淳", "贞", "素", "德", "行", "永", "延",
            "恒", "妙", "常", "坚", "固", "心", "朗", "照", "幽", "深", "性", "明", "鉴", "崇", "祚", "衷", "正", "善",
            "禧", "禅", "谨", "悫", "原", "济", "度", "雪", "庭", "为", "导", "师", "引", "汝", "归", "铉", "路", "词",
            "宣", "衍", "大", "兴", "戒", "鼎", "馨", "遍", "五", "分", "新", "焰", "弥", "布", "沙", "界", "香", "云",
            "荫", "灿", "古", "今", "慈", "悲", "世", "愿", "无", "尽", "光", "昭", "日", "月", "太", "振", "启", "拈",
            "花", "宏", "沩", "上", "相", "灯", "昌", "演", "耀", "乾", "坤", "虚", "怀", "印", "容", "悬", "镜\u3000",
            "精", "融", "舍", "喜", "化", "开", "续", "传", "继", "门", "关", "一", "旨", "惠", "泽", "苍", "生", "法",
            "雨", "隆", "静", "通", "源", "能", "仁", "圣", "果", "宽", "惟", "会", "持", "定", "胜", "维", "方", "祥",
            "澄", "空", "乘", "远", "万", "莲" };


    Activity currentActivity = null;
    App appDefault = null;

    Random mRandom = null;
    OnVirtualListener mListener = null;
    /**
     * Pending generated entries, read only from the head, so they are expected to be in ascending
     * memberTime order.
     */
    List<VirtualData> virtuallist = new ArrayList<>();

    TimerHelper timerHelper = null;

    /**
     * Clock compared against VirtualData.memberTime; startVirtual seeds it and each timer tick
     * adds one.
     */
    long virtualSecond = 0;

    /**
     * Gate checked by startVirtual and setMinuteEnter; it does not stop a timer that is already
     * running.
     */
    boolean isShow = true;

    private VirtualHelper(final Activity at) {

        this.currentActivity = at;
        this.appDefault = (App) currentActivity.getApplication();
        mRandom = new Random();
    }

    public static VirtualHelper getInstance(Activity activity) {

        if (instance == null)
            instance = new VirtualHelper(activity);

        return instance;
    }

    public void setOnVirtualListener(OnVirtualListener listener) {

        if (listener == null)
            currentActivity = null;

        this.mListener = listener;
    }

    /**
     * Clears the queue, drops the listener and activity, and stops the timer before nulling the
     * shared instance, so the next getInstance call builds a new helper bound to the new Activity.
     */
    public void release() {

        if (virtuallist != null)
            virtuallist.clear();

        this.currentActivity = null;
        this.mListener = null;

        this.stopVirtual();
        instance = null;
    }

    public void setMemberEnter(TCSimpleUserInfo userInfo, int memberCount) {

        int virtualNum = 0;

        // The id startVirtual stamps on generated visitors adds only one; real users get a tiered
        // bonus, e.g. memberCount 150 falls in the under-300 tier and reports 155.
        if ("00000000000".equals(userInfo.userid))
            virtualNum = memberCount + 1;
        else if (memberCount < 100)
            virtualNum = memberCount + 3;
        else if (memberCount < 300)
            virtualNum = memberCount + 5;
        else if (memberCount < 600)
            virtualNum = memberCount + 3;
        else
            virtualNum = memberCount + 2;

        TCChatEntity entity = new TCChatEntity();

        entity.setUserRole(userInfo.userrole);
        entity.setRoomrole(userInfo.roomrole);
        entity.setChatLevel(userInfo.userlevel);
        entity.setGrade(userInfo.grade);
        entity.setGradeicon(userInfo.gradeicon);

        entity.setIdentifier(userInfo.userid);
        entity.setSenderName("通知");
        entity.setNickName(userInfo.nickname);
        entity.setHeadpic(userInfo.headpic);
        entity.setContext("欢迎" + userInfo.nickname + "进入直播间");
        entity.setType(2);

        // Without a listener the entity and count are built but dropped.
        if (mListener != null)
            mListener.onMemberEnterListener(entity, virtualNum);
    }

    public void setMemberEnter(TCSimpleUserInfo userInfo, int memberCount, List<LiveRobot> liveRobots) {

        int virtualNum = 0;

        // Same welcome notice as the tiered overload, but the bonus comes from the first matching
        // LiveRobot rule. If no rule matches, virtualNum stays 0 and 0 is reported.
        if ("00000000000".equals(userInfo.userid))
            virtualNum = memberCount + 1;
        else if (liveRobots != null && liveRobots.size() > 0) {

            for (LiveRobot item : liveRobots) {

                // An open-ended rule (maxMember == -1) ends the search either way
                if (item.maxMember == -1) {

                    // The open-ended rule applies once memberCount reaches minMember.
                    if (memberCount < item.minMember)
                        break;

                    virtualNum = memberCount + item.addMember;
                    break;
                }

                // A bounded rule covers minMember inclusive to maxMember exclusive. Rules with
                // maxMember not above minMember (and not -1) are skipped. Example: rules
                // [0,100,+3] then [100,-1,+2] with memberCount 150 skip the first and give 152.
                if (item.maxMember > item.minMember) {

                    if (memberCount < item.minMember || memberCount >= item.maxMember)
                        continue;

                    virtualNum = memberCount + item.addMember;
                    break;
                }
            }
        }

        TCChatEntity entity = new TCChatEntity();

        entity.setUserRole(userInfo.userrole);
        entity.setRoomrole(userInfo.roomrole);
        entity.setChatLevel(userInfo.userlevel);
        entity.setGrade(userInfo.grade);
        entity.setGradeicon(userInfo.gradeicon);

        entity.setIdentifier(userInfo.userid);
        entity.setSenderName("通知");
        entity.setNickName(userInfo.nickname);
        entity.setHeadpic(userInfo.headpic);
        entity.setContext("欢迎" + userInfo.nickname + "进入直播间");
        entity.setType(2);

        if (mListener != null)
            mListener.onMemberEnterListener(entity, virtualNum);
    }

    /**
     * Reports one fewer member and passes no chat entity, only the user.
     */
    public void setMemberExit(TCSimpleUserInfo userInfo, int memberCount) {

        int virtualNum = memberCount - 1;

        if (mListener != null)
            mListener.onMemberExitListener(userInfo ,null, virtualNum);
    }


    /**
     * 开启虚拟功能
     */
    public void startVirtual(long baseSecond) {
        // virtualSecond is reset even when isShow is false and no timer starts.
        this.virtualSecond = baseSecond;

        if (!this.isShow)
            return;

        timerHelper = new TimerHelper(1000, 1000, new TimerHelper.TimerProcessor() {
            @Override
            public void process() {
                virtualSecond = virtualSecond + 1;

                // At most one queued entry is released per tick, even if several are already due.
                if (virtuallist.size() > 0) {
                    VirtualData virtualData = virtuallist.get(0);

                    // Due once virtualSecond reaches memberTime; entries behind a not-yet-due head
                    // wait regardless of their own time.
                    if (virtualData.memberTime - virtualSecond <= 0) {
                        TCChatEntity entity = new TCChatEntity();

                        entity.setUserRole(0);
                        entity.setRoomrole(0);
                        entity.setChatLevel(1);
                        entity.setGrade(1);
                        entity.setGradeicon(1);

                        entity.setIdentifier("00000000000");
                        entity.setSenderName("通知");
                        entity.setNickName(virtualData.nickname);
                        entity.setHeadpic("");
                        entity.setContext("欢迎" + virtualData.nickname + "进入直播间");
                        entity.setType(2);

                        // The count argument is always 1 here, unlike the enter and exit paths,
                        // which pass a total.
                        if (mListener != null)
                            mListener.onVirtualEnterListener(new TCSimpleUserInfo("00000000000",virtualData.nickname,"",1,1,1,0,0) ,entity, 1);

                        virtuallist.remove(virtualData);
                    }
                }

            }

        });

        timerHelper.startTimer();
    }

    public void stopVirtual() {

        if (timerHelper != null) {
            // virtualSecond is reset only when a timer exists; the helper object itself is kept.
            timerHelper.stopTimer();
            virtualSecond = 0;
        }
    }

    /**
     * 设置虚拟化是否进行
     */
    public void setVirtualShow(boolean value) {
        this.isShow = value;
    }

    /**
     * 每分钟设置是否进入
     */
    public void setMinuteEnter(long baseSeconds, int memberCount) {

        if (!this.isShow)
            return;

        // Counts of 1000 or more queue nothing; smaller rooms get more entries per minute, e.g. 50
        // members gives 5.
        if (memberCount < 100)
            this.getMinuteMember(baseSeconds, 5);
        else if (memberCount < 300)
            this.getMinuteMember(baseSeconds, 3);
        else if (memberCount < 600)
            this.getMinuteMember(baseSeconds, 2);
        else if (memberCount < 1000)
            this.getMinuteMember(baseSeconds, 1);
    }

    public void setMinuteEnter(long baseSeconds, int memberCount, List<LiveRobot> liveRobots) {

        if (!this.isShow)
            return;

        // Uses the same rule search as the robot-based setMemberEnter, but also requires
        // virtualMember to be positive before anything is queued.
        if (liveRobots != null && liveRobots.size() > 0) {

            for (LiveRobot item : liveRobots) {

                // An open-ended rule (maxMember == -1) ends the search either way
                if (item.maxMember == -1) {

                    // This matches the entry path: the open-ended rule queues entries only when
                    // memberCount is at least minMember.
                    if (memberCount >= item.minMember && item.virtualMember > 0)
                        this.getMinuteMember(baseSeconds, item.virtualMember);
                    break;
                }

                if (item.maxMember > item.minMember) {

                    if (item.virtualMember <= 0 || memberCount < item.minMember || memberCount >= item.maxMember)
                        continue;

                    this.getMinuteMember(baseSeconds, item.virtualMember);
                    break;
                }
            }
        }
    }

    private String getRandomChar(int count) {

        String strNickName = "";

        for (int i = 0; i < count; i++) {

            // Draws each character independently, so nicknames can repeat across calls.
            int index = mRandom.nextInt(nameChat.length);

            // Avoid repeating the previous character
            if (strNickName.length() > 0 && strNickName.substring(strNickName.length() - 1, strNickName.length()).equals(nameChat[index])) {

                // On a clash with the previous character a neighbour from the pool is used
                // instead: the one before it when index is above 2, otherwise the one after.
                if (index > 2)
                    strNickName = strNickName + nameChat[index - 1];
                else
                    strNickName = strNickName + nameChat[index + 1];
            } else
                strNickName = strNickName + nameChat[index];
        }


        return strNickName;

    }

    private void getMinuteMember(long baseSeconds, int count) {

        // count must be 1 to 60: 0 divides by zero and above 60 makes timeInterval 0, which
        // nextInt rejects. Example: count 5 gives 12, so entry i lands between baseSeconds+12i and
        // baseSeconds+12i+11.
        int timeInterval = 60 / count;
        for (int i = 0; i < count; i++) {

            // nextInt(4) yields 0 to 3, and %3 maps these to 0,1,2,0, so names are 2, 3 or 4
            // characters with 2 twice as likely.
            int charNum = mRandom.nextInt(4) % 3 + 2;

            VirtualData data = new VirtualData(getRandomChar(charNum), baseSeconds + i * timeInterval + mRandom.nextInt(timeInterval));

            // Appends in rising time within one batch; a later batch with a smaller baseSeconds
            // would break the head-first order the timer relies on.
            virtuallist.add(data);
        }
    }

    interface OnVirtualListener {
        /**
         * memberCount carries the adjusted total computed by setMemberEnter.
         */
        void onMemberEnterListener(TCChatEntity entity, int memberCount);

        void onVirtualEnterListener(TCSimpleUserInfo userInfo,TCChatEntity entity, int memberCount);

        /**
         * entity is null from setMemberExit.
         */
        void onMemberExitListener(TCSimpleUserInfo userInfo,TCChatEntity entity, int memberCount);
    }

    /**
     * A queued generated visitor: its nickname and the virtualSecond value at which the timer
     * releases it.
     */
    public class VirtualData {

        public String nickname;

        public long memberTime;

        public VirtualData(String nick, long time) {
            this.nickname = nick;
            this.memberTime = time;
        }
    }
}
