/*
 * Runs a full-screen audio player on top of the shared MusicUtils singleton. onCreate reads the
 * track source from the launching intent and hands it to MusicUtils. It then registers progress
 * and track-change listeners that push time, seek position, title, collect state and download
 * state into the views. Button clicks pass through one debounced listener that switches tracks,
 * cycles the play mode, toggles playback, posts a collect request, or starts a download after a
 * storage-permission check. Sharing is a two-step server exchange around the Umeng ShareAction:
 * one post fetches the share content and a second reports a completed share, while a broadcast
 * receiver updates the download label when the current track finishes downloading.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.TimeHelper;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.permission.SettingsCompat;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Playback state lives in MusicUtils rather than here, so finishToHasWin sets both listeners
 * registered in initData back to null, and they no longer reference this Activity's views.
 */
public class MusicPlayerPage extends BaseActivity {
    private TextView appTitle = null;
    private TextView shareText = null;
    private ImageView bgImage = null;
    int seekWidth = 28, seekHeight = 28;

    ImageView loadImage = null;
    /**
     * Starts as the intent's audio_id and is replaced by the file_id of each track passed to
     * updateMusicUi. The collect request parses it as an int and the share requests send it as
     * liveid.
     */
    String audio_id = "";
    int musicId = -1;
    int position = 0;
    LoadingDialog loadDialog = null;
    SharePageDialog sharePageDialog = null;
    String people_name = "";
    String audio_name = "";
    String people_picurl = "";
    /**
     * Time of the last share-button press; it is recorded even when that press did not open the
     * dialog.
     */
    long lastClick;
    /**
     * Time of the last click that passed the 1500 ms guard, with 0 meaning no click yet. Dropped
     * clicks do not update it, so a burst of taps runs at most one action per 1.5 s.
     */
    private long mLastClickTime = 0;
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks within 1500 ms of the last accepted click are dropped. For example, taps 1000
            // ms and 1600 ms after an accepted click: the first is ignored and the second runs.
            if (0 != mLastClickTime && (System.currentTimeMillis() - mLastClickTime) < 1500) {
                // ignore rapid repeated clicks
            } else {
                switch (v.getId()) {
                    case R.id.appRightText:
                        // A second, 1000 ms guard just for the share dialog, measured from the
                        // previous share press.
                        if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000)
                            sharePageDialog.show();
                        lastClick = System.currentTimeMillis();
                        break;
                    case R.id.enshrineLayout:
                        // Requests the opposite of the current selection; the view only flips
                        // later in onEnshrineResult, when the server answers code 0.
                        // Integer.valueOf throws NumberFormatException if audio_id is not a plain
                        // integer.
                        setEnshrineData(Integer.valueOf(audio_id), 3, !enshrineLayout.isSelected());
                        break;
                    case R.id.nextSongImage:
                        // Track switching runs only when getNetWorkType does not return 1;
                        // otherwise a toast is shown. The first argument selects next (true) or
                        // previous (false).
                        if (TCUtils.getNetWorkType(MusicPlayerPage.this) != 1)
                            musicUtils.changeNextOrLast(true, false);
                        else doToast("暂无更多音频");
                        break;
                    case R.id.lastSongImage:
                        if (TCUtils.getNetWorkType(MusicPlayerPage.this) != 1)
                            musicUtils.changeNextOrLast(false, false);
                        else doToast("暂无更多音频");
                        break;
                    case R.id.modeLayout:
                        // true advances the mode before redrawing the mode icon and text.
                        setPlayerMode(true);
                        break;
                    case R.id.playerPauseImage:
                        musicUtils.switchPlay();
                        break;
                    case R.id.downloadLayout:
                        // Downloading needs a logged-in user; without one the login page opens and
                        // nothing is queued.
                        if (((App) getApplication()).getUserData() == null) {
                            Intent intent = new Intent(MusicPlayerPage.this, LoginPage.class);
                            startActivity(intent);
                        } else if (TCUtils.getNetWorkType(MusicPlayerPage.this) == 1) {
                            DynamicDelDialog d = new DynamicDelDialog(MusicPlayerPage.this);
                            d.setMessage("\"施主，下载可能会消耗较多流量\" + \"\\n\" + \"建议您使用无线网络下载\"");
                            d.setCloseButton("先不下载", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                            d.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            d.show();
                        } else {
                            // Proceeds when the label still shows the not-downloaded text or more
                            // than 3000 ms have passed. mLastClickTime still holds the previous
                            // accepted click here, because it is updated only after the switch.
                            if (downloadText.getText().toString().equals("点击下载") || System.currentTimeMillis() - mLastClickTime > 3000) {
                                String[] permissions = new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestRuntimePermission(permissions, new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        // The receiver is created and registered once per
                                        // Activity, reused by later downloads, and unregistered in
                                        // onDestroy.
                                        if (loaderReceiver == null) {
                                            loaderReceiver = new LoaderBroadcastReceiver();
                                            IntentFilter intentFilter = new IntentFilter();
                                            intentFilter.addAction("ASDOWN_ITEM_UPDATE");
                                            registerReceiver(loaderReceiver, intentFilter);
                                        }
                                        // Handed to MusicUtils; this page's loadMusic(ASDownBean)
                                        // is reachable through the loadMusic callback registered
                                        // in initData.
                                        musicUtils.loadMusic();
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermission) {
                                        Toast.makeText(MusicPlayerPage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        }
                        break;
                }
                // Set after the switch so that the download branch above compares against the
                // previous accepted click rather than this one.
                mLastClickTime = System.currentTimeMillis();
            }
        }
    };
    private TextView playedTime;
    private TextView durationTime;
    private SeekBar musicSeekBar;
    private ImageView lastSongImage;
    private ImageView playerPauseImage;
    private ImageView nextSongImage;
    private LinearLayout modeLayout;
    private ImageView modeImage;
    private TextView modeText;
    private LinearLayout enshrineLayout;
    private TextView enshrineText;
    private LinearLayout downloadLayout;
    private ImageView downloadImage;
    private TextView downloadText;
    private TextView musicTitle;
    private TextView artistText;
    private boolean changeSong;
    public List<ASDownBean> musiclist;
    public double deltaY;
    private int progress;
    public int durationMusic;
    public static int currentLrcIndex;
    public static int playedMusicTime;
    public static boolean changeProgress;
    public static boolean scrollLrc;
    public static String currentLrcContent;
    private Animation lrcAnimation;
    boolean isPause;
    private LoaderBroadcastReceiver loaderReceiver;
    private MusicUtils musicUtils;
    boolean showAlbum, showLrc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // getExtras() must be non-null. getInt yields 0 for a missing musicId or position,
        // getString yields null for a missing audio_id, and isPause defaults to true.
        musicId = getIntent().getExtras().getInt("musicId");
        position = getIntent().getExtras().getInt("position");
        audio_id = getIntent().getExtras().getString("audio_id");
        isPause = getIntent().getExtras().getBoolean("isPause", true);
        AppUtils.muteAudioFocus(this, true);

        // initView must run first, because the listeners in initData and setPlayerMode write into
        // the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        loadImage = (ImageView) findViewById(R.id.loadImage);
        findViewById(R.id.titleLayout).setBackgroundResource(R.drawable.ic_view_top_bg);
        ImageView backImage = findViewById(R.id.appBack);
        backImage.setImageResource(R.drawable.headbar_white_back);
        // The toolbar back arrow and the hardware back key both leave through finishToHasWin.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishToHasWin();
            }
        });

        appTitle = (TextView) findViewById(R.id.appTitle);
        shareText = (TextView) findViewById(R.id.appRightText);

        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);
        lrcAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        bgImage = (ImageView) findViewById(R.id.bgImage);
        musicTitle = (TextView) findViewById(R.id.musicTitle);
        artistText = (TextView) findViewById(R.id.artistText);

        playedTime = (TextView) findViewById(R.id.playedtime);
        durationTime = (TextView) findViewById(R.id.durationTime);
        musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);

        lastSongImage = (ImageView) findViewById(R.id.lastSongImage);

        playerPauseImage = (ImageView) findViewById(R.id.playerPauseImage);
        nextSongImage = (ImageView) findViewById(R.id.nextSongImage);
        modeLayout = (LinearLayout) findViewById(R.id.modeLayout);
        modeImage = (ImageView) findViewById(R.id.modeImage);

        modeText = (TextView) findViewById(R.id.modeText);
        enshrineLayout = (LinearLayout) findViewById(R.id.enshrineLayout);
        enshrineText = (TextView) findViewById(R.id.enshrineText);
        downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);
        downloadImage = (ImageView) findViewById(R.id.downloadImage);
        downloadText = (TextView) findViewById(R.id.downloadText);

        lastSongImage.setOnClickListener(listener);
        playerPauseImage.setOnClickListener(listener);
        nextSongImage.setOnClickListener(listener);
        modeLayout.setOnClickListener(listener);
        downloadLayout.setOnClickListener(listener);
        enshrineLayout.setOnClickListener(listener);

        shareText.setOnClickListener(listener);
        loadDialog = new LoadingDialog(this);
        sharePageDialog = new SharePageDialog(MusicPlayerPage.this);
        // Picking a platform starts the fetch step of the share exchange (isShare false).
        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
            @Override
            public void onItemShareListener(SHARE_MEDIA share_media) {
                getShareInfo(false, share_media);
            }
        });

        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. setProgress calls made from the progress listener
                // arrive with fromUser false, so they do not trigger another seek.
                if (fromUser) {
                    musicUtils.onProgressChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void initData() {

        // A singleton shared with other screens; setPlaySource gives it the track id and list
        // position taken from the intent.
        musicUtils = MusicUtils.getIntance();
        musicUtils.setPlaySource(audio_id, position);
        // Paired with openWin(1, this) in finishToHasWin, which runs when the page is left.
        musicUtils.closeWin(1);

        musicUtils.setProgressListener(new MusicUtils.OnProgressListener() {

            @Override
            public void onProgress(int curTime, int pos) {
                // formatTime treats curTime as milliseconds; pos is written to the seek bar
                // unchanged.
                playedTime.setText(formatTime(curTime));
                musicSeekBar.setProgress(pos);
            }
        });

        musicUtils.setUpateMusicListener(new MusicUtils.OnUpdateMusicListener() {
            @Override
            public void updateMusic(ASDownBean musicData) {
                updateMusicUi(musicData);
            }

            @Override
            public void switchPlay(boolean isPlay) {
                // Chooses one of the two play-button drawables from isPlay.
                if (!isPlay)
                    playerPauseImage.setImageResource(R.drawable.ic_music_play_true);
                else playerPauseImage.setImageResource(R.drawable.ic_play_false);
            }

            @Override
            public void loadMusic(ASDownBean musicData) {
                MusicPlayerPage.this.loadMusic(musicData);
            }
        });
        // false draws the current mode without advancing it.
        setPlayerMode(false);
    }

    /**
     * Runs for each track MusicUtils reports and refreshes duration, anchor title, track title,
     * cover, collect state and download state.
     */
    public void updateMusicUi(ASDownBean musicData) {
        // When the page was opened with isPause false, each track update pauses playback and
        // refreshes the time text and seek bar from MusicUtils.
        if (!isPause) {
            musicUtils.pause();
            playedTime.setText(formatTime(musicUtils.getProgress()));
            musicSeekBar.setProgress(musicUtils.getCurrentTime());
        }
        audio_id = musicData.file_id;
        durationTime.setText(TimeHelper.formatDuration(musicData.seconds));
        appTitle.setText(musicData.file_anchor);
        musicTitle.setText(musicData.file_name);
        // is_collect 1 shows the track as collected; any other value shows it as not collected.
        enshrineLayout.setSelected(1 == musicData.is_collect);
        enshrineText.setText(enshrineLayout.isSelected() ? "已收藏" : "加入收藏");
        TCUtils.showSquarepicWithUrl(this, bgImage, musicData.file_cover, R.drawable.image_aduio_player);
        // Matches the exact label strings returned by judgeLoadMusic, so those strings and these
        // case labels must stay identical.
        switch (judgeLoadMusic(musicData)) {
            case "下载完成":
                downloadText.setText("下载完成");
                TCUtils.showSquarepicWithUrl(this, downloadImage, "", R.drawable.ic_music_downloaded);
                break;
            case "点击下载":
                downloadText.setText("点击下载");
                TCUtils.showSquarepicWithUrl(this, downloadImage, "", R.drawable.player_check_down);
                break;
            case "下载中":
                downloadText.setText("下载中");
                TCUtils.showSquarepicWithUrl(this, downloadImage, "", R.drawable.player_check_down);
                break;
        }
    }

    /**
     * Cycles 1 to 2 to 3 and back to 1 through CYCLE % 3 + 1; for example 3 % 3 + 1 = 1, and a
     * stored 0 also becomes 1. When isChange is false, a value outside 1 to 3 matches no case and
     * leaves the icon and text unchanged.
     */
    public void setPlayerMode(boolean isChange) {
        if (isChange)
            musicUtils.setCYCLE(musicUtils.getCYCLE() % 3 + 1);
        switch (musicUtils.getCYCLE()) {
            case 1:// 随机循环
                musicUtils.setCYCLE(1);
                modeImage.setImageResource(R.drawable.player_mode_shuffle);
                modeText.setText("随机循环");
                break;
            case 2:// 顺序播放
                musicUtils.setCYCLE(2);
                modeImage.setImageResource(R.drawable.player_mode_loop);
                modeText.setText("顺序播放");
                break;
            case 3:// 单曲循环
                modeImage.setImageResource(R.drawable.player_mode_single);
                musicUtils.setCYCLE(3);
                modeText.setText("单曲循环");
                break;
        }
    }

    /**
     * The loader table is checked first, so a track present in both tables reports in progress. A
     * track in neither table yields the not-downloaded label.
     */
    public String judgeLoadMusic(ASDownBean musicData) {
        if (ASDBHelper.getInstance().selectMusicLoader(musicData).size() > 0)
            return "下载中";
        else if (ASDBHelper.getInstance().selectMusicLocal(musicData).size() > 0)
            return "下载完成";
        return "点击下载";
    }

    public void loadMusic(ASDownBean musicData) {
        // A null or empty file_url stops here, before any database write or download.
        if (TextUtils.isEmpty(musicData.file_url)) {
            doToast("下载地址为空,请重试...");
            return;
        }
        // Only a track found in neither table is queued. Tracks already in progress or finished
        // are left alone, so repeated taps do not queue the same track twice.
        switch (judgeLoadMusic(musicData)) {
            case "点击下载":
                doToast("已加入下载列表");
                // file_type 1 marks a music item; LoaderBroadcastReceiver skips completed items of
                // any other type.
                musicData.file_type = 1;
                // Saved to the loader table before down() is called, so judgeLoadMusic already
                // reports in progress while the download runs.
                ASDBHelper.getInstance().saveMusicLoader(musicData);
                ASDownManager.getInstance(this, "musics").down(musicData);
                downloadText.setText("下载中");
                TCUtils.showSquarepicWithUrl(this, downloadImage, "", R.drawable.player_check_down);
                break;
            default:
                break;
        }
    }

    /**
     * type is sent unchanged, and status is 1 when isCustomFocus is true, 0 otherwise. With no
     * network or no user the method returns before loadDialog is shown, so there is nothing to
     * dismiss.
     */
    public void setEnshrineData(int liveId, int type, boolean isCustomFocus) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        UserData userData = ((App) getApplication()).getUserData();
        if (userData == null) {
            startActivity(new Intent(MusicPlayerPage.this, LoginPage.class));
            return;
        }
        loadDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("userid", userData == null ? "" : userData.getUserid());
            params.put("type_id", liveId);
            params.put("type", type);
            params.put("status", isCustomFocus ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success and failure both reach onEnshrineResult, which dismisses loadDialog first.
        HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=collect", params, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onEnshrineResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onEnshrineResult(code, msg, null);
            }
        });
    }

    /**
     * Code 0 toggles the collected state on screen and shows msg. Code 2 also clears the stored
     * user and opens login. Any other code only shows msg.
     */
    public void onEnshrineResult(int code, String msg, String data) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(msg);
            enshrineLayout.setSelected(!enshrineLayout.isSelected());
            enshrineText.setText(enshrineText.isSelected() ? "已收藏" : "加入收藏");
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(msg);
        }
    }

    /**
     * Converts milliseconds to mm:ss with zero padding: 125000 gives s = 125, min "02", sec "05",
     * so "02:05". Minutes are not capped, so 6000000 gives "100:00".
     */
    protected String formatTime(int time) {
        int s = time / 1000;
        String min = s / 60 + "";
        min = min.length() < 2 ? "0" + min : min;
        String sec = s % 60 + "";
        sec = sec.length() < 2 ? "0" + sec : sec;
        return min + ":" + sec;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here stops the default finish; finishToHasWin handles leaving
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishToHasWin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears both MusicUtils listeners so they stop referencing this page's views, then calls
     * openWin(1, this). This method does not call finish() itself.
     */
    public void finishToHasWin() {
        musicUtils.setUpateMusicListener(null);
        musicUtils.setProgressListener(null);
        musicUtils.openWin(1, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if a download registered the receiver; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        if (loaderReceiver != null)
            unregisterReceiver(loaderReceiver);
    }

    private PermissionListener mListener;

    /**
     * Stores the listener for onRequestPermissionsResult and requests only the permissions not yet
     * granted, under request code 1. When nothing is missing, onGranted runs at once. A newer call
     * replaces mListener, so only the latest request's listener is notified.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // With an empty grantResults array, neither onGranted nor onDenied runs.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int result = grantResults[i];
                        String permission = permissions[i];
                        // A single denial is enough to send the whole request to onDenied, which
                        // receives the names of every denied permission.
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        if (null != mListener) mListener.onGranted();

                    } else {
                        if (null != mListener) mListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }

    //当前分享章节的基本信息
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    /**
     * 获取分享信息
     */
    private void getShareInfo(final boolean isShare, final SHARE_MEDIA mShare_meidia) {
        // Called with isShare false from the share dialog to fetch the share content, and with
        // true from umShareListener.onResult to report a finished share. is_success and the branch
        // taken in onShareResult both follow isShare. A missing user sends an empty userid.
        UserData userData = ((App) this.getApplication()).getUserData();
        JSONObject params = new JSONObject();
        try {
            params.put("userid", userData == null ? "" : userData.getUserid());
            params.put("type", 12);
            params.put("liveid", audio_id);
            params.put("is_success", isShare ? 1 : 0);
            params.put("shareto", RegHelper.getShareMeidia(mShare_meidia));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both outcomes reach onShareResult with the same isShare flag and platform.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", params, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onShareResult(code, msg, data, isShare, mShare_meidia);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onShareResult(code, msg, null, isShare, mShare_meidia);
            }
        });
    }

    /**
     * Only the fetch step with code 0 parses the body into the share fields. The report step never
     * parses its response.
     */
    private void onShareResult(int errorCode, String errorInfo, String responseString, boolean isShare, SHARE_MEDIA mShare_meidia) {
        String imgUrl = "";
        if (errorCode == 0 && !isShare) {
            try {
                JSONObject json = new JSONObject(responseString);
                mShareTitle = RegHelper.getJSONString(json, "title");
                mShareDescription = RegHelper.getJSONString(json, "description");
                imgUrl = RegHelper.getJSONString(json, "icon");
                mShareUrl = RegHelper.getJSONString(json, "weburl");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
                // A parse failure becomes code -1. A null body, as passed by onHttpFail, selects
                // the network_exception text; any other body selects json_exception.
                errorInfo = getResources().getString(responseString == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Code 0 on the fetch step builds and sends the share, code 0 on the report step does
        // nothing, and any nonzero code from either step shows errorInfo.
        if (errorCode == 0) {
            if (!isShare) {
                // 分享
                mShareImage = new UMImage(MusicPlayerPage.this, imgUrl);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图
                web.setDescription(mShareDescription);//描述

                // Sends the title as text and attaches both the icon image and the web link as
                // media; umShareListener receives the outcome.
                new ShareAction(MusicPlayerPage.this).withText(mShareTitle).
                        withMedia(mShareImage).
                        withMedia(web).
                        setPlatform(mShare_meidia).
                        setCallback(umShareListener).
                        share();
            }
        } else {
            Toast.makeText(MusicPlayerPage.this, errorInfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onResult continues the flow, by posting the report step; errors and cancellation just
     * show a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            getShareInfo(true, share_media);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, final Throwable throwable) {
            String errorInfo = "";
            if (throwable != null) {
                // Adds the throwable's message on a second line when a throwable is present.
                errorInfo = " 分享失败啦" + "\n" + throwable.getMessage();
            } else {
                errorInfo = " 分享失败啦";
            }
            Toast.makeText(MusicPlayerPage.this, errorInfo, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(MusicPlayerPage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the Umeng SDK can complete share flows that return through an activity
        // result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
        //判断是否是从权限申请界面返回
        if (requestCode == SettingsCompat.REQUEST_OVERLAY) {
            //有的作判断是否有权限
            if (SettingsCompat.canDrawOverlays(this)) {
                // On return from the overlay-permission screen with permission granted, playback
                // resumes only when the desktop layout's flag is 1, and the desktop layout is then
                // opened. Without permission, playback is paused instead.
                if (musicUtils.getmDesktopLayout().getFlag() == 1)
                    MusicUtils.getIntance().resume();
                musicUtils.getmDesktopLayout().openDesk();
            } else {
                doToast("没有开启悬浮窗权限。。");
                MusicUtils.getIntance().pause();
            }
            // The page finishes in both the granted and the refused case.
            finish();
        }

    }

    /**
     * Registered by the download branch for ASDOWN_ITEM_UPDATE broadcasts; each broadcast carries
     * the updated item in the ITEM_BEAN extra.
     */
    class LoaderBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completed updates (STATE_DOWNLOADED) for music items (file_type 1) matching
            // the currently loaded track change the label.
            if (intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
                ASDownBean item = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
                if (item.downloadState == ASDownState.STATE_DOWNLOADED) {
                    ASDownBean musicItem = MusicUtils.getIntance().getMusicData();
                    if (item.file_type == 1) {
                        // With no current track the comparison becomes equals(null), which is
                        // false, so a missing track causes no NullPointerException.
                        if (item.file_id.equals(musicItem != null ? musicItem.file_id : null)) {
                            // Re-queries the tables, so while a loader-table record for this track
                            // remains, judgeLoadMusic still reports in progress and the label is
                            // left unchanged.
                            if (judgeLoadMusic(musicItem).equals("下载完成")) {
                                try {
                                    downloadText.setText("下载完成");
                                    TCUtils.showSquarepicWithUrl(MusicPlayerPage.this, downloadImage, "", R.drawable.ic_music_downloaded);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
