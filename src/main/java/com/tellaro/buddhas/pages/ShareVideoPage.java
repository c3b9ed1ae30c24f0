/*
 * Records a short video for sharing with the Tencent UGC recorder and then hands the finished clip
 * to ShareVideoPreviewPage. The camera preview starts in onResume and stops in onPause. Taps on
 * the record button switch between starting or resuming and stopping. The recorder reports
 * progress to the button and, after a stop, calls onRecordComplete, which either throws away a
 * clip shorter than the minimum or passes the path, cover and duration on. The mPressedStatus flag
 * is set by setStartUI and cleared by setStopUI, and it decides what taps, back and cancel do.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LiveBeautyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecordedButton;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCRecord;

/**
* @description 类描述: 分享视频录制页面
*/

public class ShareVideoPage  extends BaseActivity implements TXRecordCommon.ITXVideoRecordListener, LiveBeautyDialog.OnLiveBeautyCallBack {
    /**
     * Durations are in milliseconds: a clip must reach 10 s (checked in onRecordComplete) and is
     * capped at 180 s, which is also the record button's progress maximum.
     */
    private int RECORD_TIME_MIN = 10000;
    private int RECORD_TIME_MAX = 180000;

    private TXCloudVideoView mVideoView;
    TextView txtVideoStatu;
    TextView txtCancel;
    RecordedButton rbRecordVideo;

    View flashImage;
    private int mHomeOrientation = 1; //Home键方向
    private int mRenderRotation = 0; //预览方向
    private TXUGCRecord mTXCameraRecord;
    /**
     * Time in ms of the last click that toggled recording; 0 until the first click, so the
     * double-click window cannot trigger before any click.
     */
    long lastClick;
    /**
     * Loaded from saved settings in initData, applied when each preview starts, and handed to the
     * beauty dialog, which reports later changes through onLiveBeauty.
     */
    LiveBeautyDialog.BeautyParams beautyParams = null;

//打包相关
    public static final String VIDEO_SCREENSHOT = "video_cover_url";// 视频截图
    public static final String VIDEO_URI        = "video_url";      // 视频路径
    public static final String VIDEO_DURATION   = "video_duration"; // 视频时长
    /**
     * Shown by stopRecord and dismissed on every branch of onRecordComplete, so it covers the time
     * the recorder takes to produce the file.
     */
    LoadingDialog    loadDialog         = null;
    private boolean  mFront             = true;     //是前置还是后置,默认是前置
    private boolean  mTorch             = false;    //是否开启闪光灯
   //当前状态，是否开始录制
    private boolean  mPressedStatus     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake so the screen does not turn off during a recording of up to
        // three minutes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.share_video_page);
        initView();
        initData();
    }

    private void initView() {
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(ShareVideoPage.this, R.style.dialogStyle);

        flashImage = findViewById(R.id.flashImage);
        View switchImage = findViewById(R.id.switchImage);
        View beautyImage = findViewById(R.id.beautyImage);
        mVideoView = (TXCloudVideoView) findViewById(R.id.mVideoView);
        txtVideoStatu = (TextView) findViewById(R.id.txtVideoStatu);
        txtCancel = (TextView) findViewById(R.id.txtCancel);
        rbRecordVideo = (RecordedButton) findViewById(R.id.rbRecordVideo);
        flashImage.setOnClickListener(onClickListener);
        switchImage.setOnClickListener(onClickListener);
        txtCancel.setOnClickListener(onClickListener);
        beautyImage.setOnClickListener(onClickListener);
    }

    private void initData() {
        beautyParams = new LiveBeautyDialog.BeautyParams(AppUtils.getLiveBeautyParam(ShareVideoPage.this),AppUtils.getLiveWhiteParam(ShareVideoPage.this));
        // Progress arrives in milliseconds from onRecordProgress, so using RECORD_TIME_MAX as the
        // maximum makes a full bar equal a 180 s clip.
        rbRecordVideo.setMax(RECORD_TIME_MAX);
        rbRecordVideo.setNotMove(true);
        rbRecordVideo.setResponseLongTouch(false);
        rbRecordVideo.setOnGestureListener(new RecordedButton.OnGestureListener() {
            @Override
            public void onClick() {
                if (mTXCameraRecord == null) {
                    return;
                }
               // A click within 1000 ms of the last accepted click only replays the button
               // animation for the current state, and lastClick is left unchanged. For example,
               // clicks at 0, 600 and 1200 ms start recording, replay the animation, then stop,
               // because 1200 - 0 exceeds 1000.
               if (0 != lastClick && System.currentTimeMillis() - lastClick <= 1000) {
                                    //在1秒内如果连续触发2次，则认为是双击了
                    if(mPressedStatus ){//开始执行动画
                        if (rbRecordVideo!=null)rbRecordVideo.startSmaller();
                    }else{//结束执行动画
                        if (rbRecordVideo!=null)rbRecordVideo.stopSmaller();
                    }
                } else {
                    lastClick = System.currentTimeMillis();
                    //说明是单次点击，在这里处理单击事件
                    if (mPressedStatus){
                        stopRecord();
                        setStopUI();
                    }else{
                        // The UI is switched before the recorder call because startRecord and
                        // resumeRecord call setStopUI again on most failure codes.
                        setStartUI();
                        // With no saved parts a new file is started; otherwise the recording was
                        // paused in onPause, so recording resumes and appends to the parts already
                        // kept.
                        if(mTXCameraRecord.getPartsManager().getPartsPathList().size() == 0) {
                            startRecord();
                        } else {
                            resumeRecord();
                        }
                    }
                }
            }
            @Override
            public void onLongClick() {
            }
            @Override
            public void onLift() {
            }
            @Override
            public void onOver() {
            }
        });
    }

    public void startCameraPreview() {
        // Called on every onResume. The listener, orientation, config and beauty or filter
        // settings are set each time, because onPause stops the preview.
        mTXCameraRecord = TXUGCRecord.getInstance(this.getApplicationContext());
        mTXCameraRecord.setVideoRecordListener(this);
        mTXCameraRecord.setHomeOrientation(mHomeOrientation);
        mTXCameraRecord.setRenderRotation(mRenderRotation);
        TXRecordCommon.TXUGCSimpleConfig param = new TXRecordCommon.TXUGCSimpleConfig();
        param.videoQuality = 0;// 设置视频质量
        param.minDuration = RECORD_TIME_MIN;
        param.maxDuration = RECORD_TIME_MAX;
        param.isFront = mFront;//前置或后置

        mTXCameraRecord.setRecordSpeed(2);
        // The preview has to be running before recording: startRecord and resumeRecord handle a -4
        // result with a message that the picture has not appeared yet.
        mTXCameraRecord.startCameraSimplePreview(param, mVideoView);
        mTXCameraRecord.setAspectRatio(0);
        // The saved beauty values are applied once the preview has started, and the filter bitmap
        // is chosen from the saved filter setting.
        mTXCameraRecord.setBeautyDepth(beautyParams.mBeautyStyle, beautyParams.mBeautyProgress, beautyParams.mWhiteProgress, beautyParams.mRuddyProgress);
        Bitmap bmp = LiveBeautyDialog.getFilterBitmap(getResources(), AppUtils.getLiveFilterParam(ShareVideoPage.this));
        mTXCameraRecord.setFilter(bmp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is paused instead of stopped, which keeps its parts, so the next
        // click after returning goes to resumeRecord.
        if (mPressedStatus) {
            pauseRecord();
            setStopUI();
        }
        if (mTXCameraRecord != null) {
            mTXCameraRecord.setVideoProcessListener(null);
            mTXCameraRecord.stopCameraPreview();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mTXCameraRecord != null) {
            mTXCameraRecord.pauseBGM();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: stop music and preview, detach the listener so no further callbacks
        // reach this finished activity, drop any unsaved parts, then release the recorder and
        // clear the field so later null checks skip it.
        if (mTXCameraRecord != null) {
            mTXCameraRecord.stopBGM();
            mTXCameraRecord.stopCameraPreview();
            mTXCameraRecord.setVideoRecordListener(null);
            mTXCameraRecord.getPartsManager().deleteAllParts();
            mTXCameraRecord.release();
            mTXCameraRecord = null;
        }
    }

    private void startRecord() {
        if( mTXCameraRecord== null){
            mTXCameraRecord = TXUGCRecord.getInstance(this.getApplicationContext());
        }
        String customVideoPath  = getCustomVideoOutputPath();
        // The cover image uses the video path with ".mp4" changed to ".jpg", e.g. "123.mp4"
        // becomes "123.jpg", so both files share one timestamp name.
        String customCoverPath  = customVideoPath.replace(".mp4",".jpg");
        int result = mTXCameraRecord.startRecord(customVideoPath, customCoverPath);
        if (result != 0) {
            // On -1 the UI is left in the started state, unlike the other failure codes, which
            // reset it with setStopUI.
            if (result == -1) {
                // 应该在前一次录制完成后点击
                Toast.makeText(this, "还有录制的任务没有结束", Toast.LENGTH_SHORT).show();
            } else if (result == -2) {
                // 录制的视频不能为空
                Toast.makeText(this, "传入的视频路径为空", Toast.LENGTH_SHORT).show();
                setStopUI();
            } else if (result == -3) {
                Toast.makeText(this, "版本太低", Toast.LENGTH_SHORT).show();
                setStopUI();
            }else if(result == -4){
                // 预览画面尚未出现
                Toast.makeText(this, "别着急，画面还没出来", Toast.LENGTH_SHORT).show();
                // Parts are cleared here so the next click calls startRecord again instead of
                // resumeRecord.
                mTXCameraRecord.getPartsManager().deleteAllParts();
                setStopUI();
            }
        }
    }

    private void pauseRecord() {
        if (mTXCameraRecord != null) {
            mTXCameraRecord.pauseRecord();
        }
    }

    private void resumeRecord() {
        if (mTXCameraRecord == null) return;
        int result = mTXCameraRecord.resumeRecord();
        if (result != 0) {
            if (result == -1) {
                // 应该在前一次录制完成后点击
                Toast.makeText(this, "还有录制的任务没有结束", Toast.LENGTH_SHORT).show();
            }else if(result == -4){
                // 预览画面尚未出现
                Toast.makeText(this, "别着急，画面还没出来", Toast.LENGTH_SHORT).show();
                setStopUI();
            }
        }
    }

    private void stopRecord() {
        // The dialog stays up until onRecordComplete dismisses it. setStopUI runs at once, so the
        // button is back to idle before the result arrives.
        loadDialog.setLoadingMsg("生成中...");
        loadDialog.show();
        if (mTXCameraRecord != null) {
            mTXCameraRecord.stopBGM();
            mTXCameraRecord.stopRecord();
        }
        setStopUI();
    }

    /**
     * 获取自定义的视频输出路径
     */
    private String getCustomVideoOutputPath() {
        String starttime = String.valueOf(System.currentTimeMillis());
        // The file name is the current time in milliseconds, so each start gets a separate file
        // inside the "video" save folder.
        return PictureUtil.getSaveFilePath("video",starttime+".mp4");//保存形式：时间戳
    }

    // 设置录制按钮的状态
    private void setStartUI() {
        mPressedStatus = true;
        txtCancel.setTextColor(getResources().getColor(R.color.font_hint_gray));
        txtVideoStatu.setText("点击完成录制");
        if (rbRecordVideo!=null)rbRecordVideo.startSmaller();
    }


    @Override
    public void onBackPressed() {
        // While recording, back is blocked with a toast, the same as the cancel text, so recording
        // must be stopped before leaving.
        if(mPressedStatus){
            doToast("正在录制");
            return;
        }
        super.onBackPressed();
    }

    private void setStopUI(){
        mPressedStatus = false;
        txtCancel.setTextColor(getResources().getColor(R.color.font_base_black));
        txtVideoStatu.setText("点击开始录制");
        if (rbRecordVideo!=null)rbRecordVideo.stopSmaller();
    }

    /**
     * 格式化时间,00:00.0
     */
    protected String formatTime(int time) {
        // Worked example: time 65432 gives seconds 65, minute "01", second "05" and tenths (65432
        // / 100) % 10 = 4, so the result is "01:05.4"; each part is padded to two digits only.
        int seconds = time / 1000;
        String minute = seconds / 60 + "";
        minute = minute.length() < 2 ? ("0" + minute) : minute;
        String second = seconds % 60 + "";
        second = second.length() < 2 ? ("0" + second) : second;
        return minute + ":" + second + "." + (time / 100) % 10;
    }


    @Override
    public void onRecordEvent(int event, Bundle bundle) {
        // Pause events are ignored. Events 3 and 4, the camera and microphone failures described
        // in the code's own comments, show a permission hint, and other events show nothing.
        if (event != TXRecordCommon.EVT_ID_PAUSE) {//1 为录制暂停，不提示
            if (event == 3) {//摄像头无法使用，可能是权限被拒绝了。
                Toast.makeText(this, "摄像头打开失败，请检查权限", Toast.LENGTH_SHORT).show();
            } else if (event == 4) {//录制失败，没有麦克风权限。
                Toast.makeText(this, "麦克风打开失败，请检查权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRecordProgress(long milliSecond) {
        rbRecordVideo.setProgress(milliSecond);
    }

    @Override
    public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
        // The duration of all recorded parts is checked, not the result code. A clip under
        // RECORD_TIME_MIN has its parts deleted and its progress reset so the next click starts
        // afresh.
        if (mTXCameraRecord.getPartsManager().getDuration() < RECORD_TIME_MIN) {
            mTXCameraRecord.getPartsManager().deleteAllParts();
            setStopUI();
            rbRecordVideo.setProgress(0);
            loadDialog.dismiss();
            doToast("至少要录够10秒");
        }else{
            // A negative result code shows the recorder's message and closes the page. Otherwise
            // the preview page receives the duration in ms, the video path and the cover path
            // under this class's keys.
            if (result.retCode < 0) {
                loadDialog.dismiss();
                Toast.makeText(this.getApplicationContext(), "录制失败，原因：" + result.descMsg, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                loadDialog.dismiss();
                Intent intent = new Intent(ShareVideoPage.this, ShareVideoPreviewPage.class);
                intent.putExtra(VIDEO_DURATION, mTXCameraRecord.getPartsManager().getDuration());
                intent.putExtra(VIDEO_URI, result.videoPath);
                intent.putExtra(VIDEO_SCREENSHOT, result.coverPath);
                startActivity(intent);
                // Parts are cleared only after their duration has been read into the intent,
                // because getDuration is taken from the parts manager.
                if (mTXCameraRecord != null) {mTXCameraRecord.getPartsManager().deleteAllParts();}
                finish();
            }
        }
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switchImage://切换镜头
                    if (mTXCameraRecord != null) {
                        // The flag is flipped before switchCamera, so it names the camera now in
                        // use. Switching to the front one clears the torch flag and the flash
                        // icon, since the flash button refuses to act on the front camera.
                        mFront = !mFront;
                        //切换摄像头
                        mTXCameraRecord.switchCamera(mFront);
                        if (mFront) {
                            mTorch = false;
                            flashImage.setSelected(mTorch);
                        }
                    }
                    break;
                case R.id.flashImage://闪光灯
                    if (mFront) {
                        doToast("前置无闪光灯");
                    } else {
                        if (mTXCameraRecord != null) {
                            mTorch = !mTorch;
                            flashImage.setSelected(mTorch);
                            mTXCameraRecord.toggleTorch(mTorch);
                        }
                    }
                    break;
                case R.id.beautyImage://美颜
                    // The dialog is created once with the current beautyParams and then reused, so
                    // later opens show it again without building a new one.
                    if (beautyDialog == null) {
                        beautyDialog = new LiveBeautyDialog(ShareVideoPage.this);
                        beautyDialog.setScreenMode(0);
                        beautyDialog.setLiveBeautyCallBack(beautyParams, ShareVideoPage.this);
                    }
                    beautyDialog.show();
                    break;
                case R.id.txtCancel:
                    // Cancel closes the page only when not recording; during a recording it shows
                    // the same message as back.
                    if (mPressedStatus){//正在录制
                        doToast("正在录制");
                    }else{
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private LiveBeautyDialog beautyDialog = null;
    @Override
    public void onBeautyDialogDismiss(boolean isDismiss) {
    }
    @Override
    public void onLiveBeauty(LiveBeautyDialog.BeautyParams beautyParams) {
        // The beauty values from the dialog are sent straight to the recorder, so they take effect
        // on the running preview without a restart.
        mTXCameraRecord.setBeautyDepth(beautyParams.mBeautyStyle, beautyParams.mBeautyProgress, beautyParams.mWhiteProgress, beautyParams.mRuddyProgress);
    }
    @Override
    public void onBeautyFilter(Bitmap bitmap) {
        // The bitmap chosen in the dialog replaces the filter that startCameraPreview set from the
        // saved setting.
        mTXCameraRecord.setFilter(bitmap);
    }

}
