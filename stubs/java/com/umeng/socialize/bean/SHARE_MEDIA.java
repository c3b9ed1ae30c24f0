// Stand-in for Umeng share platforms (com.umeng.socialize.bean.SHARE_MEDIA).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, SINA, SMS, WEIXIN, WEIXIN_CIRCLE
}
