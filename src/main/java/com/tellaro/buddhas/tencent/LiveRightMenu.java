/*
 * Value holder for one right-side menu icon: id, type, picture, link, title, and integer flags for
 * login, sharing and banner closing.
 */
package com.tellaro.buddhas.tencent;

/**
 * 右侧图标.
 */

public class LiveRightMenu {

    int id;
    int type;
    String pic;
    String url;
    String title;
    int isneedlogin;
    int isshare;
    int banner_closed;

    public LiveRightMenu(int _id, int _type, String _pic, String _url, String _title, int _isneedlogin, int _isshare, int _bannerclose) {
        id = _id;
        type = _type;
        pic = _pic;
        url = _url;
        title = _title;
        isneedlogin = _isneedlogin;
        isshare = _isshare;
        banner_closed = _bannerclose;
    }
}
