// Stand-in for the Tencent LiteAV push config (com.tencent.rtmp.TXLivePushConfig): holds the values
// the app sets; there is no encoder to apply them to.
package com.tencent.rtmp;

import android.graphics.Bitmap;

/**
 * Each setter only stores its value, unlike the real config, which sets up the camera and encoder;
 * only frontCamera is read here, flipped in place by TXLivePusher.switchCamera through package
 * access.
 */
public class TXLivePushConfig {
    int videoFPS = 20;
    int videoBitrate;
    int minVideoBitrate;
    int maxVideoBitrate;
    boolean autoAdjustBitrate;
    int autoAdjustStrategy;
    int hardwareAcceleration;
    int videoResolution;
    int connectRetryCount = 3;
    int connectRetryInterval = 3;
    boolean touchFocus = true;
    Bitmap pauseImg;
    int pauseFlag;
    int homeOrientation = 1;
    boolean frontCamera = true;
    boolean pureAudioPush;

    public void setVideoFPS(int fps) {
        videoFPS = fps;
    }

    public void setVideoBitrate(int kbps) {
        videoBitrate = kbps;
    }

    public void setMinVideoBitrate(int kbps) {
        minVideoBitrate = kbps;
    }

    public void setMaxVideoBitrate(int kbps) {
        maxVideoBitrate = kbps;
    }

    public void setAutoAdjustBitrate(boolean auto) {
        autoAdjustBitrate = auto;
    }

    public void setAutoAdjustStrategy(int strategy) {
        autoAdjustStrategy = strategy;
    }

    public void setHardwareAcceleration(int mode) {
        hardwareAcceleration = mode;
    }

    public void setVideoResolution(int resolution) {
        videoResolution = resolution;
    }

    public void setConnectRetryCount(int count) {
        connectRetryCount = count;
    }

    public void setConnectRetryInterval(int seconds) {
        connectRetryInterval = seconds;
    }

    public void setTouchFocus(boolean touchFocus) {
        this.touchFocus = touchFocus;
    }

    public void setPauseImg(Bitmap bitmap) {
        pauseImg = bitmap;
    }

    public void setPauseFlag(int flag) {
        pauseFlag = flag;
    }

    public void setHomeOrientation(int orientation) {
        homeOrientation = orientation;
    }

    public void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    public void enablePureAudioPush(boolean enable) {
        pureAudioPush = enable;
    }
}
