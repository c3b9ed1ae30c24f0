/*
 * Previews a captured picture or a recorded video and lets the user share it to a social platform,
 * post it to the in-app release page, or save it to the device media library. show(...) fills
 * videoPath or bitmapPath, and a platform click picks the route. Sharing prepares the file on a
 * background thread, fetches a COS signature, uploads through COSUploadHelper, then asks the
 * server for share text and hands it to the OnShareLiveVedioOrShot callback. Saving copies the
 * video or watermarks the picture off the UI thread and posts messages to mhandler, which
 * registers the result with MediaStore. The uploadimage list is shared by every route, and
 * dismiss() deletes its files unless a local save was chosen.
 */
package com.tellaro.buddhas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.FindReleaseDynamicPage1;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareVideoDialog extends Dialog implements COSUploadHelper.OnCosUploadListener, TXVideoEditer.TXVideoGenerateListener {

    /**
     * Shows the still picture; only one of this and vvShareLive is visible at a time.
     */
    private ImageView imgShareLive;
    private VideoView vvShareLive;
    /**
     * Empty when a picture is shown; a non-empty value makes every route treat the content as
     * video.
     */
    private String videoPath;
    private String bitmapPath;
    /**
     * Retries used by the playback error listener; reset on each video show().
     */
    private int errorTime;
    /**
     * Sent as liveid in the share request.
     */
    int liveid=0; //直播id
    /**
     * Used in the watermark text "观禅号:" + anchorId. Without setShareVideo it concatenates as the
     * text null.
     */
    String anchorId;
    String anchorName;
    OnShareLiveVedioOrShot onShareLiveVedioOrShot;
    /**
     * Call before saving or sharing a picture, because the watermark reads anchorName and
     * anchorId.
     */
    public void setShareVideo(int liveId,String anchorId,String anchorName) {
        this.anchorId = anchorId;
        this.anchorName = anchorName;
        this.liveid = liveId;
    }
    public void setOnShareLiveVedioOrShot(OnShareLiveVedioOrShot onShareLiveVedioOrShot) {
        this.onShareLiveVedioOrShot = onShareLiveVedioOrShot;
    }

    /**
     * Receives the server-supplied title, description, icon and web URL, the chosen SHARE_MEDIA
     * target and both local paths.
     */
    public interface OnShareLiveVedioOrShot {
        void shareLiveVedioOrShot(String title, String description, String icon, String webUrl,
                                  SHARE_MEDIA platform, String videoPath,String bitmapPath);
    }
    /**
     * screenMode 1 selects the full-screen style and the landscape layout; any other value selects
     * the portrait ones.
     */
    public ShareVideoDialog(Activity activity, int screenMode) {
        super(activity, screenMode == 1 ? R.style.dialogStyleFullScreen : R.style.CustomGiftDialog);
        initDialog(activity, screenMode);
        this.activity = activity;
    }

    COSUploadHelper cosHelper = null;
    /**
     * Holds at most one entry per preparation pass; the first entry's URL marks content already
     * uploaded and its path marks the file to save or delete.
     */
    List<UploadImageObject> uploadimage = null;
    /**
     * Route codes: 1 WeChat moments, 2 WeChat, 3 QQ, 4 Qzone, 5 Sina, 7 local save; mhandler and
     * onCosUploadResult read it later.
     */
    private int platform = 0;
    LoadingDialog loadDialog = null;
    int screenMode;
    App appDefault = null;
    /**
     * Turned off by a local save so dismiss() keeps the saved file; each show() turns it back on.
     */
    boolean isDeleteFile = true;


    public void initDialog(Activity activity, int screenMode) {
        appDefault = (App) activity.getApplication();
        setContentView(screenMode == 1 ? R.layout.dialog_share_video_lands : R.layout.dialog_share_video);
        setCanceledOnTouchOutside(true);

        // Stretches the window to fill the screen in both modes.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // This dialog is the upload listener, so finished uploads return to onCosUploadResult.
        cosHelper = new COSUploadHelper(getContext(), this);
        uploadimage = new ArrayList<>();
        this.screenMode = screenMode;
        initView(activity);

    }


    private void initView(Activity activity) {
        loadDialog = new LoadingDialog(getContext());
        imgShareLive = (ImageView) findViewById(R.id.imgShareLive);
        vvShareLive = (VideoView) findViewById(R.id.vvShareLive);
        imgShareLive.setVisibility(View.GONE);
        vvShareLive.setVisibility(View.GONE);

        View imgShareClose = findViewById(R.id.imgShareClose);
        View buddhasLayout = findViewById(R.id.buddhasLayout);
        View wxciecleLayout = findViewById(R.id.wxciecleLayout);
        View wxLayout = findViewById(R.id.wxLayout);
        View qqLayout = findViewById(R.id.qqLayout);
        View zoneLayout = findViewById(R.id.zoneLayout);
        View sinaLayout = findViewById(R.id.sinaLayout);
        View localLayout = findViewById(R.id.localLayout);

        imgShareClose.setOnClickListener(onClickListener);
        buddhasLayout.setOnClickListener(onClickListener);
        wxciecleLayout.setOnClickListener(onClickListener);
        wxLayout.setOnClickListener(onClickListener);
        qqLayout.setOnClickListener(onClickListener);
        zoneLayout.setOnClickListener(onClickListener);
        sinaLayout.setOnClickListener(onClickListener);
        localLayout.setOnClickListener(onClickListener);
    }

    /**
     * Compresses the bitmap to a file and resets state from any earlier showing. That keeps a
     * stale upload URL or path from being reused.
     */
    public void show(Bitmap bitmap) {
        super.show();
        // Clears any earlier Glide load so the old image does not flash before the new one binds.
        Glide.with(getContext()).clear(imgShareLive);
        bitmapPath = PictureUtil.compressBitmap(getContext(), bitmap);
        videoPath = "";
        isDeleteFile = true;
        uploadimage.clear();
        vvShareLive.setVisibility(View.GONE);
        imgShareLive.setVisibility(View.VISIBLE);
        TCUtils.showTopCirclepicWithUrl(getContext(), imgShareLive, bitmapPath, R.color.transparent, 10, GlideRoundTransformation.CornerType.ALL);

    }

    /**
     * Plays the video muted and looping as a preview. bitmapPath is kept here so the release page
     * and the share callback still receive it.
     */
    public void show(String path, String bitmapPath) {
        super.show();
        errorTime = 0;
        videoPath = path;
        this.bitmapPath = bitmapPath;
        isDeleteFile = true;
        uploadimage.clear();
        imgShareLive.setVisibility(View.GONE);
        vvShareLive.setVisibility(View.VISIBLE);

        vvShareLive.setVideoPath(path);
        vvShareLive.start();
        vvShareLive.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Playback is retried up to six times, one second apart. Returning true marks the
                // error as handled; after the sixth retry, false leaves it to VideoView's own
                // error handling.
                if (errorTime < 6) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry may fire after dismissal, so the view is checked first.
                            if (vvShareLive != null) {
                                vvShareLive.start();
                            }
                        }
                    }, 1000);
                    errorTime++;
                    return true;
                }
                return false;
            }
        });
        vvShareLive.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Mutes the preview and loops it for as long as the dialog stays open.
                mp.setVolume(0, 0);
                mp.setLooping(true);
            }
        });
    }


    /**
     * Restarts preview playback only when a video is the active content.
     */
    public void onResume() {
        if (!TextUtils.isEmpty(videoPath) && vvShareLive.getVisibility() == View.VISIBLE) {
            vvShareLive.start();
        }


    }

    public void onPause() {
        if (!TextUtils.isEmpty(videoPath) && vvShareLive.getVisibility() == View.VISIBLE) {
            vvShareLive.stopPlayback();
        }
    }

    @Override
    public void dismiss() {
        // Suspends playback before the window goes, so the player is not left running behind a
        // closed dialog.
        vvShareLive.suspend();
        super.dismiss();
        if (isDeleteFile) {

            // A snapshot is taken because uploadimage is cleared by the next show() or preparation
            // pass while the delete thread may still be running.
            final List<UploadImageObject> deleteList = new ArrayList<>(uploadimage);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (UploadImageObject obj : deleteList) {
                        FileUtil.deleteFile(obj.getImagePath());
                    }
                }
            });
            thread.start();
        }
    }

    Activity activity;
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgShareClose:
                    dismiss();
                    break;
                case R.id.buddhasLayout:
                    // Opens the release page with the media paths. Request code 5 returns the
                    // result to the hosting activity, not to this dialog.
                    if (activity != null) {

                        Intent intent = new Intent(getContext(), FindReleaseDynamicPage1.class);
                        intent.putExtra("videoPath", videoPath);
                        intent.putExtra("bitmapPath", bitmapPath);
                        // pic_type is 2 for a landscape video, 1 for a portrait video and 0 for a
                        // picture; for example, screenMode 1 with a video path gives 2.
                        intent.putExtra("pic_type", !TextUtils.isEmpty(videoPath) ? screenMode == 1 ? 2 : 1 : 0);
                        intent.putExtra("id", 8);
                        UserData userData = appDefault.getUserData();
                        // category is 2 for users with authtype 2, otherwise 3, and 3 also when no
                        // user data exists.
                        intent.putExtra("category", userData != null && userData.getAuthtype() == 2 ? 2 : 3);
                        intent.putExtra("startType", 4);
                        activity.startActivityForResult(intent, 5);
                    }
                    break;
                case R.id.wxciecleLayout:
                    platform = 1;
                    // A URL on the first entry means an earlier click already uploaded this
                    // content, so only the share request is repeated. Otherwise the full
                    // prepare-and-upload chain runs.
                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
                        getShareInfo(uploadimage.get(0).getImageUrl(), platform);
                    } else {
                        shareLiveInfo();
                    }
                    break;
                case R.id.wxLayout:
                    platform = 2;
                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
                        getShareInfo(uploadimage.get(0).getImageUrl(), platform);
                    } else {
                        shareLiveInfo();
                    }
                    break;
                case R.id.sinaLayout:
                    platform = 5;

                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
                        getShareInfo(uploadimage.get(0).getImageUrl(), platform);
                    } else {
                        shareLiveInfo();
                    }
                    break;
                case R.id.qqLayout:
                    platform = 3;
                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
                        getShareInfo(uploadimage.get(0).getImageUrl(), platform);
                    } else {
                        shareLiveInfo();
                    }
                    break;
                case R.id.zoneLayout:
                    platform = 4;
                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
                        getShareInfo(uploadimage.get(0).getImageUrl(), platform);
                    } else {
                        shareLiveInfo();
                    }
                    break;
                case R.id.localLayout:
                    // Set before saving so a later dismiss() keeps whichever file is registered
                    // here.
                    isDeleteFile = false;
                    platform = 7;
                    // The first entry's path may come from an earlier share or save pass, and that
                    // file is registered directly without being produced again.
                    if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImagePath())) {
                        String saveFilePath = uploadimage.get(0).getImagePath();
                        if (TextUtils.isEmpty(videoPath)) {
                            PictureUtil.insertImageToMediaStore(getContext(), saveFilePath);
                        } else {
                            // Duration is read from the file so the MediaStore video record
                            // carries it.
                            long duration = PictureUtil.getVideoDuration(saveFilePath);
                            PictureUtil.insertVideoToMediaStore(getContext(), saveFilePath, System.currentTimeMillis(), duration);
                        }
                        PictureUtil.scanFile(getContext(), saveFilePath);
                        Toast.makeText(getContext(), (TextUtils.isEmpty(videoPath) ? "图片" : "视频") + "已成功保存到" + saveFilePath, Toast.LENGTH_SHORT).show();
                        loadDialog.dismiss();
                    } else {
                        saveLiveLocal();
                    }
                    break;
            }
        }
    };

    @Override
    public void onGenerateProgress(float progress) {
        // Converts the 0–1 progress to a whole percent; for example 0.456 becomes (int) 45.6 = 45.
        // The message carries it to the UI thread for the loading text.
        Message msg = mhandler.obtainMessage();
        msg.what = 100110;
        msg.obj = (int) (progress * 100);
        mhandler.sendMessage(msg);
    }

    @Override
    public void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result) {
        // Shares the 100111 path with the copy thread, so it either registers a saved video or
        // starts the upload, depending on platform.
        Message msg = mhandler.obtainMessage();
        msg.what = 100111;
        mhandler.sendMessage(msg);

    }

    /**
     * Produces a savable file off the UI thread. A video is copied to a new millisecond-named .mp4
     * in the save directory, and a picture is watermarked. Completion reaches mhandler as 100111
     * for video or 100112 for a picture.
     */
    public void saveLiveLocal() {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        uploadimage.clear();
        if (!TextUtils.isEmpty(videoPath)) { //复制视频到保存目录
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The entry is added before the copy starts so the 100111 handler can read the
                    // destination path.
                    UploadImageObject obj = new UploadImageObject();
                    String saveFilePath = PictureUtil.getSaveFilePath("video", System.currentTimeMillis() + ".mp4");
                    obj.setImagePath(saveFilePath);
                    uploadimage.add(obj);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //低于5.0 直接copy到指定路径
                        InputStream is = null;
                        FileOutputStream fs = null;
                        try {
                            File file = new File(videoPath);
                            if (file.exists()) {

                                is = new FileInputStream(videoPath);

                                fs = new FileOutputStream(saveFilePath);
                                // Copies in 1 KB chunks; for example a 3,500-byte file takes four
                                // reads of 1024, 1024, 1024 and 428 bytes before read returns -1.
                                byte[] buffer = new byte[1024];
                                int bytesum = 0;
                                int byteread = 0;
                                while ((byteread = is.read(buffer)) != -1) {
                                    bytesum += byteread; // 字节数 文件大小
                                    System.out.println(bytesum);
                                    fs.write(buffer, 0, byteread);
                                }
                                is.close();
                                fs.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Drops the entry and the partial file, so a later local-save click
                            // finds no stale path and copies again.
                            onCopyFailed(obj, saveFilePath);
                            return;
                        } finally {
                            // Also runs after the explicit closes above; closing an already closed
                            // stream has no effect.
                            closeQuietly(is);
                            closeQuietly(fs);
                        }
                        // 100111 is posted even when the source is missing. The
                        // handler then registers whatever path was recorded.
                        Message msg = mhandler.obtainMessage();
                        msg.what = 100111;
                        mhandler.sendMessage(msg);
                    } else {
                        InputStream is = null;
                        FileOutputStream fs = null;
                        try {
                            File file = new File(videoPath);
                            if (file.exists()) {

                                is = new FileInputStream(videoPath);

                                fs = new FileOutputStream(saveFilePath);
                                byte[] buffer = new byte[1024];
                                int bytesum = 0;
                                int byteread = 0;
                                while ((byteread = is.read(buffer)) != -1) {
                                    bytesum += byteread; // 字节数 文件大小
                                    System.out.println(bytesum);
                                    fs.write(buffer, 0, byteread);
                                }
                                is.close();
                                fs.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onCopyFailed(obj, saveFilePath);
                            return;
                        } finally {
                            closeQuietly(is);
                            closeQuietly(fs);
                        }
                        Message msg = mhandler.obtainMessage();
                        msg.what = 100111;
                        mhandler.sendMessage(msg);
                    }
                }
            });
            thread.start();
        } else if (!TextUtils.isEmpty(bitmapPath)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The picture branch never adds to uploadimage; the watermarked path travels
                    // only in the message.
                    String saveFilePath = PictureUtil.setWaterMarketBitmap(getContext(), bitmapPath, anchorName, "观禅号:" + anchorId, true);
                    Message msg = mhandler.obtainMessage();
                    msg.what = 100112;
                    msg.obj = saveFilePath;
                    mhandler.sendMessage(msg);
                }
            });
            thread.start();
        } else {
            Toast.makeText(getContext(), "保存数据错误，请重试..", Toast.LENGTH_SHORT).show();
            loadDialog.dismiss();
            dismiss();
        }
    }


    /**
     * Runs on the copy thread, so the toast and loading-dialog update are posted through mhandler.
     */
    private void onCopyFailed(UploadImageObject obj, String saveFilePath) {
        uploadimage.remove(obj);
        FileUtil.deleteFile(saveFilePath);
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "视频保存失败，请重试..", Toast.LENGTH_SHORT).show();
                loadDialog.dismiss();
            }
        });
    }

    /**
     * Logs close failures instead of throwing, so cleanup in a finally block never masks the
     * original exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the single entry to upload: the original video with pathType 2, or a watermarked
     * picture with pathType 3. Each branch then requests a COS signature. The empty URL keeps the
     * entry counted as not yet uploaded until onCosUploadResult fills it.
     */
    public void shareLiveInfo() {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        uploadimage.clear();
        if (!TextUtils.isEmpty(videoPath)) { //上传原视频
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    UploadImageObject obj = new UploadImageObject();
                    obj.setImageUrl("");
                    obj.setPathType(2);
                    uploadimage.add(obj);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        obj.setImagePath(videoPath);
                        uploadImageData();
                    } else {
                        // In this branch the entry's path ends as videoPath, so the original video
                        // file is uploaded unchanged.
                        String saveFilePath = videoPath.substring(0, videoPath.lastIndexOf("/"))
                                + "/" + System.currentTimeMillis() + ".mp4";
                        obj.setImagePath(saveFilePath);
                        obj.setImagePath(videoPath);
                        uploadImageData();
                    }
                }
            });
            thread.start();
        } else if (!TextUtils.isEmpty(bitmapPath)) { //图片添加水印
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    UploadImageObject obj = new UploadImageObject();
                    // Watermarks the picture with the anchor name and number; the copy made here
                    // is what gets uploaded.
                    String saveFilePath = PictureUtil.setWaterMarketBitmap(getContext(), bitmapPath, anchorName, "观禅号:" + anchorId);
                    obj.setImagePath(saveFilePath);
                    obj.setImageUrl("");
                    obj.setPathType(3);
                    uploadimage.add(obj);
                    uploadImageData();
                }
            });
            thread.start();
        } else {
            Toast.makeText(getContext(), "分享数据错误，请重试..", Toast.LENGTH_SHORT).show();
            loadDialog.dismiss();
            dismiss();
        }
    }

    /**
     * Created with the constructing thread's Looper, so messages from the worker threads are
     * handled on that thread.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive after dismissal, such as a copy finishing late, so no
            // toast or MediaStore insert follows a closed dialog.
            if (!isShowing()) {
                return;
            }
            switch (msg.what) {

                case 100110:
                    // Updates the loading text with the percent from onGenerateProgress, for
                    // example "提交中45%...".
                    loadDialog.setLoadingMsg("提交中" + (int) msg.obj + "%...");
                    break;
                case 100111: //视频准备完成
                    // With platform 7 the copied video is registered and announced; for any
                    // sharing platform the prepared entry goes on to upload.
                    if (platform == 7) {
                        if (uploadimage != null && uploadimage.size() > 0) {
                            String saveFilePath_vv = uploadimage.get(0).getImagePath();
                            long duration = PictureUtil.getVideoDuration(saveFilePath_vv);
                            PictureUtil.insertVideoToMediaStore(getContext(), saveFilePath_vv,
                                    System.currentTimeMillis(), duration);
                            PictureUtil.scanFile(getContext(), saveFilePath_vv);
                            Toast.makeText(getContext(), "视频已成功保存到" + saveFilePath_vv, Toast.LENGTH_SHORT).show();
                            loadDialog.dismiss();
                        }
                    } else {
                        uploadImageData();
                    }

                    break;
                case 100112://图片合成成功
                    // The watermarked picture path produced by saveLiveLocal.
                    String filePath = (String) msg.obj;
                    PictureUtil.insertImageToMediaStore(getContext(), filePath);
                    PictureUtil.scanFile(getContext(), filePath);
                    Toast.makeText(getContext(), "图片已成功保存到" + filePath, Toast.LENGTH_SHORT).show();
                    loadDialog.dismiss();
                    break;
            }

        }
    };


    /**
     * Asks the server for a COS upload signature. Both success and failure go to onUpdateResult,
     * which starts the upload or reports the error.
     */
    public void uploadImageData() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", jo, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int ret, String msg, String result) {
                onUpdateResult(ret, msg, result);
            }

            @Override
            public void onHttpFail(int err, String msg) {
                onUpdateResult(err, msg, null);
            }
        });
    }

    /**
     * Extracts sign from a successful reply. An empty body leaves sign empty but still uploads,
     * while a parse error turns into a failure with a network or JSON message chosen by whether a
     * body was present.
     */
    public void onUpdateResult(int ret, String msg, String result) {
        String sign = "";
        if (ret == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jobj = new JSONObject(result);
                    sign = jobj.getString("sign");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
                msg = getContext().getResources()
                        .getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (ret == 0) {
            // Uploads every entry in uploadimage, each finishing in onCosUploadResult.
            cosHelper.uploadImageData(appDefault.getUserData(), uploadimage, sign);
        } else {
            loadDialog.dismiss();
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCosUploadResult(int ret, String picpath, String imgFile) {
        if (ret == 0) { //成功
            for (UploadImageObject object : uploadimage) {
                if (object.getImagePath().equals(imgFile)) {
                    object.setImageUrl(picpath);
                    getShareInfo(picpath, platform);
                    break;
                }
            }
        } else {
            // Posted so the dialog update and toast run on mhandler's thread.
            mhandler.post(new Runnable() {
                @Override
                public void run() {
                    loadDialog.dismiss();
                    Toast.makeText(getContext(), "上传失败，请重试..", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Asks the server for share text. type is 19 for video and 20 for a picture and is left out
     * when neither path is set, and userid is empty without a logged-in user.
     */
    private void getShareInfo(String fileId, int shareto) {
        loadDialog.setLoadingMsg("分享中...");
        loadDialog.show();

        UserData user = appDefault.getUserData();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("userid", (user == null ? "" : user.getUserid()));
            if (!TextUtils.isEmpty(videoPath)) {
                jobj.put("type", 19);
            } else if (!TextUtils.isEmpty(bitmapPath)) {
                jobj.put("type", 20);
            }
            jobj.put("liveid", liveid);
            jobj.put("file_id", fileId);
            jobj.put("shareto", shareto);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", jobj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int ret, String msg, String result) {
                onShareResult(ret, msg, result, shareto);
            }

            @Override
            public void onHttpFail(int err, String msg) {
                onShareResult(err, msg, null, shareto);
            }
        });
    }

    /**
     * Maps the route code to a SHARE_MEDIA target and passes the server text to the callback.
     * Codes outside 1–5 fall back to WeChat moments, and with no callback a success does nothing
     * visible beyond closing the loading dialog.
     */
    private void onShareResult(int ret, String msg, String result, int shareto) {
        loadDialog.dismiss();
        String title = "";
        String description = "";
        String icon = "";
        String weburl = "";
        if (ret == 0) {
            try {
                // An empty body with ret 0 still succeeds, and the callback gets empty strings.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jobj = new JSONObject(result);
                    title = RegHelper.getJSONString(jobj, "title");
                    description = RegHelper.getJSONString(jobj, "description");
                    icon = RegHelper.getJSONString(jobj, "icon");
                    weburl = RegHelper.getJSONString(jobj, "weburl");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
                msg = getContext().getResources()
                        .getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (ret == 0) {
            if (onShareLiveVedioOrShot != null) {
                SHARE_MEDIA share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                switch (shareto) {
                    case 1:
                        share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                        break;
                    case 2:
                        share_media = SHARE_MEDIA.WEIXIN;
                        break;
                    case 3:
                        share_media = SHARE_MEDIA.QQ;
                        break;
                    case 4:
                        share_media = SHARE_MEDIA.QZONE;
                        break;
                    case 5:
                        share_media = SHARE_MEDIA.SINA;
                        break;
                }
                onShareLiveVedioOrShot.shareLiveVedioOrShot(title, description, icon, weburl,
                        share_media, videoPath, bitmapPath);
            }
        } else {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }


}
