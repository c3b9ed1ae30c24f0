// Stand-in for the small-video compressor's variable-bitrate mode (com.mabeijianxi.smallvideorecord2.model.AutoVBRMode).
package com.mabeijianxi.smallvideorecord2.model;

public class AutoVBRMode {
    final int crfSize;

    public AutoVBRMode(int crfSize) {
        this.crfSize = crfSize;
    }
}
