/*
 * Uploads run as a chain: uploadVideo checks that no upload is running and that the video file
 * exists, then starts the video put. The video's success callback starts the cover put with the
 * same signature, and finish reports both URLs. mUploading blocks a second upload until the chain
 * ends, while mGeneration tags each upload so that callbacks from a cancelled one are dropped.
 * Only the video's progress reaches the listener.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.tencent.base.TCConstants;
import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;

/**
 * Uploads a recorded video and then its cover to COS, reporting progress and, at the end, both
 * URLs (the cover's "" when there is none). One upload at a time per client.
 */
public class TVCClient {

    /** uploadVideo results besides 0 (started). */
    public static final int ERR_BUSY = 1001;
    public static final int ERR_VIDEO_FILE = 1002;
    public static final int ERR_START = 1003;

    private final Context mContext;
    private final String mUserId;
    /**
     * True from a started upload until finish, cancleUploadVideo or a failed start clears it;
     * uploadVideo returns ERR_BUSY while it is set.
     */
    private boolean mUploading = false;
    /**
     * Set by a cancel so that finish and progress stay silent; only the next uploadVideo clears
     * it.
     */
    private boolean mCancelled = false;
    /**
     * Each upload and each cancel increments this, and a callback acts only while it still equals
     * the value captured when its upload began. Example: an upload gets 1, a cancel makes it 2 and
     * a new upload gets 3, so a late callback from the first upload sees 1 ≠ 3 and is dropped.
     */
    private int mGeneration = 0;

    public TVCClient(Context context, String userId) {
        mContext = context.getApplicationContext();
        mUserId = userId;
    }

    public int uploadVideo(final TVCUploadInfo info, final TVCUploadListener listener) {
        if (mUploading) return ERR_BUSY;
        // An empty path, a directory or a missing file is refused before any state changes.
        if (TextUtils.isEmpty(info.videoPath) || !new File(info.videoPath).isFile()) return ERR_VIDEO_FILE;
        mUploading = true;
        mCancelled = false;
        final int gen = ++mGeneration;
        int code = putObject(info.videoPath, info.videoCosPath, info.sign, new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                final String videoUrl = ((PutObjectResult) cosResult).source_url;
                // With no cover path, only the video URL is reported, and the cover URL is "".
                if (TextUtils.isEmpty(info.coverPath)) {
                    if (gen == mGeneration) finish(listener, 0, videoUrl, "");
                    return;
                }
                int coverCode = putObject(info.coverPath, info.coverCosPath, info.sign, new IUploadTaskListener() {
                    @Override
                    public void onSuccess(COSRequest request, COSResult result) {
                        if (gen == mGeneration) finish(listener, 0, videoUrl, ((PutObjectResult) result).source_url);
                    }

                    @Override
                    public void onFailed(COSRequest request, COSResult result) {
                        if (gen == mGeneration) finish(listener, result.code, result.msg, null);
                    }

                    @Override
                    public void onCancel(COSRequest request, COSResult result) {
                        if (gen == mGeneration) finish(listener, result.code, result.msg, null);
                    }

                    @Override
                    public void onProgress(COSRequest request, long current, long total) {
                    }
                });
                // If the cover put fails to start, the upload ends as a failure and the video that
                // was already uploaded is not reported.
                if (coverCode != 0 && gen == mGeneration) finish(listener, coverCode, "封面上传启动失败", null);
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                if (gen == mGeneration) finish(listener, cosResult.code, cosResult.msg, null);
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {
                if (gen == mGeneration) finish(listener, cosResult.code, cosResult.msg, null);
            }

            @Override
            public void onProgress(COSRequest cosRequest, long current, long total) {
                if (!mCancelled && gen == mGeneration) listener.onProgress(current, total);
            }
        });
        // If the video put fails to start, the listener is never called; only the return value
        // tells the caller.
        if (code != 0) {
            mUploading = false;
            return ERR_START;
        }
        return 0;
    }

    /**
     * Stops reporting the running upload. True when one was running.
     */
    public boolean cancleUploadVideo() {
        if (!mUploading) return false;
        mCancelled = true;
        // The COS transfer keeps running; the new generation makes its remaining callbacks ignore
        // themselves.
        mGeneration++;
        mUploading = false;
        return true;
    }

    /**
     * code 0: success with both URLs; else failure, text being the message.
     */
    private void finish(TVCUploadListener listener, int code, String text, String coverUrl) {
        // After a cancel this reports nothing and leaves mUploading as the cancel set it.
        if (mCancelled) return;
        mUploading = false;
        if (code == 0) {
            listener.onSucess(text, coverUrl);
        } else {
            listener.onFailed(code, text);
        }
    }

    private int putObject(String srcPath, String cosPath, String sign, IUploadTaskListener taskListener) {
        PutObjectRequest request = new PutObjectRequest();
        request.setBucket(TCConstants.COS_BUCKET);
        request.setCosPath(cosPath);
        request.setSign(sign);
        request.setBiz_attr(null);
        request.setSrcPath(srcPath);
        request.setListener(taskListener);
        COSClientConfig config = new COSClientConfig();
        config.setEndPoint(TCConstants.COS_REGION);
        COSClient client = new COSClient(mContext, TCConstants.COS_APPID, config, "qcloudvideo" + mUserId);
        // Returns the code of the result that putObject gives back at once; callers treat 0 as
        // started and learn the outcome from the listener.
        return client.putObject(request).code;
    }
}
