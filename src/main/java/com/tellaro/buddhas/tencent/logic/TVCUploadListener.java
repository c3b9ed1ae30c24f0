package com.tellaro.buddhas.tencent.logic;

/**
 * Callbacks from the upload client; TXUGCUploadHelper posts each one to its publish listener on
 * the main looper.
 */
public interface TVCUploadListener
{
    /**
     * 上传成功，返回 URL
     *
     * @param videoUrl 视频 URL
     * @param coverUrl 封面 URL
     */
    void onSucess(final String videoUrl, String coverUrl);

    /**
     * 上传失败，返回 失败码
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    void onFailed(final int errCode, final String errMsg);

    /**
     * 上传进度
     *
     * @param currentSize 当前上传数目
     * @param totalSize   总数
     */
    void onProgress(long currentSize, long totalSize);
}
