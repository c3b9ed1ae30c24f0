// Stand-in for the small-video compressor's result (com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean).
package com.mabeijianxi.smallvideorecord2.model;

public class OnlyCompressOverBean {
    protected String videoPath;
    protected String picPath;

    public String getVideoPath() {
        return videoPath;
    }

    public String getPicPath() {
        return picPath;
    }
}
