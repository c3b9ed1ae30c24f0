package com.tellaro.buddhas.tencent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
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
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCFrequeControl;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.CensusLoader;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.tellaro.buddhas.utils.MemberInUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.GiftViewLayout;
import com.tellaro.buddhas.widget.SpecialGiftView;
import java.util.List;
import org.json.JSONObject;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 直播页
 */
public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener, LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener, LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener, LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener, LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener, LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {

    GiftViewLayout giftviewLayout = null;                       //礼物展示模块
    TextView guanchanText = null;                               //人气数
    TextView txtUserNumber = null;                              //观众人数
    TextView fobiText = null;                                   //福币或者愿力
    EditText inputMsgEdit = null;                               //编辑
    TextView sendTxet = null;                                   //消息发送
    TextView txtCloseContent = null;                            //特殊礼物
    SpecialGiftView mSpecailGift = null;                        //礼物特效数据
    LiveMoreMenuDialog moreMenuDialog = null;
    LinkMicListDialog linkDialog = null;

    App appDefault = null;
    LivePushHelper livePushHelper = null;                       //直播推流模块
    VirtualHelper virtualHelper = null;                         //虚位以待
    DivergeViewUtils divergeViewUtils = null;                   //散发物
    TCFrequeControl getFrequeControl = null;                    //点赞频率控制
    MemberInUtils memberInUtils = null;                         //人员进入
    MarqueeManager marqueeManager = null;                       //跑马灯
    LPChatRoomMgr lpChatRoomMgr = null;                         //聊天控制
    private LiveHandler mHnadler;
    private List<LiveRobot> robotList;
    String publisherGroupid; //群组id
    int publisherMembernum;//群成员

    boolean isGroupClose = false;
    boolean isMute = false;//全员禁言
    boolean isPageCover = false;          //页卡切换
    int publisherLiveid = 0;          //直播编号
    int serverUserId = 0;                 //当前用户
    String mPushUsername = "";       //推流用户名
    int usertype = 0;//11时显示愿力，否则显示福币
    int mAttentionNum = 0;                //关注人数
    int mFobiTotal = 0;                   //福币数
    int mYuanLiTotal = 0;                 //愿力数

    /**
     * 群消息分发
     */
    @Override
    public void onLPReceiveMsg(int type, TCSimpleUserInfo userInfo, SimpleTIMInfo simpleInfo) {
        // Unknown type codes fall through with no default and are ignored. Types 4 and 13 both end
        // in the same rate-limited flare.
        switch (type) {
            case 1:         //文本信息
                handleTextMsg(userInfo, simpleInfo);
                break;
            case 2:          //用户进入房间
                handleMemberJoinMsg(userInfo);
                break;
            case 3:          //用户离开房间
                handleMemberQuitMsg(userInfo);
                break;
            case 4:               //点赞
                handlePraiseMsg(userInfo);
                break;
            case 6:                 //用户礼物
                // The gift entity is built before dispatch, so lpChatRoomMgr must already be set
                // here. This call and the others in this switch do not check it for null.
                handleGiftMsg(userInfo, lpChatRoomMgr.getChatMsgEntity(6, false, false, userInfo, simpleInfo));
                break;
            case 7:               //关注主播
                handleAttentionMsg(userInfo);
                break;
            case 29:         //取消关注主播
                handleCancelAttentionMsg(userInfo);
                break;
            case 8:               //群禁言
                handleGagGroup(false, userInfo, simpleInfo);
                break;
            case 9:        //个人禁言
                handleGagMember(false, userInfo, simpleInfo);
                break;
            case 10:           //分享房间
                handleShareMsg(userInfo);
                break;
            case 13:     //点赞
                handleLikePraiseMsg(userInfo);
                break;
            case 15:             //后台返回的观众人数
                handleRoomMember(simpleInfo);
                break;
            case 14:              //后台返回的系统消息
                handleRoomMsg(false, userInfo, simpleInfo);
                break;

            case 18:              //福报系统消息
                handleFuBaoSystemMsg(userInfo, lpChatRoomMgr.getChatMsgEntity(18, false, true, userInfo, simpleInfo));
                break;
            case 19:             //福报发送成功
                handleFuBaoMemberMsg(false, userInfo, simpleInfo);
                break;
            case 20:              //福报群发消息
                handleFuBaoMemberGetMsg(false, userInfo, simpleInfo);
                break;
            case 21:           //福报状态更新
                // A status update stops the icon animation. The system and send-success handlers
                // start it.
                setFuBaoIconAnim(false);
                break;
            case 22:           //福报跑马灯
                if (null != marqueeManager) {
                    marqueeManager.setFubaoMarqueeControl(1, simpleInfo.chatMsg);
                }
                break;
            case 23:           //公告跑马灯
                if (null != marqueeManager) {
                    // Only chatStatus 1 shows notice text. Any other status clears the notice
                    // marquee through mode 3.
                    if (simpleInfo.chatStatus == 1) {
                        marqueeManager.setFubaoMarqueeControl(2, simpleInfo.chatNotice);
                    } else {
                        marqueeManager.setFubaoMarqueeControl(3, "Marquee_Notice_Clear");
                    }
                }
                break;
            case 26:                //通道禁言
                handleRoomMuteMsg(userInfo, simpleInfo);
                break;
            case 25:              //连麦交互提示消息
                handleRoomPromptMsg(userInfo, simpleInfo);
                break;
            case 27: {            //特殊礼物进度
                int giftId = simpleInfo.chatEntity.getGiftId();
                // Special gift progress adds to the yuanli total only. With usertype other than 11
                // the visible fobi text stays unchanged.
                mYuanLiTotal += simpleInfo.chatEntity.getYuanliAdd();
                fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
                if (!TextUtils.isEmpty(simpleInfo.chatEntity.getSpecialgift_tag())) {
                    txtCloseContent.setText(simpleInfo.chatEntity.getSpecialgift_tag());
                }
                if (null != mSpecailGift) {
                    mSpecailGift.setSpecialData(giftId, simpleInfo.chatEntity.getJindu());
                }
                break;
            }
            case 10004:    //加入连麦的消息（有人进入连麦）
                handleJoinLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10006:    //踢出连麦
                handleKickOutLinkMicMsg(userInfo, simpleInfo);
                break;

            case 10001:             //请求连麦
                handleRequestLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10002:              //接受连麦
                handleAcceptLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10003:              //拒绝连麦
                handleRejectLinkMicMsg(userInfo, simpleInfo);
                break;

            case 10005:              //退出连麦
                handleExitLinkMicMsg(userInfo, simpleInfo);
                break;
        }

    }

    /**
     * 工具发表公告
     */
    @Override
    public void onNoticeCallback(UserData userData, String roomNotice) {
        // An empty notice clears the marquee locally and broadcasts status 0 with empty text. A
        // non-empty notice broadcasts status 1, the value receivers treat as "show".
        if (TextUtils.isEmpty(roomNotice)) {
            marqueeManager.setFubaoMarqueeControl(3, "Marquee_Notice_Clear");
            lpChatRoomMgr.sendNoticeMessage(getSimpleUserInfo(), 0, "");
        } else {
            hideKeyboard();
            marqueeManager.setFubaoMarqueeControl(2, roomNotice);
            lpChatRoomMgr.sendNoticeMessage(getSimpleUserInfo(), 1, roomNotice);

        }
    }


    /**
     * 消息发表
     */
    private void sendMsgData() {
        // Input is trimmed, so whitespace-only text counts as empty.
        String sendMsg = inputMsgEdit.getText().toString().trim();          //消息类容
        if (TextUtils.isEmpty(sendMsg)) {
            doToast("请输入内容");
            return;
        }

        // The length limit depends on the send button label: 30 for a notice, 100 for a chat
        // message. Any other label skips the length check.
        if (sendTxet.getText().toString().equals("发布公告")) {
            if (sendMsg.length() > 30) {
                doToast("公告长度不能超过30个字符");
                return;
            }
        }

        if (sendTxet.getText().toString().equals("发送")) {
            if (sendMsg.length() > 100) {
                doToast("消息长度不能超过100个字符");
                return;
            }
        }
        // The input is cleared only after validation passes, so rejected text stays editable.
        hideKeyboard();
        inputMsgEdit.setText("");

        CensusLoader.getInstance().setAppCensusData(13, String.valueOf(serverUserId), publisherLiveid);                  /***推流消息---13***/
        CensusLoader.getInstance().setMsgLiveData(publisherLiveid, publisherGroupid, serverUserId, mPushUsername, sendMsg);/***房间发布的消息***/

        // The local echo is built with the local flag set and shows "我" as sender instead of the
        // user's name.
        TCChatEntity bean = lpChatRoomMgr.getChatMsgEntity(1, true, true, getSimpleUserInfo(), new SimpleTIMInfo(sendMsg));
        bean.setSenderName("我");
        notifyMsg(bean);
    }

    /**
     * 文本消息
     */
    public void handleTextMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(1, false, false, userInfo, simpleInfo));
    }

    /**
     * 成员进入
     */
    @Override
    public void onMemberEnterListener(TCChatEntity bean, int onlineNumber) {
        if (null != memberInUtils) {
            memberInUtils.addMemberComein(bean);
        }
        // The count is stored here, and the view update is posted to mHnadler as message 1 rather
        // than set directly.
        publisherMembernum = onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
        notifyMsg(bean);
    }

    /**
     * 虚位以待---模拟用户进入
     */
    @Override
    public void onVirtualEnterListener(TCSimpleUserInfo userInfo, TCChatEntity lcInfo, int onlineNumber) {
        // Virtual entries add onlineNumber as a delta. Real enter and exit events instead
        // overwrite the count with an absolute number.
        publisherMembernum += onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
        notifyMsg(lcInfo);

        UserData user = appDefault.getUserData();
        // The simulated user is also registered with the group through livePushHelper. Then a
        // member-enter message is sent, so other clients see the entry too.
        livePushHelper.enterGroup(lcInfo.getIdentifier(), user.getUsername(), publisherGroupid, lcInfo.getNickName(), lcInfo.getHeadpic(), 0, publisherLiveid);
        lpChatRoomMgr.sendMemberEnterMessage(userInfo);
    }

    @Override
    public void onMemberExitListener(TCSimpleUserInfo userInfo, TCChatEntity bean, int onlineNumber) {
        // Exits update the count but add nothing to the chat list.
        this.publisherMembernum = onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
    }

    public void handleMemberJoinMsg(TCSimpleUserInfo userInfo) {
        if (null != virtualHelper) {
            virtualHelper.setMemberEnter(userInfo, publisherMembernum, robotList);
        }
    }

    public void handleMemberQuitMsg(TCSimpleUserInfo userInfo) {
        // The quitting user is removed from the link-mic list only while that dialog is showing.
        if (linkDialog != null && linkDialog.isShowing()) {
            linkDialog.deleteUserInfo(userInfo.userid);
        }
        if (null != virtualHelper) {
            virtualHelper.setMemberExit(userInfo, publisherMembernum);
        }
    }

    public void handlePraiseMsg(TCSimpleUserInfo userInfo) {
        // Flares are throttled by the frequency control and suppressed while another page covers
        // the view.
        if (null != getFrequeControl && getFrequeControl.canTrigger()) {
            if (null != divergeViewUtils && !isPageCover) {
                divergeViewUtils.addFlar();
            }
        }
    }

    public void handleLikePraiseMsg(TCSimpleUserInfo userInfo) {
        if (null != getFrequeControl && getFrequeControl.canTrigger()) {
            if (null != divergeViewUtils && !isPageCover) {
                divergeViewUtils.addFlar();
            }
        }
    }

    public void handleGiftMsg(TCSimpleUserInfo userInfo, TCChatEntity bean) {
        // Gift type 2 adds the per-unit yuanli times the count, e.g. 5 × 3 = 15, and is not posted
        // to the chat list. Every other type adds price times count, e.g. 10 × 3 = 30, and is
        // posted.
        if (bean.getGiftType() == 2) {//愿力
            mYuanLiTotal += bean.getGiftYuanliNum() * bean.getGiftNumber();
        } else {//福币
            mFobiTotal += bean.getGiftPrice() * bean.getGiftNumber();
            notifyMsg(bean);
        }
        // Both totals are kept up to date, but only one is shown: yuanli when usertype is 11, fobi
        // otherwise.
        fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
        giftviewLayout.showGiftData(this, userInfo, bean);
        showFlashView(bean);
    }

    public void handleAttentionMsg(TCSimpleUserInfo userInfo) {
        this.mAttentionNum++;
        if (null != guanchanText) {
            guanchanText.setText("人气:" + mAttentionNum);
        }
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(7, false, false, userInfo, null));
    }

    public void handleCancelAttentionMsg(TCSimpleUserInfo userInfo) {
        // Unfollowing lowers the popularity text but posts nothing to the chat list, unlike
        // following.
        this.mAttentionNum--;
        if (null != guanchanText) {
            guanchanText.setText("人气:" + mAttentionNum);
        }
    }

    public void handleGagGroup(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        if (null != moreMenuDialog) {
            moreMenuDialog.setShowingData(isMute, isGroupClose);
        }
        // The menu is refreshed from the current isMute and isGroupClose flags. This handler does
        // not change those flags.
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(8, isLocal, true, userInfo, timInfo));
    }

    public void handleGagMember(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(9, isLocal, true, userInfo, timInfo));
    }

    public void handleShareMsg(TCSimpleUserInfo userInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(10, false, false, userInfo, null));
    }

    public void handleRoomMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(14, isLocal, true, userInfo, timInfo));
    }

    public void handleRoomMember(SimpleTIMInfo timInfo) {
        try {
            // The JSON is parsed first, so a malformed payload throws before any field is applied.
            // The exception is only logged.
            JSONObject ladyObject = new JSONObject(timInfo.chatMsg);

            int amountCount = RegHelper.getJSONInt(ladyObject, "amountCount");               //福币数
            int viewerCount = RegHelper.getJSONInt(ladyObject, "viewerCount");               //在线人数
            int yuanlizhi = RegHelper.getJSONInt(ladyObject, "yuanlizhi");                  //愿力值
            int renqizhi = RegHelper.getJSONInt(ladyObject, "renqizhi");                     //人气值

            // Server counts only ever raise the local values, never lower them. Local totals also
            // grow from virtual entries and gift messages, so a lagging server value must not undo
            // them. For example, local 120 viewers and server 100 keeps 120, while server 130
            // shows 130.
            if (viewerCount > publisherMembernum) {
                publisherMembernum = viewerCount;
                txtUserNumber.setText("观众:" + publisherMembernum);
            }

            if (amountCount > mFobiTotal) {
                this.mFobiTotal = amountCount;
            }

            if (yuanlizhi > mYuanLiTotal) {
                this.mYuanLiTotal = yuanlizhi;
            }
            fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
            // Popularity is replaced by the server value outright, even if lower. This overrides
            // the count kept by the attention handlers.
            if (null != guanchanText) {
                guanchanText.setText("人气:" + renqizhi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void handleFiledControlMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        // Type 17 is always built as a local message.
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(17, true, true, userInfo, timInfo));
    }


    /**
     * 福报系统消息
     */
    private void handleFuBaoSystemMsg(TCSimpleUserInfo userInfo, TCChatEntity bean) {
        // The animation is started and the fubao status is re-requested before the message is
        // posted and shown in the gift layout.
        setFuBaoIconAnim(true);
        if (null != livePushHelper) {
            livePushHelper.getFuBaoStatusData(publisherLiveid, true);
        }

        notifyMsg(bean);
        giftviewLayout.showGiftData(this, userInfo, bean);
    }

    private void handleFuBaoMemberMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        setFuBaoIconAnim(true);
        if (null != livePushHelper) {
            livePushHelper.getFuBaoStatusData(publisherLiveid, true);
        }
        TCChatEntity entity = lpChatRoomMgr.getChatMsgEntity(19, isLocal, true, userInfo, timInfo);
        notifyMsg(entity);
        giftviewLayout.showGiftData(this, userInfo, entity);
    }

    private void handleFuBaoMemberGetMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(20, isLocal, true, userInfo, timInfo));
    }

}
