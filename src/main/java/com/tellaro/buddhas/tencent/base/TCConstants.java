package com.tellaro.buddhas.tencent.base;

/**
 * Tencent cloud account values of the live module: the IM application id and the COS bucket that
 * covers and recorded videos are uploaded to. The first commit does not carry the app's own
 * account values; put them here.
 */
public class TCConstants {

    /** IM SDK application id, passed to V2TIMManager.initSDK. */
    public static final int IMSDK_APPID = 0;

    /** COS application id, bucket and region (end point) for uploads. */
    public static final String COS_APPID = "";
    public static final String COS_BUCKET = "";
    public static final String COS_REGION = "";
}
