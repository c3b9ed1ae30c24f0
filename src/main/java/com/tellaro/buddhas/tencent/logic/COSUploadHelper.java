/*
 * Uploads a batch of local files to COS storage, each under a path built from the file type, user
 * id, date and a unique timestamp. uploadImageData stores the user and starts each upload in turn.
 * The SDK's success and failure callbacks pack their results into Bundles and post them to a
 * main-looper Handler, which calls the listener on the main thread. If the client refuses to start
 * a request, the file is posted back for one retry after 1000 ms, and a second refusal reports -1.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.base.TCConstants;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.common.LogUtils;
import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class COSUploadHelper {

    private static final String TAG = "COSUploadHelper";

    private Context mContext;
    private Handler mMainHandler;
    private OnCosUploadListener mListerner;
    /**
     * MAIN_CALL_BACK messages carry a result Bundle with code, access_url and path; UPLOAD_AGAIN
     * messages carry the file object and the signature for a retry.
     */
    private static final int MAIN_CALL_BACK = 1;
    private static final int MAIN_PROCESS = 2;
    private static final int UPLOAD_AGAIN = 3;

    /**
     * errCode is 0 on success. On failure the accessUrl argument holds the error message instead
     * of a URL, and path is always the local file path.
     */
    public static interface OnCosUploadListener {
        void onCosUploadResult(int errCode, String accessUrl, String path);
    }

    public COSUploadHelper(Context context, OnCosUploadListener listener) {
        mContext = context;
        mListerner = listener;
        // Results and retries go through the main looper, so the listener runs on the main thread
        // whichever thread the SDK calls back on.
        mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MAIN_CALL_BACK: {
                        Bundle bundle = (Bundle) msg.obj;
                        int code = bundle.getInt("code");
                        String accessUrl = bundle.getString("access_url");
                        String path = bundle.getString("path");
                        if (mListerner != null) {
                            mListerner.onCosUploadResult(code, accessUrl, path);
                        }
                    }
                    break;
                    case UPLOAD_AGAIN: {
                        Bundle bundle = (Bundle) msg.obj;
                        UploadImageObject path = bundle.getParcelable("path");
                        String sig = bundle.getString("sig");
                        // Passing false as firstTry limits each file to one retry.
                        doUploadCover(path, sig, false);
                    }
                    break;
                }
                return false;
            }
        });
    }

    private void doUploadCover(final UploadImageObject path, final String sig, final boolean firstTry) {
        // A file with an empty path is skipped without any listener call, so the caller gets no
        // result for it.
        if (TextUtils.isEmpty(path.getImagePath()))
            return;
        LogUtils.e(TAG, "uploadCover do upload path:" + path.getImagePath());
        // Reads the userData field, so uploadImageData must have set it first; a retry uses
        // whatever user that field holds when the retry runs.
        final String cosPath = createNetUrl(userData, path);

        PutObjectRequest request = new PutObjectRequest();
        IUploadTaskListener listenerTx = new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                PutObjectResult result = (PutObjectResult) cosResult;
                LogUtils.e(TAG, "uploadCover do upload sucess, url:" + result.access_url);
                Bundle bundle = new Bundle();
                bundle.putInt("code", 0);
                // The listener receives source_url, not the access_url that is logged above.
                bundle.putString("access_url", result.source_url);
                bundle.putString("path", path.getImagePath());
                Message message = new Message();
                message.what = MAIN_CALL_BACK;
                message.obj = bundle;
                mMainHandler.sendMessage(message);
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                LogUtils.e(TAG, "uploadCover do upload fail, error code:" + cosResult.code + ",msg:" + cosResult.msg);
                Bundle bundle = new Bundle();
                bundle.putInt("code", cosResult.code);
                bundle.putString("access_url", cosResult.msg);
                bundle.putString("path", path.getImagePath());
                Message message = new Message();
                message.what = MAIN_CALL_BACK;
                message.obj = bundle;
                mMainHandler.sendMessage(message);
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {
                // Cancelled uploads post no message, so the listener never hears about them.
                LogUtils.e(TAG, "上传出错：" + " ret =" + cosResult.code + "; msg =" + cosResult.msg);
            }

            @Override
            public void onProgress(COSRequest cosRequest, long l, long l1) {
            }
        };

        request.setBucket(TCConstants.COS_BUCKET);
        request.setCosPath(cosPath);
        request.setSign(sig);
        request.setBiz_attr(null);
        request.setSrcPath(path.getImagePath());
        request.setListener(listenerTx);
        COSClientConfig config = new COSClientConfig();
        config.setEndPoint(TCConstants.COS_REGION);
        // A new client is built for every upload with the fixed bucket, region and app id.
        COSClient client = new COSClient(mContext, TCConstants.COS_APPID,config, "qcloudphoto");

        // A nonzero code here means the request never started, so no SDK callback will follow. The
        // log records whether the file exists and how long it is.
        if (client.putObject(request).code != 0) {
            File file = new File(path.getImagePath());
            LogUtils.e(TAG, "uploadCover start fail, file exists:" + file.exists() + ", length:" + file.length());
            if (firstTry) {
                LogUtils.e(TAG, "uploadCover start fail, try again after 1000ms");
                Bundle bundle = new Bundle();
                bundle.putParcelable("path", path);
                bundle.putString("sig", sig);
                Message message = new Message();
                message.what = UPLOAD_AGAIN;
                message.obj = bundle;
                mMainHandler.sendMessageDelayed(message, 1000);
            } else {
                LogUtils.e(TAG, "uploadCover start fail");
                if (mListerner != null) {
                    // On the retry path this runs inside the Handler, so the listener is still
                    // called on the main thread.
                    mListerner.onCosUploadResult(-1, "uploadCover start fail", path.getImagePath());
                }
            }
        }
    }

    /**
     * Example: path type 2 and file /sdcard/a.mp4 for user u7 give
     * /video/u7/<yyyyMMdd>/u7_<ts>.mp4, where the date comes from the same ts that ends the name.
     */
    private String createNetUrl(UserData user, UploadImageObject path) {
        long ts = nextTs();

        // The date is formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDate = sdf.format(new Date(ts));
        // Types 1, 2, 3, 4 and 6 map to named folders; any other value, including 5, falls into
        // dynamic.
        String type = (path.getPathType() == 1 ? "image" : path.getPathType() == 2 ? "video" : path.getPathType() == 3 ? "share" : path.getPathType() == 4 ? "userheaderimage" : path.getPathType() == 6 ? "scripting" : "dynamic");

        LogUtils.e(TAG, "getImagePath " + path.getImagePath());
        // The dot only counts when it comes after the last slash: in /x.dir/file the dot at index
        // 2 is before the slash at index 6, so there is no suffix.
        int dotIndex = path.getImagePath().lastIndexOf(".");
        // The suffix keeps its dot, and a file name with no dot gets no suffix.
        String suffix = dotIndex > path.getImagePath().lastIndexOf("/") ? path.getImagePath().substring(dotIndex) : "";
        return "/" + type + "/" + user.getUserid() + "/" + currentDate + "/" + user.getUserid() + "_" + ts + suffix;
    }

    private static long sLastTs;

    /**
     * Returns strictly increasing milliseconds across all helper instances. For two calls in the
     * same millisecond, the second gets last+1, so object names built from it never repeat in one
     * process.
     */
    private static synchronized long nextTs() {
        long ts = System.currentTimeMillis();
        if (ts <= sLastTs) {
            ts = sLastTs + 1;
        }
        sLastTs = ts;
        return ts;
    }

    private List<UploadImageObject> uploadimage;
    private UserData userData;


    /**
     * Starts every upload in order on the calling thread, each reporting separately to the
     * listener. An empty list does nothing, and calling this again replaces the user for any
     * retries still pending.
     */
    public void uploadImageData(UserData userData, List<UploadImageObject> uploadimage,final String sig) {
        this.uploadimage = uploadimage;
        this.userData = userData;
        for (int i = 0; i < uploadimage.size(); i++) {
            doUploadCover(uploadimage.get(i), sig, true);
        }
    }

}
