// Stand-in for the Youzan page preloader (com.youzan.androidsdkx5.YouzanPreloader): nothing is fetched
// ahead; the browser loads the page when it is shown.
package com.youzan.androidsdkx5;

import android.content.Context;

public class YouzanPreloader {
    public static void preloadHtml(Context context, String url) {
    }
}
