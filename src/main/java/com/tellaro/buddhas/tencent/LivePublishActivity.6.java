package com.tellaro.buddhas.tencent;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.MessageDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.tencent.logic.UserListAdapter;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.tools.TimerHelper;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.GiftViewLayout;
import com.tellaro.common.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import pub.devrel.easypermissions.EasyPermissions;

public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener, LiveModeDialog.OnLiveModeCallBack,
        LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener, LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener,
        LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener,
        VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener, LiveRankingDialog1.OnLiveRankingListener,
        LiveFieldGagDialog.OnLiveFieldGagListener, LinkMicListDialog.OnLickMicAgreeListener,
        EasyPermissions.PermissionCallbacks, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener,
        ShareVideoDialog.OnShareLiveVedioOrShot {
    TCLinkMicPublishView txcloudVideoView = null;
    TCLinkMicPlayView tcLinkMicPlayView = null;

    private LiveHandler mHnadler;
    TextView setlbsText = null;
    EditText setTitleEdit = null;

    GiftViewLayout giftviewLayout = null;
    RecyclerView rvUserList = null;
    ImageView heartImage = null;

    LinearLayout rightMenuLayout = null;
    LinearLayout menuLayout = null;
    FrameLayout inputMsgFrame = null;
    EditText inputMsgEdit = null;
    TextView sendTxet = null;
    ImageView closeAppImage = null;
    FrameLayout closeFrame = null;

    LoadingDialog loadDialog = null;
    StandardNoticeDialog standardNoticeDialog = null;

    ShareVideoDialog shareVideoDialog = null;

    Handler mHandler = new Handler(Looper.getMainLooper());
    App appDefault = null;
    LivePushHelper livePushHelper = null;
    VirtualHelper virtualHelper = null;
    LivePhoneStateListener phoneListener = null;

    LPChatMsgListAdapter mChatMsgAdapter = null;
    UserListAdapter userListAdapter = null;
    PublisherBroadcastReceiver mReceiver = null;
    DivergeViewUtils divergeViewUtils = null;

    TimerHelper mBroadcastHelper = null;
    SoftKeyBoardListener softKeyListener = null;
    LPChatRoomMgr lpChatRoomMgr = null;

    String mPushUrl = "";
    long mSecond = 0;

    int publisherLiveid = 0;
    int serverUserId = 0;
    String mPushUsername = "";
    String mPushNickname = "";
    String mPushHeadPic = "";

    //liveset信息
    String publisherTitle;                    //房间标题
    String publisherAddtime;                  //开始时间
    int publisherDefinition;
    String publisherLocation;                 //当前城市
    String publisherGroupid;                  //群ID
    int publisherMembernum;         //群人数

    boolean isShare = false;
    private long mLastClickTime = 0L;

    @Override
    public void keyBoardHide(int height) {
        // While sharing, keyboard-hide events leave the layout unchanged.
        if (isShare) {
            return;
        }
        if (mChatMsgAdapter != null) {
            menuLayout.setVisibility(View.VISIBLE);
            heartImage.setVisibility(View.VISIBLE);
            inputMsgFrame.setVisibility(View.GONE);

            // The chat list returns to its 10-item height once the input box is gone.
            mChatMsgAdapter.setShowItemCount(10, false);

            if (tcLinkMicPlayView.getVisibility() == View.VISIBLE) {
                // Only the wider of the two video views is moved back down when the keyboard
                // closes.
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    txcloudVideoView.setInputUpTransLation(false);
                } else {
                    tcLinkMicPlayView.setInputUpTransLation(false);
                }
            }

            // In notice mode, closing the keyboard discards the typed text and restores the notice
            // stored in the edit's tag. If no String tag is set, the field is left empty.
            if (sendTxet.getText().toString().equals("发布公告")) {
                inputMsgEdit.setText("");
                if (inputMsgEdit.getTag() instanceof String) {
                    inputMsgEdit.setText((String) inputMsgEdit.getTag());
                    inputMsgEdit.setSelection(inputMsgEdit.getText().length());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Banners are requested only after the room views exist, which rightMenuLayout being set
        // indicates.
        if (livePushHelper != null && rightMenuLayout != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
        if (txcloudVideoView != null) txcloudVideoView.onResume();
        if (giftviewLayout != null) giftviewLayout.onResume();
        if (shareVideoDialog != null && shareVideoDialog.isShowing()) shareVideoDialog.onResume();
        // The link-mic player is resumed only while mPending is set, matching the same check in
        // onPause.
        if (tcLinkMicPlayView != null && tcLinkMicPlayView.mPending) tcLinkMicPlayView.onResume();
        if (divergeViewUtils != null) divergeViewUtils.onResume();

        if (softKeyListener != null) {
            // The hidden flag is cleared 1000 ms after resume rather than at once. The null check
            // is repeated because the field can change before the runnable runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (softKeyListener != null) {
                        softKeyListener.setActivityHide(false);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (txcloudVideoView != null) txcloudVideoView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (txcloudVideoView != null) txcloudVideoView.onPause();
        if (giftviewLayout != null) giftviewLayout.onPause();
        if (shareVideoDialog != null && shareVideoDialog.isShowing()) shareVideoDialog.onPause();
        if (tcLinkMicPlayView != null && tcLinkMicPlayView.mPending)
            tcLinkMicPlayView.onPause();
        if (divergeViewUtils != null) divergeViewUtils.onPause();
        if (softKeyListener != null) softKeyListener.setActivityHide(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.muteAudioFocus(this, false);
        stopRecordAnimation();
        txcloudVideoView.onDestroy();
        stopPublish();
        unregisterReceiver(mReceiver);
        if (tcLinkMicPlayView != null) tcLinkMicPlayView.destroy();

        if (itcLivePlayListener != null) itcLivePlayListener = null;
        if (virtualHelper != null) virtualHelper.release();
        if (divergeViewUtils != null) divergeViewUtils.onDestroy();
        if (closeAppImage != null) closeAppImage.setBackground(null);

        // Listeners are detached so push and chat-room callbacks arriving after destroy no longer
        // reach this activity.
        livePushHelper.setOnLivePushListener(null);
        lpChatRoomMgr.removeMsgListener();
        lpChatRoomMgr.setOnLPChatRoomMessageListener(null);

        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            // LISTEN_NONE stops all phone-state callbacks to phoneListener.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
    }

    public void setLiveRoomCreated(String mTitle, int mLiveid, long mUid, int mMode, int isAnchor) {
        String title = setTitleEdit.getText().toString().trim();
        appDefault.getUserData();
        if (TextUtils.isEmpty(title)) {
            doToast("请输入直播标题");
            return;
        }
        // The count comes from TCUtils.getCharacterNum, not String.length(). Titles counting under
        // 4 by that measure are rejected.
        if (TCUtils.getCharacterNum(title) < 4) {
            doToast("直播标题最少为两个字");
            return;
        }
        if (AppUtils.containsEmoji(title)) {
            doToast("不支持表情输入");
            return;
        }

        if (!TCUtils.isNetworkAvailable(this)) {
            doToast("当前网络环境不能发布直播");
            return;
        }
        // mLastClickTime is updated even when a tap is rejected, so each tap restarts the 3000 ms
        // window. With taps at 0 s, 2 s and 4 s, only the first sends a request, because each
        // later tap comes within 3 s of the one before it.
        if ((0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 3000L)) { //防止多次‘重复点击’
            loadDialog.setLoadingMsg("加载中...");
            loadDialog.show();

            // A new room (mLiveid 0) resets the cached publisher record to this title with zero id
            // and duration before the request goes out.
            if (mLiveid == 0) { //初始化缓存数据
                appDefault.savePublisherData("", title, "", 0, 0L);
            }
            livePushHelper.getRoomCreated(title, mTitle, mLiveid, mUid, mMode, isAnchor, 0);
        }
        mLastClickTime = System.currentTimeMillis();
    }

    @Override
    public void onRoomCreatedListener(int tag, String msg, String dataJson, int isAnchor) {
        loadDialog.dismiss();

        String location = "";
        int newlive = 0;
        String Sepc = "";
        String Phone = "";
        String WeChat = "";

        try {
            if (tag == 0) {
                JSONObject jsonObject = new JSONObject(dataJson);
                publisherTitle = RegHelper.getJSONString(jsonObject, "name");
                publisherLiveid = RegHelper.getJSONInt(jsonObject, "liveid");
                serverUserId = RegHelper.getJSONInt(jsonObject, "uid");
                publisherAddtime = RegHelper.getJSONString(jsonObject, "addtime");
                publisherDefinition = RegHelper.getJSONInt(jsonObject, "definition");
                newlive = RegHelper.getJSONInt(jsonObject, "newlive");
                publisherGroupid = RegHelper.getJSONString(jsonObject, "GroupId");
                publisherMembernum = RegHelper.getJSONInt(jsonObject, "MemberNum");

            } else if (tag == 10) {
                JSONObject jsonObject = new JSONObject(dataJson);
                Sepc = RegHelper.getJSONString(jsonObject, "title");
                Phone = RegHelper.getJSONString(jsonObject, "phone");
                WeChat = RegHelper.getJSONString(jsonObject, "weixin");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure is turned into tag -1, so it falls through to the generic toast
            // branch. Fields already assigned in the tag 0 branch before the failure stay
            // assigned.
            tag = -1;
            // A null dataJson is reported as a network problem, and any other parse failure as a
            // JSON problem.
            msg = getResources().getString(dataJson == null ? R.string.network_exception : R.string.json_exception);
            WeChat = "";
        }
        if (tag == 0) { //创建房间正常
            String lbs_temp = setlbsText.getText().toString().trim();
            // The location is empty when the label still shows the failure text or the
            // placeholder, so neither string is stored as a city.
            publisherLocation = (lbs_temp.equals(getString(R.string.text_live_lbs_fail)) || lbs_temp.equals(getString(R.string.text_live_location))) ? "" : lbs_temp;
            // isAnchor 1 stops the preview here and hands the room to LivesEquipmentActivity, then
            // finishes this screen. Any other value stays here and continues through initData.
            if (isAnchor == 1) {
                txcloudVideoView.stopCameraPreview(true);
                Intent intentLive = new Intent(this, LivesEquipmentActivity.class);
                intentLive.putExtra("room_title", publisherTitle);
                intentLive.putExtra("user_id", publisherLiveid);
                intentLive.putExtra("user_uid", serverUserId);
                // This sends an empty location in the same cases where publisherLocation is
                // cleared.
                intentLive.putExtra("user_location", (lbs_temp.equals(getString(R.string.text_live_lbs_fail)) || lbs_temp.equals(getString(R.string.text_live_location))) ? location : lbs_temp);
                intentLive.putExtra("newlive", newlive);
                startActivity(intentLive);
                finish();

            } else {
                initData();
            }
        } else if (tag == 10) {
            // Tag 10 shows the server's notice with its contact phone and WeChat instead of
            // opening a room.
            standardNoticeDialog.setMessageContent(Sepc);
            standardNoticeDialog.setNoticePhone(Phone, new StandardNoticeDialog.OnPhoneCallListener() {
                @Override
                public void onCall(String phone) {
                    AppUtils.callPhone(LivePublishActivity.this, phone);
                }
            });
            standardNoticeDialog.setNoticeWechat(WeChat);
            standardNoticeDialog.show();
        } else {
            // Tag 2 sends the user to log in, and the server message is still shown.
            if (tag == 2) {
                startLoginRequest();
            }
            doToast(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the location request, and only the first result is checked. If
        // getMyLocation returns false, the label shows the failure text.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的地理位置",
                    LivePublishActivity.this)) {
                setlbsText.setText(getString(R.string.text_live_lbs_fail));
            }
        }
    }

    @Override
    public void onLocationChanged(int errorCode, double latitude, double longitude, String address) {
        if (errorCode == 0) {
            setlbsText.setText(address);
            TCUserInfoMgr.getInstance().setLocation(address, latitude, longitude, null);
        } else {
            setlbsText.setText(getString(R.string.text_live_lbs_fail));
        }
    }

    @Override
    public void onReceiveAppExit() {
        super.onReceiveAppExit();
        stopPublish();
        // The dialog is shown once, and only while a user is still logged in, so repeated exit
        // broadcasts do not stack it.
        if (!confirmDialog.isShowing() && appDefault.getUserData() != null) { //用户处于登录状态
            confirmDialog.setMessage("您的帐号已在其它设备登录");
            confirmDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A hidden setup layout means a broadcast is running, so it is closed
                    // properly. Otherwise the screen just finishes. The user data is cleared in
                    // both cases.
                    if (findViewById(R.id.setLiveLayout).getVisibility() == View.GONE) {
                        setPublisherClose();
                    } else {
                        finish();
                    }
                    appDefault.setUserData(null);
                }
            });
            confirmDialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(LivePublishActivity.this, LoginPage.class);
                    // The login page returns with request code 2.
                    startActivityForResult(intent, 2);

                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onGetUserList(int tag, JSONArray dataArr) {
        if (tag == 0 && dataArr != null && dataArr.length() > 0) {
            if (userListAdapter != null) {
                // More than 3 viewers widens the avatar list to 105 dp. Nothing here narrows it
                // again.
                if (dataArr.length() > 3) {
                    rvUserList.getLayoutParams().width = DensityUtil.dp2px(this, 105);
                }
                userListAdapter.changeDadaSource(dataArr);
            }
        }
    }

    public void stopRecordAnimation() {
        if (virtualHelper != null) virtualHelper.stopVirtual();
        if (mBroadcastHelper != null) {
            mBroadcastHelper.stopTimer();
            // mSecond is reset only when a timer exists, so a later start counts from zero.
            mSecond = 0;
        }
    }

    private void startRecordAnimation() {
        // The timer is created and started only while mBroadcastHelper is null. Later calls keep
        // the existing timer and only restart the virtual helper from the current mSecond.
        if (mBroadcastHelper == null) {
            mBroadcastHelper = new TimerHelper(1000, 1000, new TimerHelper.TimerProcessor() {
                @Override
                public void process() {
                    // This runs once per second. Elapsed seconds are saved with the live id only
                    // while the close screen is not shown.
                    mSecond++;
                    if (closeFrame.getVisibility() != View.VISIBLE) {
                        appDefault.savePublisherData(String.valueOf(publisherLiveid), mSecond);
                    }
                    // The view update is sent to mHnadler as message 2 rather than done in the
                    // timer callback.
                    Message msg = new Message();
                    msg.what = 2;
                    mHnadler.sendMessage(msg);
                }
            });
            mBroadcastHelper.startTimer();
        }
        if (virtualHelper != null) virtualHelper.startVirtual(mSecond);
    }

    public void stopPublish() {
        if (txcloudVideoView != null)
            txcloudVideoView.stopPlay(false);
    }

    //开启直播推流
    protected void startPublish(boolean bInitLVB) {
        // When restarting, the camera preview is stopped and rebound to the video view before
        // pushing. The first start skips this.
        if (!bInitLVB) {
            txcloudVideoView.getmTXLivePusher().stopCameraPreview(false);
            txcloudVideoView.setCameraPreview(txcloudVideoView.getVideoView());
        }

        // The pusher result code is only logged, and publishing continues whatever it returns.
        int pusherCode = txcloudVideoView.startPlay(mPushUrl);

        LogUtils.i("LivePublishActivity", "startPublish isFirst: " + bInitLVB + " pusherCode: " + pusherCode + " mPushUrl: " + mPushUrl);

    }

    private TCSimpleUserInfo getSimpleUserInfo() {
        UserData userData = appDefault.getUserData();
        // Nickname, name and head picture come from the push fields. Level, grade and role come
        // from the logged-in user data.
        return new TCSimpleUserInfo(mPushUsername, mPushNickname, mPushHeadPic, userData.getUserlevel(), userData.getGrade(), userData.getGradeicon(), LivePushHelper.getUserRole(userData), 0);
    }
}
