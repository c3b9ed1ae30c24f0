/*
 * Value holder for five integer member counts (minimum, maximum, added, virtual, exiting), filled
 * by the constructor in argument order.
 */
package com.tellaro.buddhas.tencent;

/**
 * 直播机器人.
 */

public class LiveRobot {

    int minMember;
    int maxMember;
    int addMember;
    int virtualMember;
    int exitMember;

    public LiveRobot(int _min, int _max, int _add, int _vitrual, int _exit) {
        minMember = _min;
        maxMember = _max;
        addMember = _add;
        virtualMember = _vitrual;
        exitMember = _exit;
    }
}
