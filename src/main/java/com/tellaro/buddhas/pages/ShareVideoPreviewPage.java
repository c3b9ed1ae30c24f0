/*
 * Previews a locally recorded video in a TXVodPlayer and shares it to a platform the user picks.
 * Picking a platform goes to onItemShareListener and then shareLiveInfo, which copies the video on
 * a worker thread and posts 100111 to mhandler. On the main thread that leads to uploadImageData
 * (fetch a COS sign), then the COS upload, then onCosUploadResult, then getShareInfo with
 * is_success 0. The server reply from that request builds the UMeng web share, and a successful
 * share reports back through getShareInfo with is_success 1, which finishes the page. The
 * uploadimage list, mSharemeidia and loadDialog are shared across these steps, and the text of
 * txtStartPlay stands in for the player state.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ProgressBarDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers the activity as the click, COS upload, share dialog, VOD player and video generate
 * listener, so every callback in the flow lands on one of its methods.
 */
public class ShareVideoPreviewPage extends BaseActivity implements View.OnClickListener, COSUploadHelper.OnCosUploadListener,
        SharePageDialog.OnItemPageShareListener, ITXVodPlayListener, TXVideoEditer.TXVideoGenerateListener {

    //加载图片
    ImageView loadImage = null;
    //错误数据布局
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    //网络异常布局
    LinearLayout networkLayout = null;
    ImageView networkImage = null;
    TextView networkBttn = null;

    TXCloudVideoView tcVideoView;
    TextView appTitle = null;
    View vVideoCover = null;
    ImageView imgVideoCover = null;
    TextView txtStartPlay = null;
    View txtAgainVideo = null;
    /**
     * video_url is a local file path taken from the intent; it is played, copied for upload and
     * deleted in onDestroy.
     */
    String video_url = "", video_cover_url = "";
    /**
     * Treated as milliseconds: initView divides it by 1000 before formatting, so 65000 is shown as
     * 65 seconds.
     */
    int video_duration = 0;
    TXVodPlayer mTXVodPlayer = null;
    LoadingDialog loadDialog = null;
    ProgressBarDialog progressBarDialog = null;
    SharePageDialog sharePageDialog = null;
    COSUploadHelper cosHelper = null;
    /**
     * Entries to upload; once the first entry has a url, later shares reuse it instead of copying
     * and uploading again.
     */
    List<UploadImageObject> uploadimage = null;
    App appDefault = null;
    /**
     * Built as a field on the thread that creates the activity, so messages posted from the copy
     * thread or the generate callbacks run on the main thread, where dialogs and uploads can be
     * started.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no dialog is touched on a
            // closing page.
            if ( isFinishing() ) return;
            switch (msg.what) {
                case 100110: { //生成进度
                    if (progressBarDialog != null) {
                        // msg.obj is the whole percent boxed by onGenerateProgress, e.g. 0.42
                        // arrives as 42.
                        progressBarDialog.setLoadingMsg((int) msg.obj);
                    }
                    break;
                }
                case 100111: {  //视频准备完成，开始上传
                    if (progressBarDialog != null) {
                        progressBarDialog.dismiss();
                    }
                    // The copy or generated file is ready, so the sign request and upload start
                    // here.
                    uploadImageData();
                    break;
                }
            }
        }
    };
    /**
     * Platform chosen in the share dialog; kept in a field because the upload result arrives later
     * and getShareInfo still needs it.
     */
    SHARE_MEDIA mSharemeidia = null;
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // Only entries that hold an uploaded url (the copies of video_url) are reported. They
            // are sent with that url and is_success 1.
            for (UploadImageObject model : uploadimage) {
                if (!TextUtils.isEmpty(model.getImageUrl())) {
                    getShareInfo(1, model.getImageUrl(), share_media);
                }
            }

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // A failed or cancelled share only shows a toast; nothing is reported to the server.
            Toast.makeText(ShareVideoPreviewPage.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(ShareVideoPreviewPage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_video_preview_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // getExtras() returns null when the intent carries no extras, so this page must be started
        // with extras or onCreate throws.
        video_url = getIntent().getExtras().getString("video_url");
        video_cover_url =getIntent().getExtras().getString("video_cover_url");
        // A missing duration defaults to 0, which shows a total time of zero.
        video_duration = getIntent().getIntExtra("video_duration", 0);
        initView();

        loadDialog = new LoadingDialog(this);
        // The activity is passed as the listener, so upload results come back to
        // onCosUploadResult.
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();
        appDefault = (App) getApplication();
    }

    public void initView() {
        tcVideoView=findViewById(R.id.tcVideoView);
        ImageView appBack = (ImageView) findViewById(R.id.appBack);// 获取组件
        appBack.setOnClickListener(this);// 设置点击事件
        View appRightText = findViewById(R.id.appRightText);// 获取组件
        // The right-hand title text is the share button; it is hidden by default in the layout and
        // shown here.
        appRightText.setVisibility(View.VISIBLE);

        appTitle = (TextView) findViewById(R.id.appTitle);// 获取组件
        appTitle.setText("总时长 " + TCUtils.formattTime(video_duration / 1000));

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);

        dataImage = (ImageView) findViewById(R.id.dataImage);// 获取组件
        dataText = (TextView) findViewById(R.id.dataText);// 获取组件

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);

        networkImage = (ImageView) findViewById(R.id.networkImage);// 获取组件
        networkBttn = (TextView) findViewById(R.id.networkBttn);// 获取组件

        txtStartPlay = (TextView) findViewById(R.id.txtStartPlay);// 获取组件
        txtAgainVideo = findViewById(R.id.txtAgainVideo);// 获取组件
        vVideoCover = findViewById(R.id.vVideoCover);// 获取组件

        imgVideoCover = (ImageView) findViewById(R.id.imgVideoCover);
        TCUtils.showSquarepicWithUrl(this,imgVideoCover,video_cover_url, R.color.transparent);

        //开始播放
        txtStartPlay.setOnClickListener(this);// 设置点击事件
        txtAgainVideo.setOnClickListener(this);// 设置点击事件
        appRightText.setOnClickListener(this);// 设置点击事件
        imgVideoCover.setOnClickListener(this);// 设置点击事件

        mTXVodPlayer = new TXVodPlayer(this);
        TXVodPlayConfig vodPlayConfig = new TXVodPlayConfig();
        // The player draws into tcVideoView; this binding must exist before startVodPlay is called
        // from onClick.
        mTXVodPlayer.setPlayerView(tcVideoView);
        mTXVodPlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);
        mTXVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        mTXVodPlayer.setVodListener(this);
        mTXVodPlayer.setConfig(vodPlayConfig);
        mTXVodPlayer.enableHardwareDecode(true);
        // With auto play on, startVodPlay begins playback at once, which matches the label being
        // set to "暂停" right after the call.
        mTXVodPlayer.setAutoPlay(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video is paused. The label is set to "暂停" rather than "继续" so onResume
        // can tell this pause apart from a pause by the user.
        if (mTXVodPlayer != null && mTXVodPlayer.isPlaying()) {
            mTXVodPlayer.pause();
            txtStartPlay.setText("暂停");
            vVideoCover.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "暂停" here means onPause paused the playing video, so it plays on.
        if (mTXVodPlayer != null && "暂停".equals(txtStartPlay.getText().toString())) {
            mTXVodPlayer.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //删除文件
        if(!TextUtils.isEmpty(video_url)){
            // Deletes the recorded source file, so leaving the page discards the local video;
            // uploaded copies are not deleted here.
            FileUtil.deleteFile(video_url);
        }

        if (mTXVodPlayer != null) {
            // The listener is cleared before stopping so no play event reaches views that are
            // being destroyed.
            mTXVodPlayer.setVodListener(null);
            mTXVodPlayer.stopPlay(true);
        }

        tcVideoView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The text of txtStartPlay doubles as the player state: "预览" means not started or ended,
        // "暂停" means playing (or paused while the page is in the background), and "继续" means
        // paused. The branches below depend on these exact strings.
        switch (v.getId()) {
            case R.id.appBack:// 返回按钮
            case R.id.txtAgainVideo:// 重新录制按钮
                // Back and re-record both reopen the recording page and close this one.
                startActivity(new Intent(this, ShareVideoPage.class));
                finish();
                break;
            case R.id.appRightText:// 分享
                // Sharing pauses playback and sets "继续" so a later tap on the label or cover
                // resumes from the same point.
                if (mTXVodPlayer.isPlaying()) {
                    mTXVodPlayer.pause();
                    txtStartPlay.setText("继续");
                }
                vVideoCover.setVisibility(View.VISIBLE);
                if (sharePageDialog == null) {
                    sharePageDialog = new SharePageDialog(this);
                    sharePageDialog.setOnItemPageShareListener(this);
                }
                sharePageDialog.show();
                break;
            case R.id.imgVideoCover://开始播放
                // Tapping the cover only starts or resumes playback; it never pauses, because the
                // cover is hidden while playing.
                if ("预览".equals(txtStartPlay.getText().toString())) {
                    mTXVodPlayer.startVodPlay(video_url);
                    txtStartPlay.setText("暂停");
                    vVideoCover.setVisibility(View.GONE);
                } else if ("继续".equals(txtStartPlay.getText().toString())) {
                    mTXVodPlayer.resume();
                    txtStartPlay.setText("暂停");
                    vVideoCover.setVisibility(View.GONE);
                }
                break;
            case R.id.txtStartPlay://开始播放
                if ("预览".equals(txtStartPlay.getText().toString())) {
                    mTXVodPlayer.startVodPlay(video_url);
                    txtStartPlay.setText("暂停");
                    vVideoCover.setVisibility(View.GONE);
                } else if ("暂停".equals(txtStartPlay.getText().toString())) {
                    mTXVodPlayer.pause();
                    txtStartPlay.setText("继续");
                    vVideoCover.setVisibility(View.VISIBLE);
                } else if ("继续".equals(txtStartPlay.getText().toString())) {
                    mTXVodPlayer.resume();
                    txtStartPlay.setText("暂停");
                    vVideoCover.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Either reuses an already uploaded url or copies the video to a new upload file and lets the
     * handler continue the flow; the loading dialog stays up until a result arrives.
     */
    public void shareLiveInfo() {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        // A url on the first entry means an earlier upload succeeded, so the server is asked for
        // share content at once with is_success 0.
        if (uploadimage.size() > 0 && !TextUtils.isEmpty(uploadimage.get(0).getImageUrl())) {
            getShareInfo(0, uploadimage.get(0).getImageUrl(), mSharemeidia);
        } else {
            // The progress dialog is shown only on Lollipop and later; the copy runs on every
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (progressBarDialog == null) {
                    progressBarDialog = new ProgressBarDialog(this);
                }
                progressBarDialog.show();
            }
            if (!TextUtils.isEmpty(video_url)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //复制视频到待上传文件
                        UploadImageObject uploadImageView = new UploadImageObject();
                        // The copy is named with the current millisecond count, e.g.
                        // "<millis>.mp4", so repeated shares do not overwrite each other.
                        String finame = System.currentTimeMillis() + ".mp4";
                        String imgpath = PictureUtil.getSaveFilePath("video", finame);
                        uploadImageView.setImagePath(imgpath);
                        uploadImageView.setPathType(2);
                        // The entry is added before copying, so a later share finds a non-empty
                        // list; its url stays empty until onCosUploadResult sets it.
                        uploadimage.add(uploadImageView);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            InputStream inStream;
                            try {
                                // If the source file is missing or the copy throws, no copy is
                                // made but 100111 is still posted, so the upload step runs anyway.
                                if (new File(video_url).exists()) {
                                    inStream = new FileInputStream(video_url);//读入原文件
                                    FileOutputStream fs = new FileOutputStream(imgpath);
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    int byteSum = 0;
                                    // Copies in 1024-byte chunks, keeping a running byte total,
                                    // e.g. a 2500-byte file is read as 1024, 1024 and 452.
                                    while ((length = inStream.read(buffer)) != -1) {
                                        byteSum += length; //字节数 文件大小
                                        System.out.println(byteSum);
                                        fs.write(buffer, 0, length);
                                    }
                                    inStream.close();
                                    fs.close();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Hands control back to the main thread through mhandler, which closes
                            // the progress dialog and requests the COS sign.
                            Message message = mhandler.obtainMessage();
                            message.what = 100111;
                            mhandler.sendMessage(message);
                        }else {//保存文件
                            try {
                                if (new File(video_url).exists()) {
                                    InputStream inStream = new FileInputStream(video_url);//读入原文件
                                    FileOutputStream fs = new FileOutputStream(imgpath);
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    int byteSum = 0;
                                    while ((length = inStream.read(buffer)) != -1) {
                                        byteSum += length; //字节数 文件大小
                                        System.out.println(byteSum);
                                        fs.write(buffer, 0, length);
                                    }
                                    inStream.close();
                                    fs.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Message message = mhandler.obtainMessage();
                            message.what = 100111;
                            mhandler.sendMessage(message);
                        }

                    }
                }).start();
            } else {
                //提示错误数据
                Toast.makeText(this, "分享数据错误，请重试..", Toast.LENGTH_SHORT).show();
                loadDialog.dismiss();
            }
        }
    }

    public void uploadImageData() {
        JSONObject jsonSendData = new JSONObject();
        try {
            jsonSendData.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", jsonSendData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String msg, String sendData) {
                onUpdateResult(errorCode, msg, sendData);
            }

            @Override
            public void onHttpFail(int errorCode, String msg) {
                onUpdateResult(errorCode, msg, null);
            }
        });
    }

    /**
     * Takes the "sign" field from the response. A parse failure turns into code -1, with the
     * network message when the body is null (the failure path) and the data-error message
     * otherwise.
     */
    public void onUpdateResult(int errorCode, String msg, String resMsg) {
        String sign = "";
        if (errorCode == 0) {// 正确的数据结果
            try {
                JSONObject jsonObj = new JSONObject(resMsg);
                sign = jsonObj.getString("sign");
            } catch (Exception ex) {
                ex.printStackTrace();
                errorCode = -1;
                if (resMsg == null) {
                    msg = getResources().getString(R.string.network_exception);// 网络异常
                } else {
                    msg = getResources().getString(R.string.json_exception);// 错误数据
                }
            }
        }
        if (errorCode == 0) {
            // Uploads every entry in uploadimage with the sign; each result comes back through
            // onCosUploadResult.
            cosHelper.uploadImageData(appDefault.getUserData(), uploadimage, sign);
        } else {
            loadDialog.dismiss();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches the result by local path and stores the COS url so a later share can reuse it. Only
     * the first match is used. A non-zero code closes the loading dialog and reports the failure.
     */
    @Override
    public void onCosUploadResult(int errorCode, String cosurl, String localPath) {
        if (errorCode == 0) {//上传成功
            for (UploadImageObject model : uploadimage) {
                // Entries are matched by the local path given at upload time, so the path set in
                // shareLiveInfo must be the one passed to the helper.
                if (model.getImagePath().equals(localPath)) {
                    model.setImageUrl(cosurl);
                    getShareInfo(0, cosurl, mSharemeidia);

                    break;
                }
            }
        } else {
            loadDialog.dismiss();
            doToast(R.string.network_exception);
        }
    }

    /**
     * is_success 0 asks the server for share content before sharing; is_success 1 reports a
     * completed share. Both send the file url and the platform.
     */
    private void getShareInfo(final int is_success, String fileId, final SHARE_MEDIA mShare_meidia) {
        loadDialog.setLoadingMsg("分享中...");
        loadDialog.show();

        UserData userData = appDefault.getUserData();
        JSONObject jsonSendData = new JSONObject();
        try {
            // Without user data an empty user id is sent instead of failing.
            jsonSendData.put("userid", userData == null ? "" : userData.getUserid());
            jsonSendData.put("type", 24);
            jsonSendData.put("file_id", fileId);
            jsonSendData.put("is_success", is_success);
            jsonSendData.put("shareto", RegHelper.getShareMeidia(mShare_meidia));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", jsonSendData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String msg, String sendData) {
                onShareResult(errorCode, msg, sendData, is_success, mShare_meidia);
            }

            @Override
            public void onHttpFail(int errorCode, String msg) {
                onShareResult(errorCode, msg, null, is_success, mShare_meidia);
            }
        });

    }

    /**
     * Dismisses the loading dialog first in every case. On success, a report (is_success 1) shows
     * the server message and closes the page. A content request (is_success 0) builds a UMeng web
     * share from the returned title, description, icon and url.
     */
    private void onShareResult(int errorCode, String msg, String resMsg, int is_success, SHARE_MEDIA mShare_meidia) {
        loadDialog.dismiss();
        String title = "";
        String description = "";
        String icon = "";
        String weburl = "";

        if (errorCode == 0) {// 正确的数据结果
            try {
                JSONObject jsonObj = new JSONObject(resMsg);
                title = RegHelper.getJSONString(jsonObj, "title");
                description = RegHelper.getJSONString(jsonObj, "description");
                icon = RegHelper.getJSONString(jsonObj, "icon");
                weburl = RegHelper.getJSONString(jsonObj, "weburl");
            } catch (Exception ex) {
                ex.printStackTrace();
                errorCode = -1;
                if (resMsg == null) {
                    msg = getResources().getString(R.string.network_exception);// 网络异常
                } else {
                    msg = getResources().getString(R.string.json_exception);// 错误数据
                }
            }
        }
        if (errorCode == 0) {
            if (is_success == 1) {
                doToast(msg);
                finish();
            } else {
                UMWeb web = new UMWeb(weburl);
                web.setTitle(title);//标题
                web.setThumb(new UMImage(this, icon));  //缩略图
                web.setDescription(description);//描述

                new ShareAction(this)
                        .withText(title)
                        .withMedia(web)
                        .setPlatform(mShare_meidia)
                        .setCallback(umShareListener)
                        .share();
            }
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemShareListener(SHARE_MEDIA mShare_meidia) {
        // Stores the platform before starting, because the upload path reads it only after the
        // network round trips.
        mSharemeidia = mShare_meidia;
        shareLiveInfo();
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle bundle) {
        if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
            // Both values are milliseconds and are divided by 1000 to seconds, e.g. 12500 becomes
            // 12.
            int cur = bundle.getInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS);
            int total = bundle.getInt(TXLiveConstants.EVT_PLAY_DURATION_MS);

            long progress = cur / 1000;
            long duration = total / 1000;
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {
            // Playback ended, so the label goes back to "预览" and the next tap calls startVodPlay
            // again rather than resume.
            txtStartPlay.setText("预览");
            vVideoCover.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {

    }

    /**
     * The generator reports progress from 0 to 1; it is truncated to a whole percent, e.g. 0.375
     * becomes 37, and posted to the handler so the dialog is updated on the main thread.
     */
    @Override
    public void onGenerateProgress(float progress) {
        Message message = mhandler.obtainMessage();
        message.what = 100110;
        message.obj = (int) (progress * 100);
        mhandler.sendMessage(message);
    }

    @Override
    public void onGenerateComplete(TXVideoEditConstants.TXGenerateResult txGenerateResult) {
        Message message = mhandler.obtainMessage();
        message.what = 100111;
        mhandler.sendMessage(message);
    }

}
