/*
 * Checks a short-video publish request, gets an upload signature from the app server, then hands
 * the video and optional cover to a TVCClient and passes the result to one
 * ITXVideoPublishListener. startTXUGCUpload rejects a running task, a missing video file and a
 * missing cover file, each with its own code through onPublishComplete. On a good signature reply
 * it calls setUploadClient, which builds the TVCUploadInfo from createNetUrl and getFileType and
 * posts the client's callbacks to a main-looper Handler. mPublishing and mTVCClient are the shared
 * task state, which a finished or cancelled upload updates. Set the listener before starting,
 * because results are dropped while it is null.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.text.TextUtils;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.common.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * UGC 短视频发布管理器
 */
public class TXUGCUploadHelper {

    private static final String TAG = "TXUGC";

    private Context mContext;
    private TVCClient mTVCClient = null;

    private UserData userData;
    private UploadImageObject uploadData;

    /**************************************************************************
     * 短视频发布的参数
     **************************************************************************/
    /**
     * 是否有正在进行的发布任务
     */
    private boolean mPublishing;

    /**
     * 短视频发布结果回调
     */
    private ITXVideoPublishListener mListener;

    /***************************************************************************
     * 短视频封面的参数
     ***************************************************************************/
    private static final long COVER_TIME = 500000;

    /**
     * Created only when the constructor gets a non-null context. While it is null, client results
     * never reach the listener, but the task state is still cleared.
     */
    private Handler mHandler;

    /**
     * 外部回调接口，上传结果的回调类
     */
    public interface ITXVideoPublishListener {

        /**
         * 上传结果的回调
         *
         * @param retCode 上传的结果码 0 代表成功
         * @param descMsg 上传的结果描述
         * @param videoURL 上传成功后视频的 播放地址
         * @param coverURL 上传成功后封面的地址
         */
        void onPublishComplete(int retCode, String descMsg, String videoURL, String coverURL);

        /**
         * 上传进度的的回调
         * @param uploadBytes 已经上传字节数
         * @param totalBytes 总共字节数
         */
        void onPublishProgress(long uploadBytes, long totalBytes);
    }

    /**
     * 添加结果回调
     * @param listener 结果回调
     */
    public void setListener(ITXVideoPublishListener listener) {
        mListener = listener;
    }

    public TXUGCUploadHelper(Context context) {
        if (context != null) {
            mContext = context;
            mHandler = new Handler(mContext.getMainLooper());
        }
    }

    /**
     * 启动云上传
     */
    public void startTXUGCUpload(final UserData userData, final UploadImageObject uploadData) {

        //判断基础条件
        this.userData = userData;
        this.uploadData = uploadData;
        // Only one task at a time: a repeated call while mPublishing is set gets 1009 and leaves
        // the running upload untouched. mPublishing becomes true only inside setUploadClient,
        // after the signature request has returned.
        if (mPublishing) {
            LogUtils.e(TAG, "there is existing publish task");
            if (mListener != null)
                mListener.onPublishComplete(1009, "视频正在上传中", "", "");
            return;
        }

        if (uploadData == null) {
            LogUtils.e(TAG, "publishVideo invalid param");
            if (mListener != null)
                mListener.onPublishComplete(1010, "视频正在上传中", "", "");
            return;
        }


        if (TextUtils.isEmpty(uploadData.getVideoPath())) {
            LogUtils.e(TAG, "publishVideo invalid videoPath");
            if (mListener != null)
                mListener.onPublishComplete(1013, "视频文件的路径错误", "", "");
            return;
        }
        boolean isFileExist = false;
        // Any exception while checking the path counts as a missing file, so the caller gets 1014.
        // isFile() also rejects a directory path.
        try{
             File file = new File(uploadData.getVideoPath());
            isFileExist = file.isFile() && file.exists();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isFileExist = false;

        }

        if (!isFileExist) {
            LogUtils.e(TAG, "publishVideo invalid video file");
            if (mListener != null)
                mListener.onPublishComplete(1014, "当前路径下视频文件不存在", "", "");
            return;
        }

        // 封面路径不为空时，封面文件必须存在
        if (!TextUtils.isEmpty(uploadData.getImagePath())) {

            // The cover is optional, and only exists() is checked for it, unlike the isFile()
            // check on the video.
            if (!new File(uploadData.getImagePath()).exists()) {
                if (mListener != null)
                    mListener.onPublishComplete(1016, "视频文件封面路径不对", "", "");
                return;
            }
        }

        // 获取签名，失败时回调上传失败
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", null, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage,String result) {
                // sign stays empty unless the reply code is 0 and the body parses.
                String sign = "";
                if (resultCode == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        sign = jsonObject.getString("sign");
                    } catch (Exception e) {
                        // Forcing -1 sends control to the failure branch below. The message
                        // depends on whether the body was null (network) or unparseable (JSON).
                        resultCode = -1;
                        e.printStackTrace();
                        resultMessage = mContext.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
                    }
                }
                // Any failure, including a missing "sign" field, is reported to the listener; a
                // reply without a message is reported by its code.
                if (resultCode == 0) {
                    // Uses the userData and uploadData captured from startTXUGCUpload's
                    // parameters, not the fields.
                    setUploadClient(userData,uploadData,sign);
                } else if (mListener != null) {
                    mListener.onPublishComplete(resultCode, resultMessage == null ? "发布失败，错误码：" + resultCode : resultMessage, "", "");
                }
            }
            @Override
            public void onHttpFail(int resultCode, String resultMessage) {
                // A failed request is reported in the same way.
                if (mListener != null)
                    mListener.onPublishComplete(resultCode, resultMessage, "", "");
            }
        });
    }

    /**
     * sdk 启动上传
     */

    private void setUploadClient(final UserData userData, final UploadImageObject uploadDta ,String sign) {
        // A client left over from an earlier call is reused. The success and failure callbacks
        // null it, but canclePublish does not, so after a cancel the same client serves the next
        // upload.
        if (mTVCClient == null)
            mTVCClient = new TVCClient(mContext,String.valueOf(userData.getUserid()));

        // For "/sd/clip.mp4" with pathType 2 and user id 42, the video part is type "mp4" and
        // remote path "/video/42/<yyyyMMdd>/42_<millis>.mp4". With no cover path, the cover type
        // and remote path are both "". createNetUrl reads the clock on each call, so the video and
        // cover timestamps can differ.
        TVCUploadInfo info = new TVCUploadInfo(
                getFileType(uploadDta.getVideoPath()),
                uploadDta.getVideoPath(),
                createNetUrl(true, userData, uploadDta),
                getFileType(uploadDta.getImagePath()),
                uploadDta.getImagePath(),
                createNetUrl(false, userData, uploadDta),
                sign);

        // A non-zero retCode means the client did not start the task. Later results are posted to
        // the Handler so the listener runs on the main looper.
        final int retCode = mTVCClient.uploadVideo(info, new TVCUploadListener() {
            @Override
            public void onSucess(final String videoUrl, final String coverUrl) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null)
                                mListener.onPublishComplete(0, "publish success", videoUrl, coverUrl);
                        }
                    });
                }
                // Cleared right after posting, whether or not a Handler exists.
                mTVCClient = null;
                mPublishing = false;
            }

            @Override
            public void onFailed(final int errCode, final String errMsg) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null)
                                mListener.onPublishComplete(errCode, errMsg, "", "");
                        }
                    });
                }
                mTVCClient = null;
                mPublishing = false;
            }

            @Override
            public void onProgress(final long currentSize, final long totalSize) {
                if (mHandler != null) {
                    // 1000 is an absolute uptimeMillis value that has already passed. The update
                    // therefore runs as soon as possible, ahead of messages queued for later
                    // times.
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null)
                                mListener.onPublishProgress(currentSize,totalSize);
                        }
                    }, 1000);
                }
                // Progress updates leave mPublishing set while the task runs.
            }
        });

        // A refused start is reported through the Handler in the same way as client failures.
        if (retCode != 0) {
            LogUtils.e(TAG, "publishCode 发布失败，错误码：" + retCode);
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onPublishComplete(retCode, "发布失败，错误码：" + retCode, "", "");
                    }
                });
            }
        }
        // Set after uploadVideo returns, only when retCode is zero; the client callbacks or a
        // successful cancel clear it.
        mPublishing = (retCode == 0);
    }

    // 生成点播平台上的路径（自定义）
    // 格式：/(类型)/(用户uid)/(日期)/(用户uid)_(时间戳).(后缀)
    private String createNetUrl(boolean isVideo, final UserData userData, final UploadImageObject uploadData) {

        String videoUrl;
        // The date folder and the timestamp come from this one reading.
        long time = System.currentTimeMillis();

        // Uses the device's default time zone, so the folder follows the local date.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        Date d = new Date(time);
        String dirpath = sf.format(d);

        String operation = "";
        // pathType 1 to 5 map to image, video, share, userheaderimage and audio, and any other
        // value maps to dynamic. The video and cover get the same folder type.
        if (uploadData.getPathType() == 1)
            operation = "image";
        else if (uploadData.getPathType() == 2)
            operation = "video";
        else if (uploadData.getPathType() == 3)
        {
            //只分享的
            operation = "share";
        }
        else if (uploadData.getPathType() == 4)
        {
            //用户头像图片
            operation = "userheaderimage";
        }
        else if (uploadData.getPathType() == 5)
        {
            //用户语音
            operation = "audio";
        }
        else
            operation = "dynamic";

        if (isVideo)
            videoUrl = uploadData.getVideoPath();
        else
            videoUrl = uploadData.getImagePath();


        // An absent path yields an empty remote path rather than a folder with no file name.
        if (TextUtils.isEmpty(videoUrl))
            return "";
        // The suffix keeps its dot; a file name without one gets an empty suffix.
        int position = videoUrl.lastIndexOf(".");
        // For "/sd/clip.mp4" the suffix is ".mp4". For "/a.b/clip" the dot at index 2 comes before
        // the slash at index 4, so the suffix is "".
        String suffix = position > videoUrl.lastIndexOf("/") ? videoUrl.substring(position) : "";

        // Example: user 42 with pathType 5 and "/sd/v.aac" gives
        // "/audio/42/<yyyyMMdd>/42_<millis>.aac".
        String url = "/" + operation +"/" +userData.getUserid()  +"/" + dirpath +"/"+ userData.getUserid() + "_" +time + suffix;


        return url;
    }

    private String getFileType(String paths) {
        if (paths == null || paths.length() == 0) {
            return "";
        }
        // Returns the text after the last dot, without the dot: "clip.mp4" gives "mp4" and "clip"
        // gives "". Slashes are not considered, so the dot may lie in a directory name.
        int dot = paths.lastIndexOf(".");
        if (dot != -1)
            return paths.substring(dot + 1);

        return "";
    }

    /**
     * 取消当前上传任务
     *
     * @return true 表示任务被成功取消，否则为 false
     */
    public boolean canclePublish() {
        // Returns true only when a client exists and reports a successful cancel. Only then is
        // mPublishing cleared. No listener callback is made here.
        boolean success = false;
        if (mTVCClient != null) {
            success = mTVCClient.cancleUploadVideo();
        }
        if (success)
            mPublishing = false;
        return success;
    }

    /**
     * 本地获取视频文件的缩略图
     *
     * @param videoPath 视频文件路径
     * @return 缩略图路径，视频文件不存在时为 null
     */
    private String getVideoThumb(String videoPath) {
        // Returns null when the video is missing or setDataSource fails, and otherwise the path of
        // a JPEG next to the video.
        String coverPath = null;
        try {
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                LogUtils.e(TAG, "record: video file is not exists when record finish");
                return coverPath;
            }

            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(videoPath);
            // The time is in microseconds, so COVER_TIME is half a second.
            Bitmap bitmap = media.getFrameAtTime(COVER_TIME);

            // Example: "/sd/clip.mp4" gives "/sd/clip.jpg", and "/sd/clip" gives "/sd/clip.jpg".
            // From here on, a failure such as a null frame still returns this path, though the
            // file may be absent or incomplete.
            coverPath = "";
            int length = videoPath.lastIndexOf(".");
            if (length != -1) {
                coverPath = videoPath.substring(0, length);
            }
            coverPath += ".";
            coverPath += "jpg";

            File imgFile = new File(coverPath);
            // Any earlier cover at that path is replaced.
            if (imgFile.exists()) {
                imgFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return coverPath;
    }
}
