// Stand-in for the Tencent LiteAV live play config (com.tencent.rtmp.TXLivePlayConfig): holds the
// values the app sets; there is no player engine to apply them to.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    int connectRetryCount = 3;
    int connectRetryInterval = 3;
    boolean autoAdjustCacheTime = true;
    float minAutoAdjustCacheTime = 1f;
    float maxAutoAdjustCacheTime = 5f;
    boolean enableAEC;

    public void setConnectRetryCount(int count) {
        connectRetryCount = count;
    }

    public void setConnectRetryInterval(int seconds) {
        connectRetryInterval = seconds;
    }

    public void setAutoAdjustCacheTime(boolean auto) {
        autoAdjustCacheTime = auto;
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
        minAutoAdjustCacheTime = seconds;
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
        maxAutoAdjustCacheTime = seconds;
    }

    public void setEnableAEC(boolean enable) {
        enableAEC = enable;
    }
}
