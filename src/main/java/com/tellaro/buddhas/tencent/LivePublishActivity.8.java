package com.tellaro.buddhas.tencent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.Standard2Dialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.widget.FubaoImageView;
import com.tellaro.buddhas.widget.SpecialGiftView;
import com.tellaro.buddhas.widget.WheelView;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener, View.OnClickListener,
        TCLocationHelper.OnLocationListener,
        LivePushHelper.OnLivePushListener, LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack,
        OnLPChatRoomListener, LPChatMsgListAdapter.ItemOnClickListener,
        LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener,
        LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener, LiveFBStatusDialog.OnLiveFBStatusListener,
        SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener,
        VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener,
        LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener,
        LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack,
        MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot{
    private List<LiveRobot> robotList;
    TCLinkMicPublishView txcloudVideoView = null;
    TextView txtLiveKinds = null, setScreenText = null;
    ImageView heartImage = null;
    View closePushImage = null;
    TextView networkText = null;
    LinearLayout rightMenuLayout = null, menuLayout = null;
    View vSharePicture = null;
    TextView txtShareTitle = null, txtShareContent = null;
    ImageView txtShareHeader = null;
    SpecialGiftView mSpecailGift = null;
    TextView msgText = null;
    SelectEducationDialog selectLiveKinds = null;
    LiveMoreMenuDialog moreMenuDialog = null;
    UserInfoDialog userInfoDialog = null; //用户资料
    LiveShareDialog liveShareDialog = null;
    LiveWebViewDialog webViewDialog = null;
    LiveFieldGagDialog fieldGagDialog = null; //本场禁言禁播
    LiveBlackListDialog blackListDialog = null; //黑名单
    Standard2Dialog standard2Dialog = null;
    Handler mHandler = new Handler(Looper.getMainLooper());
    App appDefault = null;
    LivePushHelper livePushHelper = null;
    boolean isGroupClose = false;
    boolean isMute = false;
    boolean isPageCover = false;
    int publisherLiveid = 0;
    String mPushNickname = "";
    String liveName = "";
    String fubaorule_url = "";
    String charity_title = "";
    String charity_link = "";
    private long mLastClickTime = 0;

    @Override
    public void onViewDismiss(boolean show) {
        isPageCover = !show;
        setJumpScreen(show);
        if (show && livePushHelper != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
    }

    @Override
    public void onBackAnchorInfo(boolean isAnchor) {
        if (userInfoDialog != null && isLiveClose()) {
            userInfoDialog.show();
        }
    }

    @Override
    public void onSetWebView(String url) {
        setWebViewPage(false, "什么是愿力值", url,0, false);
    }

    @Override
    public void onWebItemListener(int type, int shareType, int shareId) {
        if (type == 1) {
            if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                liveShareDialog.intialize(this, 0);
                liveShareDialog.setShareData(0, shareType, shareId, false);
                liveShareDialog.show();
            }
            mLastClickTime = System.currentTimeMillis();
        } else if (type == 2) {
            if (livePushHelper != null) {
                livePushHelper.getDailyData();
            }
        }
    }

    @Override
    public void onJavaScriptShare(final int type, final int liveid, final String file_id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                liveShareDialog.setShareData(1, type, file_id, liveid, false);
                liveShareDialog.show();
            }
        });
    }

    @Override
    public void onJavaScriptRecharge() {
        Intent intent = new Intent(this, VoucherCenterPage.class);
        intent.putExtra("fromtype", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onLiveFieldGag(int action, int userId, String nickName, String identifier, int time) {
        if (action == 1) {//取消直播
            handleFiledControlMsg(getSimpleUserInfo(),
                    new SimpleTIMInfo(String.valueOf(userId), nickName, identifier, String.valueOf(time)));
        } else if (action == 2) {//取消禁言
            handleGagMember(true,getSimpleUserInfo(),
                    new SimpleTIMInfo(identifier, nickName, identifier, String.valueOf(time)));
        } else if (action == 3) {//登录
            if (appDefault.getUserData() == null) {
                startLoginRequest();
            } else {
                fieldGagDialog.dismiss();
            }
        }
    }

    @Override
    public void onLivePullBlack(int action, int userId, String nickName, String identifier, int time) {
        if (action == 2) {//取消黑名单
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(identifier, nickName, "", String.valueOf(time), 1));
        } else if (action == 3) {//登录
            if (appDefault.getUserData() == null) {
                startLoginRequest();
            } else {
                blackListDialog.dismiss();
            }
        }
    }

    TextView dailyText = null;
    //日常工作数据
    @Override
    public void onDailyCallback(int code, String text) {
        if (dailyText != null) {
            dailyText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            dailyText.setText(text);
        }
    }

    //直播分类回调
    @Override
    public void onLiveTypeCallback(int code, boolean updateText, int typeId, String typeName, List<WheelView.Item> list) {
        if (code == 0 && list != null && list.size() > 0) {
            if (updateText) {
                txtLiveKinds.setText(typeName);
                txtLiveKinds.setTag(typeId);
            }
            if (selectLiveKinds == null) {
                selectLiveKinds = new SelectEducationDialog(this, 3);
                selectLiveKinds.setOfferingsTitle("直播类型分类");
                selectLiveKinds.setOfferingsSubmit("确定");
                selectLiveKinds.setListData(list);
                selectLiveKinds.setSelectItemListener(new SelectEducationDialog.OnSelectItemListener() {
                    @Override
                    public void onSubmit(WheelView.Item item) {
                        if (item != null) {
                            txtLiveKinds.setText(item.getName());
                            txtLiveKinds.setTag(item.getTypeid());
                        }
                    }
                });
            }
        }
    }

    //单个禁言
    @Override
    public void onMemberGagCallback(TCChatEntity entity, int duration, int state) {
        if (userInfoDialog != null && userInfoDialog.isShowing()) {
            userInfoDialog.setShutupAndBlack(entity.getIdentifier(), state, duration);
        }
        if (state == 0) {
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(entity.getIdentifier(), entity.getNickName(), "", String.valueOf(duration), 1));
        } else {
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(entity.getIdentifier(), entity.getNickName(), "", String.valueOf(duration)));
        }
    }

    //全员禁言
    @Override
    public void onGroupGagCallback(int status) {
        isGroupClose = status == 1;
        handleGagGroup(true, getSimpleUserInfo(), new SimpleTIMInfo(String.valueOf(status)));
    }

    //静音状态
    @Override
    public void onPushMuteCallback(boolean isMute) {
        if (txcloudVideoView != null) {
            this.isMute = isMute;
            moreMenuDialog.setShowingData(isMute, isGroupClose);
            txcloudVideoView.setMute(this.isMute);
            if (this.isMute) {
                doToast("已关闭声音");
            } else {
                doToast("已开启声音");
            }
        }
    }

    @Override
    public void onPublisherCloseCallback(String text) {
        if (msgText != null) {
            msgText.setText(text);
        }
    }

    private void setRightViewShow(int type, boolean show) {
        if (type == 1) {
            closePushImage.setVisibility(show ? View.VISIBLE : View.GONE);
            networkText.setVisibility(show ? View.VISIBLE : View.GONE);
            rightMenuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            heartImage.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    //获取banner列表
    @Override
    public void onLiveBannersList(int code, String message, List<LiveRightMenu> list) {
        if (code == 0) {
            if (rightMenuLayout != null) {
                rightMenuLayout.removeAllViews();
                setRightMenuView(list);
            }
        } else {
            doToast(message);
        }
    }

    @Override
    public void onSpecialGift(String title, String giftName, String content, final int giftStatus) {
        standard2Dialog.setMessageTitle(title);
        standard2Dialog.setMessageContent(content);
        if (giftStatus == 0) {
            vSharePicture.setVisibility(View.GONE);
            standard2Dialog.setPositiveClick("关闭", null);
        } else {
            vSharePicture.setVisibility(View.VISIBLE);
            if (giftName.length() > 7) {
                txtShareTitle.setTextSize(18);
                txtShareTitle.setPadding(0, DensityUtil.dp2px(this, 3), 0, 0);
            } else {
                txtShareTitle.setTextSize(22);
                txtShareTitle.setPadding(0, 0, 0, 0);
            }
            txtShareTitle.setText("【" + giftName + "】" + "吉祥");
            txtShareContent.setText("我是【" + TCUtils.getLimitString(mPushNickname, 10) + "】\n"
                    + "正在观禅APP讲解【" + liveName + "】\n"
                    + "欢迎十方善信前往聆听,共同精进");
            TCUtils.showCirclepicWithUrl(this, txtShareHeader,
                    appDefault.getUserData().getUserphoto(), R.drawable.head_photo_default);
            standard2Dialog.setPositiveClick(giftStatus == 2 ? "随喜分享" : "立即分享", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    liveShareDialog.setShareData(1, 27, String.valueOf(mSpecailGift.getSpecialId()), publisherLiveid, false);
                    liveShareDialog.show();
                }
            });
            standard2Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    vSharePicture.setVisibility(View.GONE);
                    standard2Dialog.setOnDismissListener(null);
                }
            });
        }
        standard2Dialog.show();
    }

    @Override
    public void onRobotConfig(List<LiveRobot> robotList) {
        this.robotList = robotList;
    }

    //右边banner
    View menuView = null;
    FrameLayout dailyFrame = null;
    View vDailyDoit = null;

    private void setRightMenuView(List<LiveRightMenu> list) {
        if (list.size() <= 0) return;
        for (int i = 0; i < list.size(); i++) {
            final LiveRightMenu data = list.get(i);
            if (data.id == 1) {
                menuView = LayoutInflater.from(this).inflate(R.layout.menu_daily_view, null);
                dailyFrame = menuView.findViewById(R.id.dailyFrame);
                vDailyDoit = menuView.findViewById(R.id.vDailyDoit);
                dailyText = menuView.findViewById(R.id.dailyText);
                rightMenuLayout.addView(menuView);
                livePushHelper.getDailyData();
                dailyFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserData userData = appDefault.getUserData();
                        AppUtils.onUmengEvent(LivePublishActivity.this, "live_bodhisattva_line");
                        setWebViewPage(true, charity_title, charity_link + "&phonetype=2&version" + App.getVersionName() + "&userid=" + (userData == null ? "" : userData.getUserid()) + "&token=" + (userData != null ? userData.getToken() : ""), 0, false);
                    }
                });
            } else if (data.id == 2) {
                menuView = LayoutInflater.from(this).inflate(setScreenText.isSelected() ? R.layout.menu_fubao_view : R.layout.menu_fubao_view_land, null);
                fubaoIconImage = menuView.findViewById(R.id.fubaoIconImage);
                rightMenuLayout.addView(menuView);
                fubaoIconImage.setMyImageResource(R.drawable.image_fubao_live_icon1);
                fubaoIconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(LivePublishActivity.this, "live_each_child");
                        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                            if (fubaoIconImage != null && fubaoIconImage.isRunning()) {
                                startLoginRequest();
                            } else {
                                setWebViewPage(false, "福包规则", fubaorule_url, 0, false);
                            }
                            if (livePushHelper != null) {
                                livePushHelper.getFuBaoStatusData(publisherLiveid, false);
                            }
                        }
                        mLastClickTime = System.currentTimeMillis();
                    }
                });
            } else {
                menuView = LayoutInflater.from(this).inflate(setScreenText.isSelected() ? R.layout.menu_event_view : R.layout.menu_event_view_land, null);
                ImageView eventImage = menuView.findViewById(R.id.eventImage);
                rightMenuLayout.addView(menuView);
                setEventView(eventImage, data);
            }
        }
    }

    public void setEventView(ImageView eventImage, final LiveRightMenu data) {
        Glide.with(this).load(data.pic).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.item_base_transparent).into(eventImage);
        eventImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = data.url;
                if (data.isneedlogin == 1) {
                    UserData userData = appDefault.getUserData();
                    url = data.url + "&userid=" + (userData == null ? "" : userData.getUserid())
                            + "&token=" + (userData != null ? userData.getToken() : "");
                }
                setWebViewPage(false, data.title, url, data.id, data.isshare == 1, data.banner_closed);
            }
        });
    }

    private void setWebViewPage(boolean isFullScreen, String title, String url, int id, boolean isShare) {
        setWebViewPage(isFullScreen, title, url, id, isShare, 0);
    }

    private void setWebViewPage(boolean isFullScreen, String title, String url, int id, boolean isShare, int bannerState) {
        setJumpScreen();
        webViewDialog = new LiveWebViewDialog(this);
        webViewDialog.setOnLiveWebListener(this);
        webViewDialog.setWebData(isFullScreen, title, url, id, isShare, bannerState);
        webViewDialog.show();
    }

//福包图标
    FubaoImageView fubaoIconImage = null;


    private void startLoginRequest() {
        startActivity(new Intent(this, LoginPage.class));
    }
}
