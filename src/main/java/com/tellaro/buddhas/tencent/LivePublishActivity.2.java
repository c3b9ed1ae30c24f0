package com.tellaro.buddhas.tencent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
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
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.GlideCircleTransform;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecordedButton;
import com.tellaro.buddhas.widget.SpecialGiftView;
import com.tellaro.common.LogUtils;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.ugc.TXRecordCommon;

import java.lang.ref.WeakReference;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 直播发布
 */

public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
		View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
		LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener,
		LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener,
		LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
		LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener,
		IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener,
		LiveDesireDialog.OnLiveRankingListener, LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener,
		LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack,
		MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {

	private LiveHandler mHnadler;

	TCLinkMicPublishView txcloudVideoView = null;
	TCLinkMicPlayView tcLinkMicPlayView = null;
	TextView setlbsText = null;
	View vSelectKinds = null, vSelectKindView = null;

	TextView txtLiveKinds = null;

	ImageView setCameraImage = null;
	TextView txtLivePreview = null;
	LinearLayout setContentView = null;
	ImageView setUserImage = null;
	EditText setTitleEdit = null;
	View setLivesText = null;
	LinearLayout setButtonView = null;
	TextView setScreenText = null;

	FrameLayout containerFrame = null;
	View closePushImage = null;

	View vSharePicture = null;
	TextView txtShareTitle = null, txtShareContent = null;
	ImageView txtShareHeader = null;

	ImageView closeAppImage = null;

	FrameLayout closeFrame = null;
	TextView totalText = null, txtCloseAnchorName = null, txtCloseContent = null;

	ImageView imgCloseAnchorAvatar = null;
	TextView timeText = null;

	SpecialGiftView mSpecailGift = null;

	TextView membersText = null;
	TextView attentionText = null;
	TextView attentionCloseText = null;
	TextView msgText = null;
	TextView publishEndText = null;

	LoadingDialog loadDialog = null;
	AdmixtureDialog admixtureDialog = null;
	LiveBeautyDialog beautyDialog = null;
	LiveBeautyDialog.BeautyParams beautyParams = null;
	LiveModeDialog liveModeDialog = null;

	ShareVideoDialog shareVideoDialog = null;
	// 主播推流数据
	LiveModeDialog.ModeParams modeParams = new LiveModeDialog.ModeParams();

	App appDefault = null;
	LivePushHelper livePushHelper = null;
	RequestManager glideManager = null;
	LivePhoneStateListener phoneListener = null;
	PublisherBroadcastReceiver mReceiver = null;
	LPChatRoomMgr lpChatRoomMgr = null;

	int publisherLiveid = 0;
	String guanchan_number = "";
	String mPushNickname = "";

	View vRecordContent;
	TextView txtRecordTime, imgScreenshot, imgRecoredClose, txtRecordStatu;

	RecordedButton rbRecordVideo;//录制视频按钮

	private class PublisherBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(App.MESSAGE_PAGE_BACKGROUND)) {
				boolean isBackground = intent.getExtras().getBoolean("app_background");
				// Acts only when the app goes to the background and the activity is not finishing.
				// The push listener is then set back to this activity.
				if (isBackground && txcloudVideoView != null && !isFinishing()) {
					txcloudVideoView.setPushListener(LivePublishActivity.this);
				}
			}
		}

	}

	/**
	 * Static, and holds the pusher only through a WeakReference, so the listener registered with
	 * the system TelephonyManager keeps neither this activity nor the pusher alive.
	 */
	private static class LivePhoneStateListener extends PhoneStateListener {
		WeakReference<TXLivePusher> mPusher;

		public LivePhoneStateListener(TXLivePusher pusher) {
			mPusher = new WeakReference<>(pusher);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			TXLivePusher pusher = mPusher.get();
			// Pauses pushing while a call rings or is active and resumes on idle. TelephonyManager
			// reports the current state right after listen(), so resumePusher also runs once at
			// registration when no call is in progress.
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// A null pusher means it has already been released, and the event is then
					// ignored.
					if (pusher != null) pusher.resumePusher();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (pusher != null) pusher.pausePusher();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (pusher != null) pusher.pausePusher();
					break;
				default:
					break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isStatusBar = true;
		isDarkFont = false;
		isLiveShow = true;
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole time this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_publish_activity);
		appDefault = (App) this.getApplication();
		appDefault.setUserLive(true);
		mHnadler = new LiveHandler(this);
		mReceiver = new PublisherBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_PAGE_BACKGROUND);
		// Only MESSAGE_PAGE_BACKGROUND is delivered to this receiver.
		this.registerReceiver(mReceiver, filter);
		glideManager = Glide.with(this);
		livePushHelper = new LivePushHelper(this);
		livePushHelper.setOnLivePushListener(this);
		lpChatRoomMgr = LPChatRoomMgr.getInstance();
		lpChatRoomMgr.setOnLPChatRoomMessageListener(this);
		txcloudVideoView = findViewById(R.id.txcloudVideoView);
		tcLinkMicPlayView = findViewById(R.id.tcLinkMicPlayView);
		initView();
		UserData userData = appDefault.getUserData();
		// User types 10 and 11 get the same title length filter. Other types get none here.
		if (userData.getUsertype() == 10) {
			RegHelper.filterLength(this, setTitleEdit, 34, "标题长度不能超过17个字符", false, true, false, true);
		}
		if (userData.getUsertype() == 11) {
			RegHelper.filterLength(this, setTitleEdit, 34, "标题长度不能超过17个字符", false, true, false, true);
		}
		String path = userData.getUserphoto();
		glideManager.load(path).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.drawable.head_photo_default).transform(new CenterCrop(),
				new GlideCircleTransform(this)).into(setUserImage);
		// Location is requested only when permission is already granted. If the request cannot
		// start, the failure text is shown instead of a place.
		if (TCLocationHelper.checkLocationPermission(this)) {
			boolean succ = TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的地理位置", this);
			if (!succ) {
				setlbsText.setText(getString(R.string.text_live_lbs_fail));
			}
		}
		// These calls need beautyParams, which initView creates, so initView must run before them.
		// Moving initView later passes a null beauty setting.
		txcloudVideoView.setPushListener(LivePublishActivity.this);
		txcloudVideoView.setBeautyFilter(beautyParams);
		txcloudVideoView.setFilter(LiveBeautyDialog.getFilterBitmap(getResources(), AppUtils.getLiveFilterParam(this)));
		// 电话监听器
		phoneListener = new LivePhoneStateListener(txcloudVideoView.getmTXLivePusher());
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View view = findViewById(R.id.setLiveLayout);
		// Nothing is repositioned once the setup layout is hidden.
		if (view.getVisibility() == View.GONE)
			return;
		// Landscape maps to seat 1 and portrait to seat 0. Any other orientation value leaves the
		// layout as it is.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setViewSeat(1);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setViewSeat(0);
		}
	}

	private void initView() {
		setlbsText = (TextView) findViewById(R.id.setlbsText);
		vSelectKinds = findViewById(R.id.vSelectKinds);
		vSelectKindView = findViewById(R.id.vSelectKindView);
		txtLiveKinds = (TextView) findViewById(R.id.txtLiveKinds);

		setCameraImage = (ImageView) findViewById(R.id.setCameraImage);
		setContentView = (LinearLayout) findViewById(R.id.setContentView);
		txtLivePreview = (TextView) findViewById(R.id.txtLivePreview);
		setUserImage = (ImageView) findViewById(R.id.setUserImage);
		setTitleEdit = (EditText) findViewById(R.id.setTitleEdit);
		setLivesText = findViewById(R.id.setLivesText);
		setButtonView = (LinearLayout) findViewById(R.id.setButtonView);
		setScreenText = (TextView) findViewById(R.id.setScreenText);

		closeFrame = (FrameLayout) findViewById(R.id.closeFrame);
		closeAppImage = (ImageView) findViewById(R.id.closeAppImage);
		totalText = (TextView) findViewById(R.id.totalText);
		txtCloseAnchorName = (TextView) findViewById(R.id.txtCloseAnchorName);
		txtCloseContent = (TextView) findViewById(R.id.txtCloseContent);
		imgCloseAnchorAvatar = (ImageView) findViewById(R.id.imgCloseAnchorAvatar);
		timeText = (TextView) findViewById(R.id.timeText);

		mSpecailGift = (SpecialGiftView) findViewById(R.id.mSpecailGift);

		membersText = (TextView) findViewById(R.id.membersText);
		attentionText = (TextView) findViewById(R.id.attentionText);
		attentionCloseText = (TextView) findViewById(R.id.attentionCloseText);
		msgText = (TextView) findViewById(R.id.msgText);
		publishEndText = (TextView) findViewById(R.id.publishEndText);

		vRecordContent = findViewById(R.id.vRecordContent);
		txtRecordTime = (TextView) findViewById(R.id.txtRecordTime);
		imgScreenshot = (TextView) findViewById(R.id.imgScreenshot);
		txtRecordStatu = (TextView) findViewById(R.id.txtRecordStatu);
		rbRecordVideo = (RecordedButton) findViewById(R.id.rbRecordVideo);
		imgRecoredClose = (TextView) findViewById(R.id.imgRecoredClose);

		vSharePicture = findViewById(R.id.vSharePicture);
		txtShareTitle = (TextView) findViewById(R.id.txtShareTitle);
		txtShareContent = (TextView) findViewById(R.id.txtShareContent);
		txtShareHeader = findViewById(R.id.txtShareHeader);

		setTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the title is being edited the window pans instead of resizing, so the
				// preview layout keeps its size. Once focus leaves, resizing is restored.
				getWindow().setSoftInputMode(hasFocus ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams
						.SOFT_INPUT_ADJUST_RESIZE);
			}
		});

		// Both views must be selected before the dialogs below are created. The screen mode is
		// read from setScreenText.isSelected(), with selected giving 0, so both dialogs start in
		// mode 0.
		setCameraImage.setSelected(true);
		setScreenText.setSelected(true);

		loadDialog = new LoadingDialog(this);
		admixtureDialog = new AdmixtureDialog(this, !setScreenText.isSelected() ? 1 : 0);
		// Starting beauty and whitening levels come from the stored live settings.
		beautyParams = new LiveBeautyDialog.BeautyParams(AppUtils.getLiveBeautyParam(this), AppUtils.getLiveWhiteParam(this));
		beautyDialog = new LiveBeautyDialog(this);
		beautyDialog.setScreenMode(!setScreenText.isSelected() ? 1 : 0);
		beautyDialog.setLiveBeautyCallBack(beautyParams, this);
		liveModeDialog = new LiveModeDialog(this);
		liveModeDialog.setLiveModeCallBack(modeParams, this);

		txtLivePreview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		UserData userData = appDefault.getUserData();
		vSelectKinds.setVisibility(View.GONE);
		vSelectKindView.setVisibility(View.GONE);
		// The view stays visible when there is no user data or the user type is anything but 10.
		setLivesText.setVisibility((userData == null || userData.getUsertype() != 10) ? View.VISIBLE : View.GONE);
		// The previous title is restored only if the user has published before.
		if (appDefault.getPublisherTimes() > 0) {
			setTitleEdit.setText(appDefault.getPublisherTitle());
		}

		// The record button's maximum is 30 seconds, given in milliseconds to match the recorder's
		// progress values.
		rbRecordVideo.setMax(30 * 1000);
		rbRecordVideo.setNotMove(true);
		rbRecordVideo.setOnGestureListener(new RecordedButton.OnGestureListener() {
			@Override
			public void onLongClick() {
				// Recording is refused while a mic link is pending.
				if (tcLinkMicPlayView.mPending) {
					doToast("连麦过程中无法录制视频");
					return;
				}
				//两次点击间隔不能少于1000ms
				if (0 != lastClick && System.currentTimeMillis() - lastClick <= 1000) {
					doToast("点击太快了...");
					return;
				}
				//重置点击时间
				lastClick = System.currentTimeMillis();

				txtRecordTime.setVisibility(View.VISIBLE);
				rbRecordVideo.setSplit();
				// The file name carries the current millisecond time, so each recording gets its
				// own file.
				txcloudVideoView.getmTXLivePusher()
						.startRecord(PictureUtil
								.getExternalFilesDir(LivePublishActivity.this, Environment.DIRECTORY_MOVIES,
										"TXLP_" + System.currentTimeMillis() + ".mp4"));

				txcloudVideoView.getmTXLivePusher().setVideoRecordListener(new TXRecordCommon.ITXVideoRecordListener() {

					@Override
					public void onRecordEvent(int event, Bundle bundle) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordEvent var1: " + event + "  bundle: " + bundle);
					}

					@Override
					public void onRecordProgress(long progress) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordProgress progress: " + progress);
						if (!txtRecordStatu.getText().equals("松开停止录制")) {
							txtRecordStatu.setText("松开停止录制");
						}
						// progress is in milliseconds and is narrowed to int for formatting. 30000
						// ms at most fits easily.
						txtRecordTime.setText(AppUtils.formatTime((int) progress));
						rbRecordVideo.setProgress(progress);
					}

					@Override
					public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordComplete txRecordResult.retCode: " + txRecordResult.retCode + "  txRecordResult.descMsg: " + txRecordResult.descMsg + "  txRecordResult.coverPath: " + txRecordResult.coverPath + "  txRecordResult.videoPath: " + txRecordResult.videoPath);
						txtRecordTime.setVisibility(View.GONE);
						txtRecordStatu.setText("长按开始录制");
						// Clips under 5000 ms are discarded. The time text and button progress are
						// reset so the next press starts from zero.
						if (rbRecordVideo.getCurrentPro() < 5000) {
							Toast.makeText(LivePublishActivity.this, "录制时间少于5秒钟,请重新录制...", Toast.LENGTH_SHORT).show();
							txtRecordTime.setText("00:00");
							rbRecordVideo.setProgress(0);
							return;
						}
						// The nickname is cut to 8 for the share card.
						shareVideoDialog.setShareVideo(publisherLiveid, guanchan_number, TCUtils.getLimitString(mPushNickname, 8));
						shareVideoDialog.show(txRecordResult.videoPath, txRecordResult.coverPath);
						containerFrame.setVisibility(View.VISIBLE);
						closePushImage.setVisibility(View.VISIBLE);
						vRecordContent.setVisibility(View.GONE);
						rbRecordVideo.setProgress(0);
					}
				});
			}

			@Override
			public void onOver() {
				// Either way of ending the press stops recording. The result then arrives in
				// onRecordComplete above.
				txcloudVideoView.getmTXLivePusher().stopRecord();
			}

			@Override
			public void onLift() {
				txcloudVideoView.getmTXLivePusher().stopRecord();
			}

			@Override
			public void onClick() {

			}
		});
	}

	/**
	 * Time of the last accepted record press in milliseconds. It is 0 before any press.
	 */
	long lastClick;
}
