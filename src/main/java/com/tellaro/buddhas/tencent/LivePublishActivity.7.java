package com.tellaro.buddhas.tencent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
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
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCLoginMgr;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.BigGiftShowManager;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.tellaro.buddhas.utils.MemberInUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.SpecialGiftView;
import org.json.JSONObject;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 直播发布Activity
 */
public class LivePublishActivity extends BaseActivity implements
        TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
        LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack,
        OnLPChatRoomListener, LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener
        , LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener, LiveFBStatusDialog.OnLiveFBStatusListener
        , SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener,
        LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener, LiveRankingDialog1.OnLiveRankingListener,
        LiveFieldGagDialog.OnLiveFieldGagListener, LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks
, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {
    //布局
    TCLinkMicPublishView txcloudVideoView = null;
    ImageView userImage = null;
    TextView userName = null;
    TextView guanchanText = null;
    TextView txtUserNumber = null;
    TextView linThisRankList = null;
    TextView fobiText = null;
    ImageView imgLinkSwitch = null;
    TextView txtCloseContent = null;
    SpecialGiftView mSpecailGift = null;
    //基础数据
    Handler mHandler = new Handler(Looper.getMainLooper());
    App appDefault = null;
    LivePushHelper livePushHelper = null;
    VirtualHelper virtualHelper = null;
    BigGiftShowManager bigGiftShowManager = null;
    MemberInUtils memberInUtils = null;
    MarqueeManager marqueeManager = null;
    CountDownTimer verifyTimer = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    boolean isLoginIM = false;
    boolean isGroupClose = false;
    //推流数据
    String publisherLocation;
    String publisherGroupid;
    String publisherTitle;
    int publisherLiveid = 0;
    String guanchan_number = "";//页面响应
    int publisherMembernum;
    int serverUserId = 0;//页面响应
    String mPushUsername = "";//页面响应
    String mPushNickname = "";//页面响应
    String mPushHeadPic = "";//页面响应
    String liveName = "";//页面响应
    int usertype = 0;//页面响应
    int mAttentionNum = 0;//是否关注
    int mFobiTotal = 0;//福币总额
    int mYuanLiTotal = 0;//愿力总额
    String fubaorule_url = "";
    int bigGiftAnimMenu = 0; //是否开启礼物动画队列
    String charity_title = "";//界面数据
    String charity_link = "";//界面数据
    /**
     * The server's hxbtime replaces this 300 once live info is parsed.
     */
    int hxbtime = 300;//话筒时间
    // 退出房间
    public void quitRoom() {
        // Status 1 is sent first, then the chat group is left, the exit notice is sent and the
        // server room is left; the gift manager is released last.
        livePushHelper.changeLiveStatus(publisherLiveid, 1);
        lpChatRoomMgr.quitGroup(getSimpleUserInfo(), publisherGroupid, null);
        lpChatRoomMgr.sendAnchorExitMessage(getSimpleUserInfo(), "主播退出直播");
        livePushHelper.quitGroup(mPushUsername, mPushUsername, publisherGroupid, 0, serverUserId, publisherLiveid);
        // bigGiftShowManager is checked here because it may never have been created.
        if (bigGiftShowManager != null) {
            bigGiftShowManager.leakHandle();
        }
    }
    //显示错误信息并退出
    private void showErrorAndQuit(String errorMsg) {
        // The video view is paused and the push stopped before the room is left, so no frames go
        // out after the exit notice.
        txcloudVideoView.pause();
        stopPublish();//关闭推流
        quitRoom();
        stopRecordAnimation();//关闭话筒动画
        // The activity finishes only from the dialog button, so if no dialog exists or the
        // activity is already finishing, this method leaves the activity open.
        if (alertDialog != null && !isFinishing()) {
            alertDialog.setMessage(errorMsg);
            alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }
    }
    /**
     * 登录IM后加入群组，失败时每秒重试
     */
    private void setGroupJoin() {
        final UserData userData = appDefault.getUserData();
        final TCLoginMgr tcLoginMgr = TCLoginMgr.getInstance();
        tcLoginMgr.setIMLoginCallback(new TCLoginMgr.IMLoginCallback() {
            @Override
            public void onIMSuccess() {
                // isLoginIM is set while a login or join retry is failing, so each failure streak
                // posts one retry notice and the next success posts one recovery notice instead of
                // a message per attempt.
                if (isLoginIM) {
                    isLoginIM = false;
                    // A TCSimpleUserInfo of empty strings and zeros marks the line as a system
                    // message rather than one from a user.
                    handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("聊天系统登录成功"));
                }
                lpChatRoomMgr.joinGroup(true, userData, getSimpleUserInfo(), publisherGroupid, null);
                // The callback is removed after the first success so later IM logins do not join
                // the group and request a push address again.
                tcLoginMgr.removeTCLoginCallback();
            }

            @Override
            public void onIMFailure(int code, String desc) {
                if (!isLoginIM) {
                    isLoginIM = true;
                    handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("聊天系统登录失败，正在重试,code:" + code + "-" + desc));
                }
                // Retries every 1000 ms until login succeeds, stopping once the activity is
                // finishing; setLoginUser fires this same callback again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            tcLoginMgr.setLoginUser(userData);
                        }
                    }
                }, 1000);
            }
        });
        // The callback must be registered before this call, or a fast login result would reach no
        // listener.
        tcLoginMgr.setLoginUser(userData);
    }

    /**
     * 加群回调
     *
     * @param errCode 错误结果
     * @param errMsg  错误信息
     */
    @Override
    public void onLPJoinGroupCallback(int errCode, String errMsg, final boolean isFirst, final UserData userData) {
        if (errCode == 0) {
            if (isLoginIM) {
                isLoginIM = false;
                handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("进入房间成功"));
            }
            // The push address is requested only after the group join succeeds, so streaming never
            // starts without the chat room.
            livePushHelper.getPusherUrl(publisherLiveid, publisherGroupid, publisherTitle, mPushHeadPic, mPushNickname, mPushHeadPic, publisherLocation);
        } else {
            if (!isLoginIM) {
                isLoginIM = true;
                handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("进入房间失败，正在重试,code:" + errCode + "-" + errMsg));
            }
            // Join retries keep the original isFirst and userData, so a retried first join is
            // still handled as a first join.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        lpChatRoomMgr.joinGroup(isFirst, userData, getSimpleUserInfo(), publisherGroupid, null);
                    }
                }
            }, 1000);
        }
    }
    /**
     * 获取直播信息
     */
    @Override
    public void onLiveInfoCallback(int errCode, String tips, String respData) {
        String msg = tips;
        int viewerCount = 0;
        boolean is_close = false;
        int is_showrobot = 0;
        String content_desc = "";
        int userlevel = 0;
        int grade = 0;
        int gradeicon = 0;
        // These defaults apply when errCode is 0 but respData is empty: parsing is skipped and the
        // page still updates, with minlevel 4, zero viewers and hxbtime left at its field value of
        // 300.
        int minlevel = 4;
        String fubaoDesc = "";
        int is_fubao = 0;
        String message = "";
        int isLinkmic = 0;
        int renqi = 0;
        int specialGiftId = 0;
        int specialGiftProgress = 0;
        String closeTag = "";
        if (errCode == 0 && !TextUtils.isEmpty(respData)) {
            try {
                JSONObject objData = new JSONObject(respData);
                // Fields such as serverUserId are written as each key is read, so if parsing
                // throws partway, the values already read stay in the fields even though the error
                // path runs.
                serverUserId = RegHelper.getJSONInt(objData, "uid");//用户id
                mPushUsername = RegHelper.getJSONString(objData, "username");//用户名
                mPushNickname = RegHelper.getJSONString(objData, "nickname");//昵称
                usertype = RegHelper.getJSONInt(objData, "usertype");//用户类型
                liveName = RegHelper.getJSONString(objData, "name");//直播标题
                mPushHeadPic = RegHelper.getJSONString(objData, "picurl");//图片
                mAttentionNum = RegHelper.getJSONInt(objData, "attentionNum");//是否关注
                viewerCount = RegHelper.getJSONInt(objData, "viewer_count");//在线观看人数
                mFobiTotal = RegHelper.getJSONInt(objData, "amount_count");//福币总数
                RegHelper.getJSONInt(objData, "open_ranking");
                is_close = RegHelper.getJSONInt(objData, "isforbid") == 1;//禁播
                guanchan_number = RegHelper.getJSONString(objData, "guanchan_number");
                charity_title = RegHelper.getJSONString(objData, "charity_title");
                charity_link = RegHelper.getJSONString(objData, "charity_link");
                is_showrobot = RegHelper.getJSONInt(objData, "is_showrobot");//显示机器人
                RegHelper.getJSONInt(objData, "is_showdailytask");
                RegHelper.getJSONInt(objData, "is_showfubao");
                content_desc = RegHelper.getJSONString(objData, "content_desc");
                userlevel = RegHelper.getJSONInt(objData, "userlevel");//我的等级
                grade = RegHelper.getJSONInt(objData, "grade");
                gradeicon = RegHelper.getJSONInt(objData, "gradeicon");
                minlevel = RegHelper.getJSONInt(objData, "minlevel");
                fubaoDesc = RegHelper.getJSONString(objData, "fubao_desc");//传送门显示消息
                is_fubao = RegHelper.getJSONInt(objData, "is_fubao");//传送门是否可以点
                fubaorule_url = RegHelper.getJSONString(objData, "fubaorule_url");//传送说明
                message = RegHelper.getJSONString(objData, "message");
                isLinkmic = RegHelper.getJSONInt(objData, "isLinkmic");//1：可连麦
                mYuanLiTotal = RegHelper.getJSONInt(objData, "yuanlizhi");//愿力值
                renqi = RegHelper.getJSONInt(objData, "renqizhi");//人气值
                hxbtime = RegHelper.getJSONInt(objData, "hxbtime");//话筒时间
                bigGiftAnimMenu = RegHelper.getJSONInt(objData, "is_queue_gift");
                specialGiftId = RegHelper.getJSONInt(objData, "specialgift_id");//开启特殊礼物
                specialGiftProgress = RegHelper.getJSONInt(objData, "specialgift_jindu");//特殊礼物进度
                closeTag = RegHelper.getJSONString(objData, "specialgift_tag");//闭播内容
            } catch (Exception e) {
                e.printStackTrace();
                msg = getResources().getString(respData == null ? R.string.network_exception : R.string.json_exception);
                // Forcing errCode to -1 sends a parse failure to the toast branch, so the views
                // below are not filled from half-read data.
                errCode = -1;
            }
        }
        if (errCode == 0) {
            UserData userData = appDefault.getUserData();
            if (userData != null) {//更新等级
                userData.setUserlevel(userlevel);
                userData.setGrade(grade);
                userData.setGradeicon(gradeicon);
            }
            // Runs even when userData is null.
            appDefault.updateUserData(userData);
            isGroupClose = is_close;// 判断群是否被禁言
            TCUtils.showCirclepicWithUrl(this, userImage, mPushHeadPic, R.drawable.head_photo_default);
            userName.setText(TCUtils.getLimitString(mPushNickname, 10));
            // The viewer count never goes down from a server refresh, for example a local 12
            // against a server 9 still shows 12.
            publisherMembernum = publisherMembernum > viewerCount ? publisherMembernum : viewerCount;
            txtUserNumber.setText("观众:" + publisherMembernum);
            guanchanText.setText("人气:" + renqi);
            // usertype 11 shows the 愿力 total and the 供养 ranking label; every other type shows 福币
            // and 赞赏.
            fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal :
                    "福币: " + mFobiTotal);//设置当前愿力
            linThisRankList.setText(usertype == 11 ? "供养\n榜单" : "赞赏\n榜单");
            mSpecailGift.setSpecialData(specialGiftId, specialGiftProgress);
            txtCloseContent.setText(closeTag);
            handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo(content_desc));
            if (marqueeManager != null) {//设置气泡，跑马灯
                marqueeManager.setFubaoMarqueeControl(1, fubaoDesc);
                // An empty message sends mode 3 with the clear marker; otherwise mode 2 carries
                // the message text.
                marqueeManager.setFubaoMarqueeControl((TextUtils.isEmpty(message) ? 3 : 2), (TextUtils.isEmpty(message) ? "Marquee_Notice_Clear" : message));
            }
            setFuBaoIconAnim(is_fubao == 1);//设置传送动画
            memberInUtils.setMemberMinLevel(minlevel);
            imgLinkSwitch.setSelected((isLinkmic == 1));//设置连麦
            if (virtualHelper != null) {
                virtualHelper.setVirtualShow((is_showrobot == 1));
            }
            // 2 * 60 * 1000 = 120000 ms, so setLivePush runs once two minutes after each
            // successful info load; the 1000 ms ticks do nothing.
            verifyTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    // livePushHelper may be null by the time the timer fires, so it is checked
                    // again here.
                    if (livePushHelper != null)
                        livePushHelper.setLivePush(serverUserId, publisherLiveid);
                }
            }.start();
            livePushHelper.getUserList(appDefault.getUserData(), serverUserId);
        } else {
            // Code 2 opens LoginPage with request code 1, and the error text is still shown as a
            // toast.
            if (errCode == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, 1);
            }
            doToast(msg);
        }
    }
}
