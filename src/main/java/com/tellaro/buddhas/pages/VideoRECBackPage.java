/*
 * Records a short video in a square camera preview and returns the saved video and cover paths to
 * the caller. onCreate builds the views, onStart opens the preview, and the click listener starts,
 * pauses or resumes recording. Each resumed stretch adds a part, and mPressedStatus tracks whether
 * recording is live. Progress callbacks drive the progress bar and the timer shown in the title,
 * and pause events close a segment on the bar. Finishing calls stopRecord; onRecordComplete then
 * sets the result extras and closes the page, and onDestroy releases the recorder.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecordProgressView;
import com.mabeijianxi.smallvideorecord2.MediaRecorderBase;
import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCRecord;

public class VideoRECBackPage extends BaseActivity implements
        TXRecordCommon.ITXVideoRecordListener {
    /**Result Key*/
    public final static String VIDEO_URI = "video_uri";
    public final static String VIDEO_SCREENSHOT = "video_screenshot";
    /**
     * Extra key under which goSmallVideoRecorder stores the MediaRecorderConfig; onCreate reads
     * only the "strContent" extra.
     */
    public final static String MEDIA_RECORDER_CONFIG_KEY = "media_recorder_config_key";

    /**
     * Progress Handler CONSTS
     */
    private static final int HANDLE_INVALIDATE_PROGRESS = 0;
    private static final int HANDLE_STOP_RECORD = 1;
    //最大录制时长
    private int RECORD_TIME_MAX = 30000;
    //最小录制时长
    private int RECORD_TIME_MIN = 1500;
    /**
     * Control Vars
     */
    private TXUGCRecord mTXCameraRecord;
    /**
     * True while a part is being recorded. It is set only by setStartUI and cleared only by
     * setStopUI, and it decides whether the record button pauses or starts, and whether cancel and
     * complete just show a toast.
     */
    private volatile boolean mPressedStatus;
    private boolean startState;


    /**
     * Views
     **/
    ImageView imgCameraSwitch; //摄像头切换
    RecordProgressView mProgressView; //进度条
    TextView txtCancel; //取消
    TextView txtComplete; //完成
    ImageView imgCameraPlay; //拍摄
    View linContent;
    TextView txtTitle;
    TextView txtUserContent;
    private TXCloudVideoView mVideoView; //录制视频

    /**
     * Handed to the recorder in startCameraPreview each time the preview starts.
     */
    private int mHomeOrientation = 1;
    private int mRenderRotation = 0;
    private boolean NEED_FULL_SCREEN = false;
    /**
     * Prompt text from the "strContent" extra, shown in txtUserContent by initData.
     */
    private String strContent;

    LoadingDialog loadDialog = null;

    /**
     * Launches this page with request code 1100, so the caller's onActivityResult for code 1100
     * receives the VIDEO_URI and VIDEO_SCREENSHOT extras on success.
     */
    public void goSmallVideoRecorder(Activity mContext, MediaRecorderConfig config, String strContent) {
        Intent intent = new Intent(mContext, VideoRECBackPage.class)
                .putExtra(MEDIA_RECORDER_CONFIG_KEY, config)
                .putExtra("strContent", strContent);
        mContext.startActivityForResult(intent, 1100);
    }

    /**
     * Same launch with request code 1100, but the caller builds the intent and its extras.
     */
    public void goSmallVideoRecorder(Activity mContext, Intent intent) {
        mContext.startActivityForResult(intent, 1100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//一直亮屏
        setContentView(R.layout.video_rec_back_page);
        // Read before initData, which shows it; initView must run first because initData uses the
        // views it looks up.
        strContent = getIntent().getStringExtra("strContent");
        initView();
        initData();
    }

    private void initView() {
        // Reuses a shared title bar: the back arrow is hidden, the left text acts as cancel, and
        // the share icon becomes the camera switch.
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        ImageView imageView = findViewById(R.id.appBack);
        imageView.setVisibility(View.GONE);
        TextView txtLeft = findViewById(R.id.appLeftText);
        txtLeft.setVisibility(View.VISIBLE);
        txtLeft.setText("取消");
        txtTitle = findViewById(R.id.appTitle);
        txtTitle.setText("录制视频");
        imgCameraSwitch = findViewById(R.id.shareImage);
        imgCameraSwitch.setImageResource(R.drawable.image_camera_switch);


        mVideoView = findViewById(R.id.mVideoView);
        linContent = findViewById(R.id.linContent);
        mProgressView = findViewById(R.id.mProgressView);
        txtCancel = findViewById(R.id.txtCancel);
        txtComplete = findViewById(R.id.txtComplete);
        txtUserContent = findViewById(R.id.txtUserContent);
        imgCameraPlay = findViewById(R.id.imgCameraPlay);


        txtLeft.setOnClickListener(onClickListener);
        txtCancel.setOnClickListener(onClickListener);
        txtComplete.setOnClickListener(onClickListener);
        imgCameraPlay.setOnClickListener(onClickListener);
        // The switch is shown only when a front camera is supported.
        imgCameraSwitch.setVisibility(MediaRecorderBase.isSupportFrontCamera() ? View.VISIBLE : View.GONE);
        imgCameraSwitch.setOnClickListener(onClickListener);
    }

    private void initData() {
        txtUserContent.setText(strContent);

        // Makes the preview square by setting its height to the screen width, e.g. a 1080 px wide
        // screen gives a 1080 x 1080 preview.
        int wid = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams frParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        frParams.height = wid;

        // Same 30000 ms and 1500 ms limits that startCameraPreview hands to the recorder, so the
        // bar and the recorder agree on where recording stops.
        mProgressView.setMaxDuration(RECORD_TIME_MAX);
        mProgressView.setMinDuration(RECORD_TIME_MIN);
    }

    //摄像头方向    ----前置/后置
    private boolean mFront = true;
    /**
     * Runs from every onStart, so the preview is rebuilt after each onStop; it registers this
     * activity as the record listener before the preview opens.
     */
    public void startCameraPreview() {
        mTXCameraRecord = TXUGCRecord.getInstance(getApplicationContext());

        mTXCameraRecord.setVideoRecordListener(this);
        mTXCameraRecord.setHomeOrientation(mHomeOrientation);
        mTXCameraRecord.setRenderRotation(mRenderRotation);

        TXRecordCommon.TXUGCSimpleConfig mTXVideoPublishConfig = new TXRecordCommon.TXUGCSimpleConfig();
        mTXVideoPublishConfig.videoQuality = 0; //视频清晰度
        mTXVideoPublishConfig.minDuration = RECORD_TIME_MIN; // 最小录制时长 单位ms
        mTXVideoPublishConfig.maxDuration = RECORD_TIME_MAX; // 最大录制时长 单位ms
        // mFront is reused here, so a camera switch made earlier survives a stop and restart of
        // the preview.
        mTXVideoPublishConfig.isFront = mFront; // 是否前置摄像头


        mTXCameraRecord.setRecordSpeed(2);

        mTXCameraRecord.startCameraSimplePreview(mTXVideoPublishConfig, mVideoView);
        mTXCameraRecord.setAspectRatio(2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startCameraPreview();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving mid-recording pauses it and resets the buttons, so on return the user resumes
        // into a new part instead of seeing a stale recording state.
        if (mPressedStatus) {
            pauseRecord();
            setStopUI();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only the preview stops here; recorded parts are kept so recording can resume after
        // onStart.
        if (mTXCameraRecord != null) {
            mTXCameraRecord.setVideoProcessListener(null);
            mTXCameraRecord.stopCameraPreview();
        }
        if (mTXCameraRecord != null) {
            mTXCameraRecord.pauseBGM();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTXCameraRecord != null) {
            mTXCameraRecord.stopBGM();
            mTXCameraRecord.stopCameraPreview();
            mTXCameraRecord.setVideoRecordListener(null);
            // Unfinished parts are deleted before release, so leaving without completing discards
            // them.
            mTXCameraRecord.getPartsManager().deleteAllParts();
            mTXCameraRecord.release();
            mTXCameraRecord = null;
        }
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.appLeftText://取消
                    finish();
                    break;
                case R.id.imgCameraPlay://暂停、开始录制
                    if (mTXCameraRecord == null) {
                        return;
                    }
                    if (mPressedStatus) {
                        //暂停录制
                        pauseRecord();
                        setStopUI();
                    } else {
                        //开始录制
                        setStartUI();
                        // No parts means nothing has been recorded yet, so startRecord creates
                        // fresh output paths; otherwise resumeRecord appends a new part to the
                        // same recording. setStartUI runs first, and only the -2 and -3 failures
                        // in startRecord revert the buttons.
                        if (mTXCameraRecord.getPartsManager().getPartsPathList().size() == 0) {
                            startRecord();
                        } else {
                            resumeRecord();
                        }

                    }
                    break;
                case R.id.shareImage:
                    if (mTXCameraRecord != null) {
                        // The flag is flipped before switching so that a later startCameraPreview
                        // opens the same camera; setStartUI disables this button while recording.
                        mFront = !mFront;
                        mTXCameraRecord.switchCamera(mFront);
                    }
                    break;
                case R.id.txtCancel://删除
                    if (mPressedStatus) {
                        doToast("正在录制");
                    }else {
                        // The part count is read before deletion so the bar drops one segment per
                        // part, e.g. three parts lead to three deleteLast calls. The title then
                        // shows 00:00.0, and checkStatus hides the buttons because the duration is
                        // now below the minimum.
                        int partCount = mTXCameraRecord.getPartsManager().getPartsPathList().size();
                        mTXCameraRecord.getPartsManager().deleteAllParts();
                        for (int i = 0; i < partCount; i++) {
                            mProgressView.deleteLast();
                        }
                        txtTitle.setText(formatTime(0));
                        checkStatus();
                    }
                    break;
                case R.id.txtComplete://完成
                    if (mPressedStatus) {
                        doToast("正在录制");
                    } else {
                        // The result is handled later in onRecordComplete.
                        stopRecord();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void startRecord() {
        if (mTXCameraRecord == null) {
            mTXCameraRecord = TXUGCRecord.getInstance(this.getApplicationContext());
        }
        // The cover is named after the video, e.g. "123.mp4" becomes "123.jpg"; replace changes
        // every ".mp4" in the path.
        String videoPath = getCustomVideoOutputPath();
        String coverPath  = videoPath.replace(".mp4", ".jpg");
        int result = mTXCameraRecord.startRecord(videoPath,coverPath);
        // Non-zero codes are shown as toasts: -4 preview not ready yet, -1 an unfinished recording
        // task, -2 empty path, -3 version too low.
        if (result != 0) {
            if (result == -4) {
                Toast.makeText(this, "别着急，画面还没出来", Toast.LENGTH_SHORT).show();
            } else if (result == -1) {
                Toast.makeText(this, "还有录制的任务没有结束", Toast.LENGTH_SHORT).show();
            } else if (result == -2) {
                Toast.makeText(this, "传入的视频路径为空", Toast.LENGTH_SHORT).show();
                setStopUI();
            } else if (result == -3) {
                Toast.makeText(this, "版本太低", Toast.LENGTH_SHORT).show();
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
        if (mTXCameraRecord == null)
            return;
        // Same -4 and -1 meanings as in startRecord.
        int ret = mTXCameraRecord.resumeRecord();
        if (ret != 0) {
            if (ret == -4) {
                Toast.makeText(this, "别着急，画面还没出来", Toast.LENGTH_SHORT).show();
            } else if (ret == -1) {
                Toast.makeText(this, "还有录制的任务没有结束", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void stopRecord() {
        if (mTXCameraRecord != null) {
            mTXCameraRecord.stopBGM();
            mTXCameraRecord.stopRecord();
        }
        setStopUI();
    }

    private String getCustomVideoOutputPath() {
        // File names come from the current time in milliseconds, stored under the "video" folder
        // by PictureUtil.
        String fileName = System.currentTimeMillis() + ".mp4";
        return PictureUtil.getSaveFilePath("video", fileName);
    }

    /**
     * Cancel and complete are only greyed, not disabled; their click handlers check mPressedStatus
     * and show a toast instead.
     */
    private void setStartUI() {
        mPressedStatus = true;
        //取消、完成 不可点击
        txtCancel.setTextColor(getResources().getColor(R.color.font_hint_gray));
        txtComplete.setTextColor(getResources().getColor(R.color.font_hint_gray));
        //录制按钮  为暂停按钮
        imgCameraPlay.setImageResource(R.drawable.ic_music_play_true);
        //切换摄像头按钮 不可点击
        imgCameraSwitch.setEnabled(false);
    }

    /**
     * Ends with checkStatus, so cancel and complete appear only once enough has been recorded.
     */
    private void setStopUI() {
        mPressedStatus = false;
        //取消、完成 可点击
        txtCancel.setTextColor(getResources().getColor(R.color.font_base_black));
        txtComplete.setTextColor(getResources().getColor(R.color.font_base_black));
        //录制按钮  为录制按钮
        imgCameraPlay.setImageResource(R.drawable.shape_circle_fc9153);
        //切换摄像头按钮 可点击
        imgCameraSwitch.setEnabled(true);
        checkStatus();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when the recorded parts last more than 1 ms. "确定" deletes the
        // parts and finishes, "取消" just closes the dialog, and the dialog cannot be dismissed any
        // other way.
        if (mTXCameraRecord != null && mTXCameraRecord.getPartsManager().getDuration() > 1) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否放弃此视频?")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mTXCameraRecord.getPartsManager().deleteAllParts();
                            finish();
                        }
                    })
                    .setPositiveButton("取消", null)
                    .setCancelable(false).show();
        } else {
            finish();
        }
    }

    /**
     * Formats milliseconds as mm:ss.d; e.g. 75340 gives time 75, minutes "01", seconds "15" and
     * tenths 75340/100 % 10 = 3, so "01:15.3". Minutes above 99 simply take more digits.
     */
    protected String formatTime(int totalTime) {
        int time = totalTime / 1000;
        String format;
        String minStr = time / 60 + "";
        if (minStr.length() < 2) {
            minStr = "0" + minStr;
        }
        String secStr = time % 60 + "";
        if (secStr.length() < 2) {
            secStr = "0" + secStr;
        }
        format = minStr + ":" + secStr + "." + totalTime / 100 % 10;
        return format;
    }

    /**
     * Hides cancel and complete while the total part duration is below RECORD_TIME_MIN (1500 ms)
     * and shows them otherwise. It skips the work while finishing or without a recorder, and its
     * return value is always 0.
     */
    private int checkStatus() {
        if (!isFinishing() && mTXCameraRecord != null) {
            if (mTXCameraRecord.getPartsManager().getDuration() < RECORD_TIME_MIN) { //时间太短，隐藏取消、完成
                if (txtCancel.getVisibility() != View.INVISIBLE) {
                    txtCancel.setVisibility(View.INVISIBLE);
                }
                if (txtComplete.getVisibility() != View.INVISIBLE) {
                    txtComplete.setVisibility(View.INVISIBLE);
                }
            } else {
                if (txtComplete.getVisibility() != View.VISIBLE) {
                    txtComplete.setVisibility(View.VISIBLE);
                }
                if (txtCancel.getVisibility() != View.VISIBLE) {
                    txtCancel.setVisibility(View.VISIBLE);
                }
            }
        }
        return 0;
    }


    @Override
    public void onRecordEvent(int eventId, Bundle bundle) {
        // A pause closes the current segment on the bar; event ids 3 and 4 are reported as camera
        // and microphone open failures.
        if (eventId == TXRecordCommon.EVT_ID_PAUSE) {
            mProgressView.clipComplete();
        } else if (eventId == 3) {
            Toast.makeText(this, "摄像头打开失败，请检查权限", Toast.LENGTH_SHORT).show();
        } else if (eventId == 4) {
            Toast.makeText(this, "麦克风打开失败，请检查权限", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onRecordProgress(long l) {
        // l is in milliseconds; the title doubles as the running timer.
        mProgressView.setProgress((int)l);
        txtTitle.setText(formatTime((int) l));
    }

    //录制完成
    @Override
    public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
        // A negative retCode shows the reason and closes without setting a result, so the caller
        // gets RESULT_CANCELED.
        if (txRecordResult.retCode < 0) {
            Toast.makeText(getApplicationContext(), "录制失败，原因：" + txRecordResult.descMsg, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            if (mTXCameraRecord != null) {
                // Parts are deleted here so onDestroy finds none left; the result carries only the
                // final videoPath and coverPath.
                mTXCameraRecord.getPartsManager().deleteAllParts();
            }

            Intent it = new Intent();
            it.putExtra(VIDEO_URI, txRecordResult.videoPath);
            it.putExtra(VIDEO_SCREENSHOT, txRecordResult.coverPath);
            setResult(Activity.RESULT_OK, it);
            finish();
        }
    }
}
