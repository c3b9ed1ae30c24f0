// Stand-in for the Umeng WeChat callback screen (com.umeng.socialize.weixin.view.WXCallbackActivity):
// WeChat never calls back here (no client app), so it just closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
