/*
 * Keeps one shared playback controller that binds to MusicService, holds a playlist with a current
 * index, play mode and current track, and drives an optional floating desktop window.
 * registerMyReceiver has to run first: until the binding's onServiceConnected fires, mService is
 * null and play, pause, resume, seek and stop do nothing. Callers load the list with setMusicList
 * and start a track with setPlaySource. The service reports back through the listener installed on
 * connect, which stores progress and duration, forwards the pause state to the UI, and on
 * completion moves on through changeNextOrLast. A track with no playable URL is fetched from the
 * server by getMusicData, and onDataResult makes the fetched track current and plays it.
 */
package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.MusicService;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.utils.permission.SettingsCompat;
import com.tellaro.buddhas.widget.DesktopLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class MusicUtils {

    /**
     * The single shared instance, created on demand by getIntance and cleared in onDestroy only
     * when a service had been bound.
     */
    private static MusicUtils musicUtils;
    /**
     * The track being played or last played; it is null until the first setPlaySource, and
     * onDataResult can replace it with a bean that is not in musicList.
     */
    private ASDownBean musicBean;
    private DesktopLayout mDesktopLayout;

    //== 设置播放单集合
    private List<ASDownBean> musicList = new ArrayList<ASDownBean>();
    public OnUpdateMusicListener upateMusicListener;
    public OnProgressListener progressListener;
    private Activity mActivity;
    private MusicService mService;
    public static final int CYCLE_RANDOM = 1, CYCLE_LIST = 2, CYCLE_SINGLE = 3;// 播放方式
    /**
     * position is an index into musicList and CYCLE holds one of the three CYCLE_ constants;
     * random play is the starting mode.
     */
    public int position = 0,CYCLE = CYCLE_RANDOM;
    /**
     * Latest playback position pushed by the service, in the same unit as the duration it reports
     * through setDuration.
     */
    public int progress;// 进度

    private MusicUtils(){}

    /**
     * Builds the instance on the first call and returns the same one afterwards, until onDestroy
     * clears it.
     */
    public static MusicUtils getIntance(){
        if(musicUtils == null){
            musicUtils = new MusicUtils();
        }
        return musicUtils;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Returns the share of the track already played as a percentage, not a time: with progress 30
     * and seconds 120 it gives 30*100/120 = 25. A length of zero or less returns 0 so the division
     * never runs on zero.
     */
    public int getCurrentTime(){
        if ((int) musicBean.seconds <= 0) {
            return 0;
        }
        return (progress * 100) / (int) musicBean.seconds;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the activity is kept for unbinding, toasts
     * and reading the app's user data.
     */
    public void registerMyReceiver(Activity context) {
        this.mActivity = context;
        Intent intent = new Intent(mActivity, MusicService.class);
        mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService throws when the connection is not bound, such as on a second call, so that
     * case is caught and only printed.
     */
    public void unbindMyReceiver() {
        if(mActivity != null){
            try {
                mActivity.unbindService(conn);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public OnProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public OnUpdateMusicListener getUpateMusicListener() {
        return upateMusicListener;
    }

    public void setUpateMusicListener(OnUpdateMusicListener upateMusicListener) {
        this.upateMusicListener = upateMusicListener;
    }

    public int getCYCLE() {
        return CYCLE;
    }

    public void setCYCLE(int CYCLE) {
        this.CYCLE = CYCLE;
    }

    /**
     * Copies the items into the existing list object rather than keeping the caller's list, so
     * later changes to the caller's list do not reach playback.
     */
    public void setMusicList(List<ASDownBean> musicList) {
        this.musicList.clear();
        this.musicList.addAll(musicList);
    }

    /**
     * A disconnect does nothing here, so mService keeps whatever reference it last held.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only MusicService's own binder is accepted; any other binder leaves mService null,
            // and playback calls stay no-ops.
            if (service instanceof MusicService.MyBinder) {
                mService = ((MusicService.MyBinder) service).getService();
                mService.setListenter(new MusicService.OnMusicServiceListenter() {
                    @Override
                    public void setProgress(int progress) {
                        MusicUtils.this.progress = progress;
                        // The percentage is only sent once a duration is known; for example
                        // progress 45 of 180 gives onProgress(45, 25).
                        if (progressListener != null && musicBean.seconds > 0) {
                            progressListener.onProgress(progress, (progress * 100) / (int)musicBean.seconds);
                        }
                    }

                    @Override
                    public void setDuration(int duration) {
                        // The duration reported by the service is stored on the current track so
                        // getCurrentTime and the percentage above can divide by it.
                        musicBean.seconds = duration;
                        if(upateMusicListener != null){
                            musicBean.file_type = 1;
                            upateMusicListener.updateMusic(musicBean);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        // Completion counts as an automatic advance, so in single-track mode the
                        // same position is kept and the track plays again.
                        changeNextOrLast(true, true);
                    }

                    @Override
                    public void switchPlay(boolean isPause) {
                        if(upateMusicListener != null){
                            upateMusicListener.switchPlay(isPause);
                        }
                    }
                });
            }
        }
    };

    /**
     * musicPosition must be a valid index into musicList. If this is the current track (matched by
     * file_id), play(progress) reloads the source and resumes from the last reported position; any
     * other track, or the very first one, starts at 0.
     */
    public void setPlaySource(String musicId,int musicPosition){
        if(musicBean == null){
            position = musicPosition;
            musicBean = musicList.get(position);
            play(0);
        }else {
            if(musicId.equals(musicBean.file_id)){
                play(progress);
            }else {
                position = musicPosition;
                musicBean = musicList.get(position);
                play(0);
            }
        }
    }

    /**
     * On manual next or previous the single-track mode steps like list mode; only a completion in
     * single-track mode skips the block and replays the same index. List mode wraps: with 5 items,
     * next from index 4 gives 0 and previous from 0 gives 4. Random mode may pick the current
     * index again. musicList must not be empty.
     */
    public void changeNextOrLast(boolean isNext,boolean isOnCompletion){
        if(!isOnCompletion || CYCLE != CYCLE_SINGLE){
            //=== 列表循环、随机播放、单句循环
            if(CYCLE == CYCLE_RANDOM){
                position = new Random().nextInt(musicList.size());
            }else if(CYCLE == CYCLE_SINGLE || CYCLE == CYCLE_LIST ){
                if(isNext && position >= musicList.size() - 1){
                    position = 0;
                }else if(!isNext && position <= 0){
                    position = musicList.size() - 1;
                }else {
                    position = isNext ? position + 1 : position - 1;
                }
            }
        }
        // The track is always taken from the list again, even when position did not change, and
        // restarts from 0.
        musicBean = musicList.get(position);
        play(0);
    }

    /**
     * 开始播放
     */
    private void play(int currentTime) {
        // 下载状态 4 表示已下载完成，使用本地文件
        String url = musicBean.downloadState == ASDownState.STATE_DOWNLOADED
                ? musicBean.local_path : musicBean.file_url;
        // With no URL, the start position is dropped: getMusicData fetches the details and
        // onDataResult calls play(0) with the fetched URL.
        if (TextUtils.isEmpty(url)) {
            getMusicData(musicBean.file_id);
        } else {
            // Before the service has bound, a track with a URL is silently not played.
            if (mService != null) {
                mService.setDataSource(url);
                mService.play(currentTime);
            }
        }
    }

    /**
     * Resumes only when a service exists and reports paused; in every other case pause is called,
     * which is itself a no-op without a service.
     */
    public void switchPlay(){
        if(mService != null && mService.isPause()){
            resume();
        }else {
            pause();
        }
    }

    /**
     * Returns true while the service is paused, and false when no service is bound.
     */
    public boolean getPlayState(){
        boolean is = false;
        if(mService != null){
            is = mService.isPause();
        }
        return is;
    }

    /**
     * The value goes straight to seekTo, in the same unit the service reports progress.
     */
    public void onProgressChanged(int progress) {
        if(mService != null){
            mService.seekTo(progress);
        }
    }

    public void pause() {
        if(mService != null){
            mService.pause();
        }
    }

    public void resume() {
        if(mService != null){
            mService.resume();
        }
    }

    public void stop() {
        if(mService != null){
            mService.stop();
        }
    }

    public ASDownBean getMusicData() {
        return musicBean;
    }

    public DesktopLayout getmDesktopLayout() {
        return mDesktopLayout;
    }

    public void setmDesktopLayout(DesktopLayout mDesktopLayout) {
        this.mDesktopLayout = mDesktopLayout;
    }

    /**
     * 获取音频详情，变为播放器对象的信息
     */
    public void getMusicData(String musicid) {
        // The request body carries the user id and the audio id; userid stays an empty string when
        // no activity is attached or the app has no user data.
        JSONObject jsonObject = new JSONObject();
        String userid = "";
        if (mActivity != null) {
            UserData userdata = ((App) mActivity.getApplication()).getUserData();
            if (userdata != null) {
                userid = String.valueOf(userdata.getUserid());
            }
        }
        try {
            jsonObject.put("userid", userid);
            jsonObject.put("audio_id", musicid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=getAudio", jsonObject
                , new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int req_type, String message, String result) {
                        onDataResult(req_type, message, result);
                    }

                    @Override
                    public void onHttpFail(int req_type, String message) {
                        // On failure only a long toast is shown; nothing is played and the current
                        // track stays as it was.
                        Toast.makeText(mActivity, "音频详情获取错误，请重新进入", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 音频播放详情搜索结果
     *
     * @param req_type
     * @param message
     * @param result
     */
    public void onDataResult(int req_type, String message, String result) {
        // Only request type 0 is handled; any other type is ignored.
        switch (req_type) {
            case 0:
                //=== 播放详情
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A fresh bean is filled from the response and becomes the current track, so
                    // fields not set here are not copied from the previous bean, and position is
                    // not changed.
                    ASDownBean musicBean = new ASDownBean();
                    musicBean.file_url = RegHelper.getJSONString(jsonObject, "audio_url");
                    musicBean.time_int = RegHelper.getJSONString(jsonObject, "audio_time");
                    musicBean.time_str = RegHelper.getJSONString(jsonObject, "audio_time_str");
                    musicBean.file_id = RegHelper.getJSONString(jsonObject, "audio_id");
                    musicBean.file_name = RegHelper.getJSONString(jsonObject, "audio_name");
                    musicBean.file_anchor = RegHelper.getJSONString(jsonObject, "people_name");
                    musicBean.file_cover = RegHelper.getJSONString(jsonObject, "people_picurl");
                    musicBean.play_num = RegHelper.getJSONString(jsonObject, "play_num");
                    musicBean.is_collect = RegHelper.getJSONInt(jsonObject, "is_collect");
                    this.musicBean = musicBean;
                    // Playing with an empty URL would make play call getMusicData again, so an
                    // empty address only shows a toast.
                    if (TextUtils.isEmpty(this.musicBean.file_url)) {
                        Toast.makeText(mActivity, "音频地址为空", Toast.LENGTH_LONG).show();
                    } else {
                        play(0);
                    }
                } catch (Exception e) {
                    // A parse failure is only printed; nothing plays, and the current track may
                    // already have been replaced.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public void loadMusic(){
        if(upateMusicListener != null){
            upateMusicListener.loadMusic(musicBean);
        }
    }

    public void openWin(int type, Activity mActivity) {
        // Reuses the current track's cover, name and anchor; the file id -1 only matters for type
        // 3.
        openWin(type, musicBean.file_cover, musicBean.file_name, musicBean.file_anchor,-1, mActivity);
    }

    public void openWin(int type, String coverPath, String title, String anchor,int fileid, Activity mActivity) {
        ASDownBean musicBean = new ASDownBean();
        // Only type 3 gets a file_id, built from the int argument.
        if (type == 3) {
            musicBean.file_id = "" + fileid;
        }
        musicBean.file_type = type;
        musicBean.file_cover = coverPath;
        musicBean.file_name = title;
        musicBean.file_anchor = anchor;

        // The window is built once. With overlay permission it opens and the activity finishes.
        // When manageDrawOverlays returns false, the activity finishes and playback pauses. When
        // it returns true, the window object is kept but not opened, so a later call takes the
        // changeData branch.
        if (mDesktopLayout == null) {
            mDesktopLayout = new DesktopLayout(mActivity, musicBean);
            if (SettingsCompat.canDrawOverlays(mActivity)) {
                mDesktopLayout.openDesk();
                mActivity.finish();
            } else if (!SettingsCompat.manageDrawOverlays(mActivity)) {
                Toast.makeText(mActivity, "开启悬浮窗失败...", Toast.LENGTH_SHORT).show();
                mActivity.finish();
                pause();
            }
        } else {
            // An existing window only gets the new track data and is not reopened.
            mDesktopLayout.changeData(musicBean);
        }
    }

    /**
     * Clearing the field lets the next openWin build a new window.
     */
    public void closeWin(int mKey) {
        if (mDesktopLayout != null) {
            // 1 表示关闭悬浮窗时保持播放，其他情况暂停
            if (mKey != 1) {
                getIntance().pause();
            }
            mDesktopLayout.closeDesk();
            mDesktopLayout = null;
        }
    }

    public void showWin(){
        if (mDesktopLayout != null) {
            mDesktopLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideWin(){
        if (mDesktopLayout != null) {
            mDesktopLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the window and resumes playback, but only when a window exists.
     */
    public void hideWinToshare(){
        if (mDesktopLayout != null) {
            mDesktopLayout.setVisibility(View.GONE);
            resume();
        }
    }

    public void FindDeskMoveUp() {
        if (mDesktopLayout != null) {
            mDesktopLayout.FindDeskMoveUp();
        }
    }

    public void DeskMoveUp() {
        if (mDesktopLayout != null) {
            mDesktopLayout.DeskMoveUp();
        }
    }

    public void DeskMoveDown() {
        if (mDesktopLayout != null) {
            mDesktopLayout.DeskMoveDown();
        }
    }

    /**
     * Hides only while isChange is true; DeskWinShowLogin shows the window without checking this
     * flag.
     */
    public void DeskWinHide(){
        if (mDesktopLayout != null && isChange) {
            mDesktopLayout.hideWinDesk();
        }
    }

    public void DeskWinShow(){
        if (mDesktopLayout != null && isChange) {
            mDesktopLayout.showWinDesk();
        }
    }

    /**
     * Gate for DeskWinHide and DeskWinShow; it starts as true and is changed only through
     * setChange.
     */
    boolean isChange = true;

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public void DeskWinShowLogin(){
        if (mDesktopLayout != null) {
            mDesktopLayout.showWinDesk();
        }
    }

    /**
     * stop is always tried. Service teardown and clearing the activity and the singleton only
     * happen when a service was bound, and unbinding is left to unbindMyReceiver.
     */
    public void onDestroy() {
        stop();
        if(mService != null) {
            mService.onDestroy();
            mService = null;
            mActivity = null;
            musicUtils = null;
        }
    }

    /**
     * Callbacks to the player UI: updateMusic fires once the duration is known, switchPlay passes
     * the pause state, and loadMusic receives the current track, which is null before any track
     * was chosen.
     */
    public interface OnUpdateMusicListener{
        void updateMusic(ASDownBean musicBean);
        void switchPlay(boolean isPause);
        /**
         * load播放器对象
         * @param musicBean
         */
        void loadMusic(ASDownBean musicBean);
    }

    public interface OnProgressListener{
        /**
         * 播放进度
         * @param progress 当前播放位置
         * @param progressPro 播放进度0--100
         */
        void onProgress(int progress,int progressPro);
    }
}
