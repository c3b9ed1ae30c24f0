package com.tellaro.buddhas.tencent.logic;

/**
 * One video upload: the video file and its cover, each with its file type (suffix) and the COS
 * path it goes to, and the COS signature that authorises both.
 */
public class TVCUploadInfo {

    final String videoFileType;
    final String videoPath;
    final String videoCosPath;
    final String coverFileType;
    final String coverPath;
    final String coverCosPath;
    final String sign;

    public TVCUploadInfo(String videoFileType, String videoPath, String videoCosPath,
                         String coverFileType, String coverPath, String coverCosPath, String sign) {
        this.videoFileType = videoFileType;
        this.videoPath = videoPath;
        this.videoCosPath = videoCosPath;
        this.coverFileType = coverFileType;
        this.coverPath = coverPath;
        this.coverCosPath = coverCosPath;
        this.sign = sign;
    }
}
