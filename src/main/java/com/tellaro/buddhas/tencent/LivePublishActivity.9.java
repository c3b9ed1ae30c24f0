package com.tellaro.buddhas.tencent;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.cjt2325.cameralibrary.util.CheckPermission;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.AdmixtureDialog;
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
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.Standard2Dialog;
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.dialog.StandardDialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.tellaro.buddhas.utils.MemberInUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.FubaoImageView;
import com.tellaro.common.LogUtils;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Anchor-side live page: gets a push URL, pushes the stream, retries on network loss, and runs the
 * chat room, link-mic and the many room dialogs.
 */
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
	String publisherTitle;
	String publisherLocation;

	TCLinkMicPublishView txcloudVideoView=null;
	TCLinkMicPlayView tcLinkMicPlayView=null;

	TextView setScreenText=null;
	TextView downTimeText=null;
	ImageView closeAppImage=null;
	FrameLayout closeFrame=null;
	TextView totalText=null,txtCloseAnchorName=null,membersText=null,attentionText=null,attentionCloseText=null;
	ImageView imgCloseAnchorAvatar=null;
	TextView timeText=null;

	LoadingDialog loadDialog = null;
	SelectEducationDialog selectLiveKinds=null;
	LiveMoreMenuDialog moreMenuDialog =null;
	AdmixtureDialog admixtureDialog=null;
	IssuanceNoticeDialog noticeDialog=null;
	UserInfoDialog userInfoDialog=null;
	LiveShareDialog liveShareDialog=null;
	LiveFBSendDialog fbSendDialog=null;
	LiveFBGivedDialog fbGivedDialog=null;
	LiveFBOpenDialog fbOpenDialog=null;
	LiveFBStatusDialog fbStatusDialog=null;
	LiveWebViewDialog webViewDialog=null;
	LiveDesireDialog desireDialog=null;
	LiveRankingDialog1 rankingDialog=null;
	LiveFieldGagDialog fieldGagDialog=null;
	LiveBlackListDialog blackListDialog=null;
	LinkMicListDialog linkDialog=null;
	LiveBeautyDialog beautyDialog=null;
	LiveModeDialog liveModeDialog=null;
	StandardDialog standardDialog=null;
	Standard2Dialog standard2Dialog=null;
	Standard3Dialog standard3Dialog=null;
	StandardNoticeDialog standardNoticeDialog=null;
	ShareVideoDialog shareVideoDialog=null;

	Handler mHandler = new Handler(Looper.getMainLooper());

	App appDefault=null;
	private LiveHandler mHnadler;
	LivePushHelper livePushHelper=null;
	DivergeViewUtils divergeViewUtils =null;
	MemberInUtils memberInUtils=null;
	MarqueeManager marqueeManager=null;

	CountDownTimer verifyTimer=null;
	LPChatRoomMgr lpChatRoomMgr=null;

	/**
	 * Number of push URL retries so far, capped at 3.
	 */
	int getPushUrl =0;
	int publisherMembernum;
	boolean isPageCover =false;
	String mPushUrl = "";
	/**
	 * Elapsed live time, formatted on the close summary.
	 */
	long mSecond=0;
	int publisherLiveid=0;
	int serverUserId=0;
	String mPushNickname ="";
	String mPushHeadPic ="";
	int usertype=0;
	int mAttentionNum=0;
	int mFobiTotal=0;
	CountDownTimer stopubTimer=null;

	public void setPublisherClose() {
		// Set first so the rest of the page can tell the close cover is shown.
		isPageCover =true;
		closeFrame.setVisibility(View.VISIBLE);
		txcloudVideoView.pause();

		// Read before stopPublish() and quitRoom() so the summary shows the elapsed time as it
		// stood when closing began.
		long currentSecond = mSecond;
		stopPublish();
		quitRoom();
		appDefault.savePublisherData("","","",-1,0);
		appDefault.setUserLive(false);
		stopRecordAnimation();
		closeAppImage.setBackgroundResource(R.drawable.ic_publisher_close_bg);
		if(livePushHelper!=null)livePushHelper.setPublisherCloseData(publisherLiveid);
		// Orientation is forced back to portrait only when setScreenText is not selected.
		if(!setScreenText.isSelected())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The link-mic play view is released here only while it is still pending.
		if(tcLinkMicPlayView.mPending)tcLinkMicPlayView.release();


		totalText.setText("总福币:" + String.format(Locale.CHINA, "%d", mFobiTotal));
		txtCloseAnchorName.setText(TCUtils.getLimitString(mPushNickname, 10));
		TCUtils.showCirclepicWithUrl(this, imgCloseAnchorAvatar, mPushHeadPic, R.drawable.head_photo_default);
		// A negative member count is shown as 0.
		membersText.setText(String.format(Locale.CHINA, "%d", publisherMembernum<0?0:publisherMembernum));
		timeText.setText(TCUtils.formattedTime(currentSecond));
		attentionText.setText(String.format(Locale.CHINA, "%d", mAttentionNum));
		// Only usertype 11 gets the alternative label for the count.
		attentionCloseText.setText(usertype==11?"善信人数":"关注人数");

		dismissAllDialog();
		if(divergeViewUtils !=null)divergeViewUtils.onDestroy();
		if(memberInUtils!=null)memberInUtils.onDestroy();

		if(marqueeManager!=null){
			marqueeManager.onDestroy();
			marqueeManager=null;
		}
		if(verifyTimer!=null)verifyTimer.cancel();
		if(stopubTimer!=null)stopubTimer.cancel();
		// Resource id 0 clears the icon.
		if (fubaoIconImage != null) fubaoIconImage.setMyImageResource(0);
	}

	/**
	 * Any new dialog field must be added here so that closing the page dismisses it too.
	 */
	public void dismissAllDialog(){
		AppUtils.dismissDialog(loadDialog);
		AppUtils.dismissDialog(selectLiveKinds);
		AppUtils.dismissDialog(moreMenuDialog);
		AppUtils.dismissDialog(admixtureDialog);
		AppUtils.dismissDialog(noticeDialog);
		AppUtils.dismissDialog(liveShareDialog);
		AppUtils.dismissDialog(fbSendDialog);
		AppUtils.dismissDialog(fbGivedDialog);
		AppUtils.dismissDialog(fbOpenDialog);
		AppUtils.dismissDialog(fbStatusDialog);
		AppUtils.dismissDialog(webViewDialog);
		AppUtils.dismissDialog(desireDialog);
		AppUtils.dismissDialog(rankingDialog);
		AppUtils.dismissDialog(fieldGagDialog);
		AppUtils.dismissDialog(blackListDialog);
		AppUtils.dismissDialog(linkDialog);
		AppUtils.dismissDialog(beautyDialog);
		AppUtils.dismissDialog(liveModeDialog);
		AppUtils.dismissDialog(userInfoDialog);
		AppUtils.dismissDialog(standardDialog);
		AppUtils.dismissDialog(standard2Dialog);
		AppUtils.dismissDialog(standard3Dialog);
		AppUtils.dismissDialog(standardNoticeDialog);
		AppUtils.dismissDialog(shareVideoDialog);
	}

	@Override
	public void onGetPusherUrlListener(int errCode, String message, final String groupId, final String pushUrl, String m1) {
		LogUtils.i("LivePublishActivity", "onGetPusherUrlListener errCode: " + errCode + " message: " + message);
		if(errCode == 0){
			mPushUrl = pushUrl;
			// A stored elapsed time is kept only when positive, so the timer resumes instead of
			// restarting at 0.
			if(appDefault.getPublisherTimes()>0){
				mSecond = appDefault.getPublisherTimes();
			}
			// Publishing starts here only while downTimeText is disabled.
			if(!downTimeText.isEnabled()){
				startRecordAnimation();
				startPublish(true);
			}
		}else{
			// At most 3 retries, 1 s apart, so at most 4 requests before giving up. The counter is
			// never reset in this class.
			if(this.getPushUrl <3){
				this.getPushUrl++;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skips the retry if the page is already closing.
						if (!isFinishing())livePushHelper.getPusherUrl(publisherLiveid,groupId,publisherTitle,mPushHeadPic,mPushNickname,mPushHeadPic,publisherLocation);
					}
				},1000);
			}else{
				// An empty groupId means room creation failed; otherwise only the push URL fetch
				// failed.
				showErrorAndQuit(TextUtils.isEmpty(groupId)?"创建直播房间失败,Error:":"拉取直播推流地址失败,Error:");
			}
		}
	}
	boolean isNet=true;
	FubaoImageView fubaoIconImage=null;
	/**
	 * Status reports with zero audio bitrate while the network was up.
	 */
	int audioBirateCount=0;
	@Override
	public void onLivePlayEvent(String code, int event, Bundle bundle) {
		LogUtils.e("LivePublishActivity", "onLivePlayEvent event: "+event+" playUrl: " + code);
		// Negative events are push errors; warnings and PUSH_EVT_PUSH_BEGIN are checked separately
		// below.
		if (event < 0) {
			if (event == TXLiveConstants.PUSH_ERR_NET_DISCONNECT) {
				// Message 3 carries the shown network speed in arg1; 0 marks the link as down.
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 0;
				mHnadler.sendMessage(msg);

				doToast("网络中断，请重试...");
				// Any running retry timer is cancelled first so only one retry loop exists.
				if (stopubTimer != null) {
					stopubTimer.cancel();
					stopubTimer = null;
				}
				if (stopubTimer == null) {
					// Over 180 s, every 5 s, publishing restarts when the network is up. That is
					// about 36 attempts until PUSH_EVT_PUSH_BEGIN cancels the timer.
					stopubTimer = new CountDownTimer(180000, 5000) {
						@Override
						public void onTick(long millisUntilFinished) {
							if (RegHelper.isNetwork(LivePublishActivity.this))
								startPublish(false);
						}

						@Override
						public void onFinish() {
							// If no push began in time, a non-cancelable dialog leaves closing the
							// page as the only way out.
							alertDialog.setMessage("网络连接失败，请重试...");
							alertDialog.setCancelable(false);
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setPublisherClose();
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}
					}.start();
				}
			} else if (event == TXLiveConstants.PUSH_ERR_OPEN_CAMERA_FAIL) {
				showErrorAndQuit("无法打开摄像头，需要摄像头权限");
			} else if (event == TXLiveConstants.PUSH_ERR_OPEN_MIC_FAIL) {
				showErrorAndQuit("无法打开麦克风，需要麦克风权限");
			} else {
				// Other errors report status 1, whereas status 0 is reported once pushing begins.
				livePushHelper.changeLiveStatus(publisherLiveid, 1);
				alertDialog.setMessage("推流错误:" + event + "_" + bundle.getString(TXLiveConstants.EVT_MSG));
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPublisherClose();
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
		if (event == TXLiveConstants.PUSH_WARNING_HW_ACCELERATION_FAIL) {
			LogUtils.d("LivePublishActivity", "当前机型不支持视频硬编码");
			txcloudVideoView.setHardwareAcceleration();
		} else if (event == TXLiveConstants.PUSH_WARNING_RECONNECT) {
			LogUtils.d("LivePublishActivity", "网络断连, 已启动自动重连 (自动重连连续失败超过三次会放弃)");
			// While false, status reports show speed 0 until pushing begins again.
			isNet=false;

			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHnadler.sendMessage(msg);
		}else if (event == TXLiveConstants.PUSH_WARNING_NET_BUSY) {
			doToast("您的网络不佳");
		}
		// This fires after every reconnect too, so the anchor-enter message is sent again each
		// time.
		if (event == TXLiveConstants.PUSH_EVT_PUSH_BEGIN) {
			isNet=true;
			if (stopubTimer != null) {
				stopubTimer.cancel();
				stopubTimer = null;
			}
			livePushHelper.changeLiveStatus(publisherLiveid,0);
			lpChatRoomMgr.sendAnchorEnterMessage(getSimpleUserInfo(), String.valueOf(publisherLiveid));
		}
	}
	@Override
	public void onLivePlayNetStatus(String m1, Bundle bundle) {
		LogUtils.d("LivePublishActivity", "onLivePlayNetStatus netstatus:" + bundle.getInt("VIDEO_WIDTH")+":"+bundle.getInt("VIDEO_HEIGHT"));
		// count status reports without audio while the network is up
		if(bundle.getInt("AUDIO_BITRATE")==0&&RegHelper.isNetwork(this)){
			audioBirateCount++;
		}
		// Every 60th silent report triggers a microphone check. The counter is not reset when
		// audio returns, so the 60 need not be consecutive.
		if(audioBirateCount%60==0&&audioBirateCount!=0){
			audioBirateCount=0;
			// From Lollipop on, RECORD_AUDIO is requested only if the record check fails. Older
			// versions just restart publishing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				if(CheckPermission.getRecordState() != 1)EasyPermissions.requestPermissions(this,"请打开录音权限",1130,Manifest.permission.RECORD_AUDIO);
			}else startPublish(false);
		}

		// Divides by 8, e.g. NET_SPEED 800 becomes 100.
		int cspeed = (bundle.getInt("NET_SPEED")) / 8;
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = isNet?cspeed:0;
		mHnadler.sendMessage(msg);
	}

	/**
	 * EasyPermissions runs this after request 1130 is granted. Publishing restarts only if the
	 * record check now passes.
	 */
	@AfterPermissionGranted(1130)
	private void VideoTask() {
		if(CheckPermission.getRecordState()==1){
			startPublish(false);
			doToast("已打开录音权限");
		}else{
			doToast("请点击始终打开录音权限，否则无法直播...");
		}
	}


	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// only the first denied permission decides the message
		Iterator<String> iterator = perms.iterator();
		if (iterator.hasNext()) {
			if(iterator.next().contains("RECORD_AUDIO")) {
				doToast("打开录音权限失败");
				return;
			}
			doToast("请打开推流相关权限");
		}
	}

	@Override
	public void onKickOutLinkMicMember(int type, String message) {
		// Only type 1 ends the link.
		if (type == 1) {
			switchPlayView();
			// The linked member's ids are read from tcLinkMicPlayView before release() is called
			// on it. The orientation flag is 1 when setScreenText is not selected, and the last
			// flag marks pure audio push.
			livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
					!setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);
			lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
					new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "主播已结束连麦"));
			tcLinkMicPlayView.release();
			txcloudVideoView.setVideoQuality(1, false, false);
		}
	}

	@Override
	public void onSwitchPlay(boolean isSwitch, TXCloudVideoView view) {
		switchPlayView();
	}
}
