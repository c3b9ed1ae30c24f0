/*
 * Holds the shared strings and numbers for talking to the HTTP API: Common has the key names, and
 * Code has the numeric result codes that each Chinese comment matches to a meaning. Nothing here
 * is computed; callers compare against or send these fixed values.
 */
package com.tellaro.api;

public class ConstsHttp {
    /**
     * Key names as plain strings; REFRESH_TOKEN's value is "token", not a string matching its own
     * name.
     */
    public static final class Common {
        public static final String TIMESTAMP = "timestamp";
        public static final String ACCESSTOKEN = "accessToken";
        public static final String APPID = "appId";
        public static final String SIGN = "sign";
        //用话刷新 token
        public static final String REFRESH_TOKEN="token";
    }

    /**
     * The result codes are all distinct, mostly in the 400s with 200 and 500 added; 429 sits out
     * of numeric order, and the timestamp and signature errors are nine-digit values outside the
     * HTTP status range.
     */
    public static final class Code {
        //成功
        public static final int Http_Success = 200;
        //服务器处理时异常
        public static final int Http_Server_Error = 500;
        //Token过期
        public static final int Http_Token_Expired = 410;
        //Token为空
        public static final int Http_Token_Empty = 411;
        //Token非法
        public static final int Http_Token_Invalid = 412;
        //接口无权限
        public static final int Http_Interface_Unaccess = 413;
        //第三方数据格式非法
        public static final int Http_Invalid_Tripartite_Format = 414;
        //第三方结果异常
        public static final int Http_Tripartite_Result_Error = 415;
        //无权操作此对象
        public static final int Http_Unpermission_Operating_Object = 416;
        //数据异常
        public static final int Http_Data_Exception = 417;
        //用户禁止
        public static final int Http_User_Prohibit = 418;
        //偶像不存在
        public static final int Http_Idol_Inexistence = 419;
        //用户不存在
        public static final int Http_User_Inexistence = 420;
        //用户已被注销
        public static final int Http_User_Banned = 430;
        //房间已被占用，请稍后
        public static final int Http_Live_Occupy = 431;
        //直播房间异常
        public static final int Http_Live_Room_Exception = 432;
        //请求过于频繁，稍后再试
        public static final int Http_Request_Frequently = 429;
        //账号在别的设备登录
        public static final int Http_Login_Other_Devices = 450;
        //Unity版本不支持
        public static final int Http_Unity_Version_Unsupport = 460;
        //Unity资源不支持
        public static final int Http_Unity_Resource_Unsupport = 461;
        //礼物不存在
        public static final int Http_None_Gift = 471;
        //金币不足
        public static final int Http_None_Coin = 472;
        //重复操作
        public static final int Http_REPEAR_OPERATION = 480;
        //时间戳错误
        public static final int TIMESTAMP_ERROR = 100010104;
        // 签名错误
        public static final int ERROR_SIGN = 100010105;
    }
}
