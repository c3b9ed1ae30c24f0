package com.tellaro.buddhas.tencent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.IssuanceNoticeDialog;
import com.tellaro.buddhas.dialog.LinkMicListDialog;
import com.tellaro.buddhas.dialog.LiveBeautyDialog;
import com.tellaro.buddhas.dialog.LiveBlackListDialog;
import com.tellaro.buddhas.dialog.LiveDesireDialog;
import com.tellaro.buddhas.dialog.LiveFBGivedDialog;
import com.tellaro.buddhas.dialog.LiveFBOpenDialog;
import com.tellaro.buddhas.dialog.LiveFBSendDialog;
import com.tellaro.buddhas.dialog.LiveFBStatusDialog;
import com.tellaro.buddhas.dialog.LiveFieldGagDialog;
import com.tellaro.buddhas.dialog.LiveModeDialog;
import com.tellaro.buddhas.dialog.LiveMoreMenuDialog;
import com.tellaro.buddhas.dialog.LiveRankingDialog1;
import com.tellaro.buddhas.dialog.LiveShareDialog;
import com.tellaro.buddhas.dialog.LiveWebViewDialog;
import com.tellaro.buddhas.dialog.MessageDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.BigGiftShowManager;
import com.tellaro.buddhas.utils.GiftUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.widget.FubaoImageView;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
        LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener,
        LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener,
        LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener,
        LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener,
        IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener,
        LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener,
        LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener,
        LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks,
        LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener,
        ShareVideoDialog.OnShareLiveVedioOrShot {

    TCLinkMicPublishView txcloudVideoView = null;//主播预览view
    TCLinkMicPlayView tcLinkMicPlayView = null;//观众view
    TextView setScreenText = null;//切换界面
    FrameLayout containerFrame = null;//文字输入和界面切换
    FrameLayout inputMsgFrame = null;//弹幕输入布局
    EditText inputMsgEdit = null;//弹幕输入框
    ImageView imgLinkSwitch = null;//连麦权限
    View vSharePicture = null;//分享区域
    FrameLayout closeFrame = null;//关闭直播
    LiveShareDialog liveShareDialog = null;//分享
    LiveFBSendDialog fbSendDialog = null;//福包弹框
    LiveFBGivedDialog fbGivedDialog = null;//福包分享
    Handler mHandler = new Handler(Looper.getMainLooper());
    App appDefault = null;//全局对象
    LivePushHelper livePushHelper = null;
    ArrayList<TCChatEntity> mChatMsgArray = new ArrayList<>();
    LPChatMsgListAdapter mChatMsgAdapter = null;//消息列表
    BigGiftShowManager bigGiftShowManager = null;//礼物
    TCSwipeAnimationController animationController = null;//手势管理类
    LPChatRoomMgr lpChatRoomMgr = null;
    boolean isMute = false;//主播静音
    boolean isPageCover = false;//页面遮盖
    int publisherLiveid = 0;//开播主播ID
    int serverUserId = 0;//腾讯用户ID
    int bigGiftAnimMenu = 0;//大礼物位置
    private long mLastClickTime = 0;
    FubaoImageView fubaoIconImage = null;
    int shareType;
    int shareLiveid;
    boolean shareFubao = false;
    String shareFile_id = "";

    /**
     * 处理观众加入连麦的消息
     */
    private void handleJoinLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        // Only the audience member whose request was accepted, and whose ID was stored in
        // onLinkMicAgree, may join. Any other sender gets a kick-out message so that at most one
        // link-mic guest is active.
        if (!userInfo.userid.equals(tcLinkMicPlayView.mUserID)) {
            //主播已收到同意其他用户的连麦通知，则拒绝其他用户连麦
            lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                    new SimpleTIMInfo("", userInfo.userid, "主播已取消连麦"));
            return;
        }
        // An empty sliveid means the guest has no stream to mix, so the link is released and the
        // guest is told to retry.
        if (TextUtils.isEmpty(userInfo.sliveid)) {
            tcLinkMicPlayView.release();
            lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                    new SimpleTIMInfo("", userInfo.userid, "用户获取连麦信息失败，请重试"));
        } else {
            tcLinkMicPlayView.initLinkMicView();
            tcLinkMicPlayView.mPending = true;
            tcLinkMicPlayView.setLinkMicStatu();
            // A return value of 0 means playback of the guest's stream has started. Only then is
            // the preview quality changed to 4 and the guest mixed into the pushed stream.
            if (tcLinkMicPlayView.startPlay(timInfo.chatLinkUrl) == 0) {
                txcloudVideoView.setVideoQuality(4, false, false);
                livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                        !setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0, userInfo.sliveid, userInfo.nickname);
            } else {
                doToast("连麦观众视频播放错误，结束连麦");
                // If the guest view is currently the large one, the layouts are swapped back
                // before release so the publisher preview is large again.
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    switchPlayView();
                }
                lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                        new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "连麦观众视频播放错误，结束连麦"));
                tcLinkMicPlayView.release();
            }
        }
    }

    private void handleExitLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        if (!userInfo.userid.equals(tcLinkMicPlayView.mUserID)) {
            //被拒绝者不是当前正与主播连麦的用户则return
            return;
        }
        doToast(timInfo.reason);
        // mPending is set only after a successful join. Without it, nothing was mixed and the
        // quality was never raised, so only the release is needed.
        if (tcLinkMicPlayView.mPending) {
            if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                switchPlayView();
            }
            // This five-argument call, without sliveid and nickname, follows the overload used to
            // remove the guest from the mix. Quality then returns to 1.
            livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                    !setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);
            txcloudVideoView.setVideoQuality(1, false, false);
        }
        tcLinkMicPlayView.release();
    }

    public void handleRoomPromptMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(25, false, false, userInfo, timInfo));
    }

    public void handleRoomMuteMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        // Only a chatStatus of 0 has any effect. isMute then becomes false, and that value is sent
        // to the push helper.
        boolean ischat = timInfo.chatStatus != 0;
        if (!ischat) {
            if (null != txcloudVideoView) {
                isMute = ischat;
                AppUtils.onUmengEvent(LivePublishActivity.this, "push_system_mute", "mute", ischat ? "关闭声音" : "开启声音");
                if (null != livePushHelper) {
                    livePushHelper.setPushMute(App.getApplication().getUserData(), publisherLiveid, isMute);
                }
            }
        }
    }

    private void notifyMsg(final TCChatEntity entity) {
        if (entity == null) return;

        // The list and adapter are changed only inside this main-looper post, so callers on any
        // thread can use notifyMsg.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // For example, 1001 entries lose their oldest 101 and keep 900. Trimming starts
                // only above 1000, so the list does not shrink on every message.
                if (mChatMsgArray.size() > 1000) {//超过上限时裁剪到900条
                    while (mChatMsgArray.size() > 900) {
                        mChatMsgArray.remove(0);
                    }
                }
                //连续两条类型为2的消息只保留最新的一条
                if (mChatMsgArray.size() > 1) {
                    TCChatEntity tmpEntity = mChatMsgArray.get(mChatMsgArray.size() - 1);
                    if (entity.getType() == 2 && entity.getType() == tmpEntity.getType()) {
                        mChatMsgArray.remove(tmpEntity);
                    }
                }
                mChatMsgArray.add(entity);

                if (mChatMsgAdapter != null) {
                    mChatMsgAdapter.notifyItemChanged(entity);
                }
            }
        });
    }

    private void showFlashView(TCChatEntity entity) {
        // A giftAnim of 0 means no big-gift animation. A null anim object is also skipped.
        if (entity.getGiftAnim() == 0) return;
        GiftAnimObject animObject = GiftUtils.getGiftSvgaName(this, entity, !setScreenText.isSelected() ? 1 : 0, appDefault);
        if (null == animObject) return;
        bigGiftShowManager.addGiftWay(bigGiftAnimMenu, animObject);
    }

    @Override
    public void onLinkMicAgree(String serverUserID, String userID, String liveID, String userName, String avatar, int pureAudio) {
        // Agreeing does nothing unless the link-mic switch is on.
        if (!imgLinkSwitch.isSelected()) {
            doToast("主播没开启连麦权限...");
            return;
        }
        //开始处理连麦
        tcLinkMicPlayView.mServerUserID = serverUserID;
        tcLinkMicPlayView.mUserID = userID;
        tcLinkMicPlayView.setEnablePureAudioPush(pureAudio == 1);
        tcLinkMicPlayView.startLoading(liveID, userName, avatar);
        tcLinkMicPlayView.setLinkMicPlayListener(itcLivePlayListener);
        lpChatRoomMgr.sendAcceptLinkMicMessage(getSimpleUserInfo(), new SimpleTIMInfo("", userID, ""));
        //超时仍未开始连麦则结束连麦
        tcLinkMicPlayView.setTimeOutRunnable(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(tcLinkMicPlayView.mUserID)) {
                    return;
                }
                if (!tcLinkMicPlayView.mPending) {
                    if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                        switchPlayView();
                    }
                    tcLinkMicPlayView.release();
                    doToast("对方无应答");
                }
            }
        });
    }

    /**
     * This swaps the layout params of the two views. It then reorders z-order so the view that
     * just became small is drawn above the container. The close button is always brought to front
     * last, so it stays on top.
     */
    public void switchPlayView() {
        FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) tcLinkMicPlayView.getLayoutParams();
        FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) txcloudVideoView.getLayoutParams();
        // Here the guest view is large and becomes small, so the guest view is raised after
        // containerFrame.
        if (p1.width > p2.width) {
            //连麦view为大窗口时，与主播view交换布局
            tcLinkMicPlayView.setLinkParams(p2);
            txcloudVideoView.setLinkParams(p1);
            //调整各布局的层级
            txcloudVideoView.bringToFront();
            containerFrame.bringToFront();
            tcLinkMicPlayView.bringToFront();
            closeFrame.bringToFront();
        } else {
            //交换布局并调整各布局的层级
            tcLinkMicPlayView.setLinkParams(p2);
            txcloudVideoView.setLinkParams(p1);
            // Here the publisher view becomes small, so it is the one raised after containerFrame.
            tcLinkMicPlayView.bringToFront();
            containerFrame.bringToFront();
            txcloudVideoView.bringToFront();
            closeFrame.bringToFront();
        }
    }

    //弹出弹幕键盘
    private void showMsgInput() {
        inputMsgFrame.requestFocus();
        //弹出键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input frame takes focus first so the forced soft input opens for the danmaku edit
        // box.
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    //隐藏键盘
    private void hideKeyboard() {
        if (inputMsgEdit != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void shareLiveVedioOrShot(String title, String desc, String thumbUrl, String pageUrl, SHARE_MEDIA platform, String webpage, String pic) {

        // A non-empty webpage takes precedence over pic. Web shares set shareType 19 and image
        // shares set 20. If both are empty, only a toast is shown.
        if (!TextUtils.isEmpty(webpage)) {
            shareType = 19;
            UMWeb web = new UMWeb(pageUrl);
            web.setTitle(title);//标题
            web.setThumb(new UMImage(this, thumbUrl));  //缩略图
            web.setDescription(desc);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(web)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else if (!TextUtils.isEmpty(pic)) {
            shareType = 20;
            // pageUrl is used as the image source, and the image serves as its own thumbnail.
            UMImage umImage = new UMImage(this, pageUrl);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(desc);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else {
            doToast("分享数据错误，请重试..");
        }
    }

    @Override
    public void onShareCallback(int shareType, int shareLiveid, String shareFile_id, boolean isWeb, SHARE_MEDIA platform, String title, String content, String picture, String pageURL, String dataInfo) {
        this.shareType = shareType;
        this.shareLiveid = shareLiveid;
        this.shareFile_id = shareFile_id;
        // For web results, a fubao share triggers a fubao status refresh instead of a toast.
        if (isWeb) {
            if (shareFubao && null != livePushHelper) {
                livePushHelper.getFuBaoStatusData(this.publisherLiveid, true);
            } else {
                doToast(dataInfo);
            }
        } else if (shareType == 27) {
            // The bitmap must be captured while vSharePicture is still laid out. The view is
            // hidden only after the share is started.
            Bitmap shareBitmap = PictureUtil.getBitmapByView(vSharePicture);
            UMImage umImage = new UMImage(this, shareBitmap);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(content);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
            vSharePicture.setVisibility(View.GONE);
        } else if (pageURL.endsWith(".jpg") || pageURL.endsWith(".png")) {
            UMImage umImage = new UMImage(this, pageURL);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(content);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else {
            UMWeb web = new UMWeb(pageURL);
            web.setTitle(title);//标题
            UMImage thumb;
            if (TextUtils.isEmpty(picture)) {
                // The launcher icon is used as the thumbnail when no picture is given.
                thumb = new UMImage(this, R.mipmap.ic_launcher);  //缩略图
            } else {
                thumb = new UMImage(this, picture);  //缩略图
            }
            web.setThumb(thumb);
            web.setDescription(content);//描述
            new ShareAction(this)
                    .withMedia(thumb)
                    .withMedia(web)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UMShareAPI so the share SDK receives the platform's
        // authorization results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");

        // Request 1 reloads room info after a login. Request 2 is the login gate before
        // publishing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("login", false)) {
                if (null != livePushHelper) {
                    livePushHelper.getInfoData(publisherLiveid);
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                boolean dataIntent = data.getBooleanExtra("login", false);
                if (dataIntent) {
                    setGroupJoin();
                    startPublish(false);
                } else {
                    // If login was not confirmed, the outcome depends on the layout. When
                    // setLiveLayout is gone, the live show is already running and is closed.
                    // Otherwise the activity just finishes. In both cases the user data is
                    // cleared.
                    if (findViewById(R.id.setLiveLayout).getVisibility() == View.GONE) {
                        setPublisherClose();
                    } else {
                        finish();
                    }
                    appDefault.setUserData(null);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes this screen through the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFuBaoIconAnim(boolean anim) {
        if (anim) {
            // isRunning is checked so a running frame animation is not restarted, and a stopped
            // one is not reset again.
            if (null != fubaoIconImage && !fubaoIconImage.isRunning()) {
                fubaoIconImage.setFrameAnimation();
            }
        } else {
            if (null != fubaoIconImage && fubaoIconImage.isRunning()) {
                fubaoIconImage.setMyImageResource(R.drawable.image_fubao_live_icon1);
            }
        }
    }

    @Override
    public void onFuBaoStatusCallback(int status, int count, String timeinfo, String webpage, boolean isReset) {
        // Status results are ignored while a dialog covers the page or the swipe-controlled view
        // is hidden.
        if (!isPageCover && animationController.isViewShow()) {
            if (status == 0) {
                setFubaoOpen();
            } else if (status == 1) {
                setFuBaoIconAnim(false);
                // With status 1, the animation stops. The rules page opens only when this is not a
                // reset refresh.
                if (!isReset) {
                    setWebViewPage(false, "福包规则", webpage, 0, false);
                }
            } else if (status == 2 || status == 3) {
                setFubaoShare(count, timeinfo);
            }
        }
    }

    @Override
    public void onLiveFBDismiss(boolean isAction) {
        // Dismissing without an action marks the page as covered, which blocks later fubao status
        // popups.
        isPageCover = !isAction;
        setJumpScreen(isAction);
    }

    @Override
    public void onLiveFBSendListener(int status, UserData userInfo, TCChatEntity tcChatEntity) {
        // Status 0 broadcasts the fubao to the room, status 2 starts a login, and status 3 opens
        // VoucherCenterPage with fromtype 1.
        if (status == 0) {
            handleFuBaoMemberMsg(true, getSimpleUserInfo(), new SimpleTIMInfo(tcChatEntity));
        } else if (status == 2) {
            startLoginRequest();
        } else if (status == 3) {
            Intent intent = new Intent(this, VoucherCenterPage.class);
            intent.putExtra("fromtype", 1);
            startActivity(intent);
        }
    }

    /**
     * 发送福包按钮
     */
    private void setFubaoSend() {
        // The dialog is not reopened while it is showing. A logged-out user is sent to login
        // instead.
        if (null == fbSendDialog || fbSendDialog.isShowing())
            return;
        if (appDefault.getUserData() == null) {
            startLoginRequest();
            return;
        }
        setJumpScreen();
        fbSendDialog.setFBSendData(appDefault.getUserData(), serverUserId, publisherLiveid);
        fbSendDialog.show();
    }

    /**
     * 福包分享点击回调，1秒内的重复点击不再弹出分享框
     */
    @Override
    public void onLiveFBGivedListener(int count, String timeinfo) {
        // The timestamp updates on every click, so the 1-second window restarts each time. With
        // clicks at 0, 800 and 1600 ms, only the first opens the dialog.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            liveShareDialog.setShareData(1, count, true);
            liveShareDialog.show();
        }
        mLastClickTime = System.currentTimeMillis();
    }

    public void setFubaoShare(int count, String timeinfo) {
        if (null == fbGivedDialog || fbSendDialog.isShowing())
            return;
        fbGivedDialog.setGivedData(count, timeinfo);
        fbGivedDialog.show();
    }

    @Override
    public void onLiveFBOpenListener() {
        if (null != livePushHelper) {
            livePushHelper.getFuBaoOpenData(publisherLiveid);
        }
    }
}
