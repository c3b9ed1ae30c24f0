/*
 * Transcodes a video file into a new MP4 with the Qiniu short-video transcoder. The output keeps
 * the source width and height and uses a fixed bitrate taken from the level table. compressVideo
 * reads the dimensions with MediaMetadataRetriever, names the output after the current time,
 * starts the transcode, and reports progress, the output path or a failure message through
 * CompressListener.
 */
package com.tellaro.buddhas.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.tellaro.common.LogUtils;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

public class QiniuCompressUtils {
    private static final String TAG = "QiniuCompressUtils";

    public static void compressVideo(Context context,String videoPath,CompressListener mListener){
        // An empty path fails right away, before any output file name or transcoder is created.
        if (TextUtils.isEmpty(videoPath)) {
            if(mListener != null){
                mListener.onCompressFail("请先选择转码文件！");
            }
            return;
        }
        long nowTime = System.currentTimeMillis();
        // The output file is named after the current time in milliseconds plus .mp4, in the video
        // folder that PictureUtil provides.
        final String outputPath = PictureUtil.getSaveFilePath("video",nowTime+".mp4");
        final PLShortVideoTranscoder transcoder = new PLShortVideoTranscoder(context, videoPath, outputPath);

        // Index 6 in the level table selects 2500000 bits per second.
        int bitrateLevelIndex = 6;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(videoPath);
        String videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // A failure to release is only logged, since the dimensions have already been read.
        try {
            mmr.release();
        } catch (Exception e) {
            LogUtils.e(TAG, "release retriever failed: " + e);
        }

        // The source width and height are passed through unchanged, so the transcode changes the
        // bitrate but not the resolution.
        int w = Integer.parseInt(videoWidth);
        int h = Integer.parseInt(videoHeight);
        int encodingBitrate = getEncodingBitrateLevel(bitrateLevelIndex);
        transcoder.transcode(w, h, encodingBitrate, false, new PLVideoSaveListener( ) {
            @Override
            public void onSaveVideoSuccess(String s) {
                // Reports the output path chosen above rather than the string passed to the
                // callback.
                if(mListener != null){
                    mListener.onCompressFinish(outputPath);
                }
            }

            @Override
            public void onSaveVideoFailed(final int errorCode) {
                // Codes 13 to 15 get their own messages; any other code is reported as a generic
                // failure that includes the number.
                switch (errorCode) {
                    case 13://该文件没有视频信息！
                        if(mListener != null){
                            mListener.onCompressFail(errorCode+" 该文件没有视频信息！");
                        }
                        break;
                    case 14://源文件路径和目标路径不能相同！
                        if(mListener != null){
                            mListener.onCompressFail(errorCode+"源文件路径和目标路径不能相同！");
                        }
                        break;
                    case 15://手机内存不足，无法对该视频进行时光倒流！
                        if(mListener != null){
                            mListener.onCompressFail(errorCode+"手机内存不足，无法对该视频进行时光倒流！");
                        }
                        break;
                    default:
                        if(mListener != null){
                            mListener.onCompressFail("transcode failed: " + errorCode);
                        }
                        break;
                }
            }

            @Override
            public void onSaveVideoCanceled() {
                // A cancel reaches the caller as a failure.
                if(mListener != null){
                    mListener.onCompressFail("SaveVideo Canceled");
                }
            }

            @Override
            public void onProgressUpdate(final float v) {
                LogUtils.e("---", "onProgressUpdate==========" + v);
                if(mListener != null){
                    // The value is treated as a fraction and scaled to a whole percent, truncated:
                    // 0.427 becomes 42.
                    mListener.onCompressProgress((int) (100 * v));
                }
            }
        });
    }




    /**
     * 视频比特率等级对应的具体数值
     */
    public static final int[] ENCODING_BITRATE_LEVEL_ARRAY = {
            500000,
            800000,
            1000000,
            1200000,
            1600000,
            2000000,
            2500000,
            4000000,
            8000000
    };

    /**
     * 获取视频比特率等级映射的具体数值
     *
     * @param bitrateLevel
     * @return 比特率
     */
    private static int getEncodingBitrateLevel(int bitrateLevel) {
        // bitrateLevel must lie from 0 to 8; any other index throws
        // ArrayIndexOutOfBoundsException.
        return ENCODING_BITRATE_LEVEL_ARRAY[bitrateLevel];
    }

    /**
     * onCompressProgress gets a percent, onCompressFail a readable message, and onCompressFinish
     * the path of the new file.
     */
    public interface CompressListener{
        void onCompressProgress(final int p);
        void onCompressFail(String flag);
        void onCompressFinish(String file);

    }
}
