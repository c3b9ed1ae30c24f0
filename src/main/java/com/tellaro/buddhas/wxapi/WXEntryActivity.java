/*
 * Empty subclass that takes all of its behaviour from WXCallbackActivity unchanged.
 */
package com.tellaro.buddhas.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
