// Stand-in for the small-video recorder base (com.mabeijianxi.smallvideorecord2.MediaRecorderBase):
// only the front-camera check, asked of Android's camera list.
package com.mabeijianxi.smallvideorecord2;

import android.hardware.Camera;

public class MediaRecorderBase {
    @SuppressWarnings("deprecation")
    public static boolean isSupportFrontCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
