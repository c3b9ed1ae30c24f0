// Stand-in for the Youzan X5 web-core adapter (com.youzan.androidsdkx5.YouZanSDKX5Adapter): the
// stand-in browser uses Android's own WebView.
package com.youzan.androidsdkx5;

public class YouZanSDKX5Adapter {
}
