/*
 * Integer codes for a download's state, held in ASDownBean.downloadState. STATE_NONE, -1, is the
 * default for a new bean and the only negative code.
 */
package com.tellaro.buddhas.tools;

/**
 * 下载状态
 */
public class ASDownState
{
    //无状态
    public static final int STATE_NONE = -1;
    //正在等待
    public static final int STATE_WAITING = 1;
    //正在下载
    public static final int STATE_DOWNLOADING = 2;
    //正在暂停
    public static final int STATE_PAUSED = 3;
    //已下载
    public static final int STATE_DOWNLOADED = 4;
    //出现错误
    public static final int STATE_ERROR = 5;

    public static final int STATE_CONNECTION = 6;

    public static final int STATE_DELETE = 7;
}
