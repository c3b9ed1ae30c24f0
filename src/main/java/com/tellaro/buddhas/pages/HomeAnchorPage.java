/*
 * Shows one user's profile page by posting the serverUserId extra to the anchorHome endpoint and
 * filling the header, counters, intimacy grid, follow grid and a two-tab pager from the JSON
 * reply. onCreate hides every view that depends on that reply, builds the tab list, may start a
 * replay or live player according to startType, and then calls getHomeAnchorData. onHomeResult
 * shows those views only when flag is 0. The follow, add-intimacy and live-info actions each show
 * loadDialog, post a request and send both success and failure callbacks into one result handler;
 * in each handler flag 0 means success and flag 2 clears the stored login. The home load sets
 * fields such as attention, fansNum, qinjinzhi, qinjinzhi_my and qinjinzhi_balance, and the action
 * handlers then change them locally without reloading.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.OnLivePermissionsResult;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.IntimityAddDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.tools.FollowData;
import com.tellaro.buddhas.tools.IntimityData;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.WrapGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that keeps the profile state read by the last home load. Click handlers, the broadcast
 * receiver and the HTTP result callbacks read and update that state. Pages opened with
 * REQUEST_REFRESH reload the whole profile when they return RESULT_OK.
 */
public class HomeAnchorPage extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Login results reload the profile only when the login page returns RESULT_OK with a non-null
	 * intent.
	 */
	private static final int REQUEST_LOGIN = 1;
	/**
	 * Any page started with this code triggers a full reload through getHomeAnchorData when it
	 * returns RESULT_OK, whatever its intent holds.
	 */
	private static final int REQUEST_REFRESH = 2;
	
	/**
	 * Holds the actionType extra from the last HOME_ANCHOR_DYNAMIC_NUM broadcast. setItemMenu
	 * reads it when HOME_ANCHOR_VIDEO_NUM arrives, so the dynamic broadcast must come first to
	 * affect the tab choice. While it is 0, setItemMenu always picks the second tab.
	 */
	int dynamicSize = 0;
	
	ImageView headerImage = null;
	TextView appTitle = null;
	TextView followText = null;
	ImageView liveImage = null;
	ScrollableLayout scrollableLayout = null;
	HeadPortraitView headPortraitView = null;
	FrameLayout gradeFrame = null;
	ImageView gradeImage = null;
	TextView gradeText = null;
	TextView userName = null;
	TextView guanchanNum = null;
	TextView shanxinText = null;
	TextView userFamaiText = null;
	TextView msgText = null;
	TextView userIdiograph = null;
	FrameLayout intimityFrame = null;
	TextView myIntimityText = null;
	TextView hasIntimityText = null;
	TextView addIntimityText = null;
	LinearLayout itemLayout = null;
	LinearLayout fubiLayout = null;
	TextView fubiText = null;
	LinearLayout yuanliLayout = null;
	TextView yuanliText = null;
	LinearLayout renqiLayout = null;
	TextView renqiText = null;
	LinearLayout qinjinLayout = null;
	TextView qinjinText = null;
	LinearLayout abstractLayout = null;
	TextView userAbstractText = null;
	TextView abstractMoreTxet = null;
	LinearLayout intimityLayout = null;
	TextView intimityTitleText = null;
	TextView allIntimityText = null;
	TextView intimityNullText = null;
	WrapGridView intimityGridview = null;
	LinearLayout followLayout = null;
	TextView followTitleText = null;
	TextView allFollowText = null;
	TextView followNullText = null;
	WrapGridView followGridview = null;
	FrameLayout dynamicFrame = null;
	FrameLayout playbackFrame = null;
	ViewPager memuViewPager = null;
	ImageView loadImage = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * Registered in onCreate for three actions and unregistered in onDestroy, so it only acts
	 * while this activity exists.
	 */
	BaseBroadcastReceiver mReceiver = null;
	
	LoadingDialog loadDialog = null;
	IntimityAddDialog intimityDialog = null;
	
	MenuAdapter menuAdapter = null;
	/**
	 * Index 0 is the dynamic tab and index 1 is the replay tab. setMenuSelected and the
	 * dynamicFrame and playbackFrame click cases rely on this order.
	 */
	List<TabMenu> menulist = null;
	
	/**
	 * Both lists are replaced with new empty lists at the start of every onHomeResult, so entries
	 * from an earlier load never pile up.
	 */
	List<IntimityData> intimitylist = null;
	List<FollowData> followlist = null;
	
	App appDefault = null;
	/**
	 * Comes from the launching intent and defaults to 0. Value 1 starts a replay and value 2
	 * starts a live player in onCreate. Values 4 and 5 change the setLiveVideoClose code and
	 * play_type when live or replay video starts.
	 */
	int startType = 0;
	/**
	 * Id of the profile being shown. Wherever it equals the logged-in userid, the page takes its
	 * owner form: other titles, no follow or message button, and clickable counters.
	 */
	int serverUserId = 0;
	String nickname = "";
	String fubi_url = "";
	String yuanlizhi_url = "";
	int qinjinzhi = 0;
	String qinjinzhi_url = "";
	String renqi_url = "";
	String userAbstract = "";
	/**
	 * 1 when the viewer follows this profile. setFollowState sends the current value as the
	 * request flag, and onFollowBtnResult flips it on success.
	 */
	int attention = 0;
	int fansNum = 0;
	String cover = "";
	/**
	 * Built only when a home load reports live_status 1. liveImage, whose click plays it, is shown
	 * only in that case.
	 */
	LiveInfo liveInfo = null;
	/**
	 * Viewer's own intimacy count and spendable balance, shown by setIntimityViewShow. A
	 * successful add moves them by the same amount in opposite directions.
	 */
	int qinjinzhi_my = 0,qinjinzhi_balance = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any of the findViewById calls below, or they would
		// all return null.
		setContentView(R.layout.home_anchor_page);
		
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		appDefault = (App) getApplication();
		// One receiver handles three actions: closing on a video-close message, and the two count
		// broadcasts that choose the starting tab.
		mReceiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_UDERDATA_VIDEO_CLOSE);
		filter.addAction("HOME_ANCHOR_DYNAMIC_NUM");
		filter.addAction("HOME_ANCHOR_VIDEO_NUM");
		registerReceiver(mReceiver, filter);
		loadDialog = new LoadingDialog(this);
		intimityDialog = new IntimityAddDialog(this);
		
		startType = getIntent().getIntExtra("startType", 0);
		Bundle bundle = getIntent().getExtras();
		// Reads from getExtras, so the launching intent must carry extras; without them bundle is
		// null and this line throws.
		serverUserId = bundle.getInt("serverUserId", 0);
		
		ImageView backImage = (ImageView) findViewById(R.id.appBack);
		appTitle = (TextView) findViewById(R.id.appTitle);
		// Sets the title early from the current login. onHomeResult sets it again using the user
		// captured when the request was sent.
		appTitle.setText(appDefault.getUserData() != null && appDefault.getUserData().getUserid() == serverUserId
				? "我的主页" : "僧伽主页" );
		followText = (TextView) findViewById(R.id.appRightText);
		followText.setText("关注");
		headerImage = (ImageView) findViewById(R.id.headerImage);
		liveImage = (ImageView) findViewById(R.id.liveImage);
		scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
		headPortraitView = (HeadPortraitView) findViewById(R.id.headPortraitView);
		gradeFrame = (FrameLayout) findViewById(R.id.gradeFrame);
		gradeImage = (ImageView) findViewById(R.id.gradeImage);
		gradeText = (TextView) findViewById(R.id.gradeText);
		userName = (TextView) findViewById(R.id.userName);
		guanchanNum = (TextView) findViewById(R.id.guanchanNum);
		shanxinText = (TextView) findViewById(R.id.shanxinText);
		userFamaiText = (TextView) findViewById(R.id.userFamaiText);
		msgText = (TextView) findViewById(R.id.msgText);
		userIdiograph = (TextView) findViewById(R.id.userIdiograph);
		intimityFrame = (FrameLayout) findViewById(R.id.intimityFrame);
		myIntimityText = (TextView) findViewById(R.id.myIntimityText);
		hasIntimityText = (TextView) findViewById(R.id.hasIntimityText);
		addIntimityText = (TextView) findViewById(R.id.addIntimityText);
		itemLayout = (LinearLayout) findViewById(R.id.itemLayout);
		fubiLayout = (LinearLayout) findViewById(R.id.fubiLayout);
		fubiText = (TextView) findViewById(R.id.fubiText);
		yuanliLayout = (LinearLayout) findViewById(R.id.yuanliLayout);
		yuanliText = (TextView) findViewById(R.id.yuanliText);
		renqiLayout = (LinearLayout) findViewById(R.id.renqiLayout);
		renqiText = (TextView) findViewById(R.id.renqiText);
		qinjinLayout = (LinearLayout) findViewById(R.id.qinjinLayout);
		qinjinText = (TextView) findViewById(R.id.qinjinText);
		abstractLayout = (LinearLayout) findViewById(R.id.abstractLayout);
		userAbstractText = (TextView) findViewById(R.id.userAbstractText);
		abstractMoreTxet = (TextView) findViewById(R.id.abstractMoreTxet);
		intimityLayout = (LinearLayout) findViewById(R.id.intimityLayout);
		intimityTitleText = (TextView) findViewById(R.id.intimityTitleText);
		allIntimityText = (TextView) findViewById(R.id.allIntimityText);
		intimityNullText = (TextView) findViewById(R.id.intimityNullText);
		intimityGridview = (WrapGridView) findViewById(R.id.intimityGridview);
		followLayout = (LinearLayout) findViewById(R.id.followLayout);
		followTitleText = (TextView) findViewById(R.id.followTitleText);
		allFollowText = (TextView) findViewById(R.id.allFollowText);
		followNullText = (TextView) findViewById(R.id.followNullText);
		followGridview = (WrapGridView) findViewById(R.id.followGridview);
		dynamicFrame = (FrameLayout) findViewById(R.id.dynamicFrame);
		playbackFrame = (FrameLayout) findViewById(R.id.playbackFrame);
		memuViewPager = (ViewPager) findViewById(R.id.memuViewPager);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		// Every view that depends on the reply stays hidden until a successful onHomeResult shows
		// it, so a failed first load leaves only the header parts.
		gradeFrame.setVisibility(View.GONE);
		followText.setVisibility(View.GONE);
		liveImage.setVisibility(View.GONE);
		intimityFrame.setVisibility(View.GONE);
		msgText.setVisibility(View.GONE);
		itemLayout.setVisibility(View.GONE);
		abstractLayout.setVisibility(View.GONE);
		intimityLayout.setVisibility(View.GONE);
		followLayout.setVisibility(View.GONE);
		dynamicFrame.setVisibility(View.GONE);
		playbackFrame.setVisibility(View.GONE);
		memuViewPager.setVisibility(View.GONE);
		
		backImage.setOnClickListener(this);
		followText.setOnClickListener(this);
		liveImage.setOnClickListener(this);
		headPortraitView.userImage.setOnClickListener(this);
		addIntimityText.setOnClickListener(this);
		msgText.setOnClickListener(this);
		yuanliLayout.setOnClickListener(this);
		renqiText.setOnClickListener(this);
		qinjinLayout.setOnClickListener(this);
		userAbstractText.setOnClickListener(this);
		abstractMoreTxet.setOnClickListener(this);
		allIntimityText.setOnClickListener(this);
		allFollowText.setOnClickListener(this);
		dynamicFrame.setOnClickListener(this);
		playbackFrame.setOnClickListener(this);
		networkBttn.setOnClickListener(this);
		
		// The dialog passes back the anchor id and the text typed in. convertToInt turns text that
		// cannot be parsed into 0, and that value is still sent to setIntimityData.
		intimityDialog.setOnAddIntimityListener(new IntimityAddDialog.OnAddIntimityListener() {

			@Override
			public void onIntimityListener(int id, String text) {
				setIntimityData(id, ConvertUtil.convertToInt(text, 0));
			}
			
		});
		// Each tab fragment is created with the same startType and serverUserId so it loads
		// content for this profile.
		menulist = new ArrayList<TabMenu>();
		DynamicReleaseView dynamicFragement = new DynamicReleaseView();
		dynamicFragement = DynamicReleaseView.newInstance(1, startType, serverUserId);
		menulist.add(new TabMenu(0, "动态", 0, dynamicFragement));
		AnchorVideoView vrideoFragement = new AnchorVideoView();
		vrideoFragement = AnchorVideoView.newInstance(1, startType, serverUserId);
		menulist.add(new TabMenu(1, "回放", 0, vrideoFragement));
		// Keeps the tab highlight and the header's scroll target in step with the pager, whether
		// the page changed by a swipe or by setCurrentItem.
		memuViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setMenuSelected(position);
				// The header scrolls against the list of the selected tab. Without this line it
				// would keep following the page that was shown before.
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
			}
		});
		
		// startType 1 opens a replay right away, using the liveid and file_id extras, once live
		// permissions are granted. The profile still loads below it.
		if (startType == 1) {
			final int liveid = getIntent().getIntExtra("liveid", 0);
			final String file_id = getIntent().getExtras().getString("file_id");
			checkLivePermissions(new OnLivePermissionsResult() {

				@Override
				public void onPermissionsGranted() {
					Intent intent = new Intent(HomeAnchorPage.this, LiveReplayActivity.class);
					intent.putExtra("pusher_id", liveid);
					intent.putExtra("play_type", 1);
					intent.putExtra("cover_pic", TCUserInfoMgr.getInstance().getHeadPic());
					intent.putExtra("file_id", file_id);
					intent.putExtra("come_mode", 1);
					startActivityForResult(intent, REQUEST_REFRESH);
				}
				
			});
		} else if (startType == 2) {
			// Without a login this returns before getHomeAnchorData, so the page stays with its
			// data views hidden and sends no request.
			if (!App.isAppLogin()) {
				ToastUtils.showShort(R.string.app_login_account);
				return;
			}
			final int liveid = getIntent().getIntExtra("liveid", 0);
			final String groupid = getIntent().getExtras().getString("groupid");
			startLivePlayerActivityForResult(liveid, TCUserInfoMgr.getInstance().getHeadPic(), groupid, "", -1
					, startType == 5 ? 2 : 1, REQUEST_REFRESH);
		}
		// Runs for every startType except the startType 2 case without a login.
		getHomeAnchorData();
	}
	
	/**
	 * Picks the opening tab: the dynamic tab only when actionType is 0 and at least one dynamic
	 * was reported. Example: dynamicNum 3 with actionType 0 gives index 0; dynamicNum 3 with
	 * actionType 1, or dynamicNum 0 with any actionType, gives index 1.
	 */
	private void setItemMenu(int dynamicNum, int actionType) {
		int getIndex = 1;
		if (actionType == 0 && dynamicNum > 0) {
			getIndex = 0;
		}
		memuViewPager.setCurrentItem(getIndex);
		setMenuSelected(getIndex);
	}
	
	/**
	 * Highlights exactly one of the two tab frames. Any index other than 0 or 1 clears both.
	 */
	private void setMenuSelected(int index) {
		dynamicFrame.setSelected(index == 0);
		playbackFrame.setSelected(index == 1);
	}
	
	/**
	 * Tells the caller through RESULT_OK and the child extra that this page closed itself, so a
	 * caller that started it with REQUEST_REFRESH reloads too.
	 */
	private void setPageClose() {
		Intent intent = new Intent();
		intent.putExtra("child", true);
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onClick(View view) {
		// Read once per click. The follow, avatar, message and add-intimacy cases send a visitor
		// with no login to LoginPage with REQUEST_LOGIN, which reloads the page when login
		// succeeds.
		UserData userData = appDefault.getUserData();
		switch (view.getId()) {
		case R.id.appBack:
			setPageClose();
			finish();
			break;
		case R.id.appRightText://关注
			if (userData == null) {
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
				return;
			}
			setFollowState(attention);
			break;
		case R.id.userImage:
			if (userData == null) {
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
				return;
			}
			// Only the profile owner opens UseInfoPage from the avatar. For any other logged-in
			// viewer the tap does nothing.
			if (userData != null && userData.getUserid() == serverUserId) {
				startActivity(new Intent(this, UseInfoPage.class));
			}
			break;
		case R.id.liveImage://播放直播
			// liveInfo is null unless a load reported live_status 1, and startLivePlay returns at
			// once when it is null.
			startLivePlay(liveInfo, appDefault);
			break;
		case R.id.msgText://消息
			if (userData == null) {
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
				return;
			}
			Intent intent = new Intent(this, MessageContext.class);
			intent.putExtra("serverUserId", serverUserId);
			intent.putExtra("nickname", nickname);
			startActivity(intent);
			break;
		case R.id.addIntimityText://加亲近值
			if (userData == null) {
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
				return;
			}
			// Asks the server for the viewer's intimacy figure first. The add dialog is shown only
			// after that reply arrives.
			getIntimityAmount(serverUserId);
			break;
		case R.id.fubiLayout://福币说明
			comeToWebPage("福币说明", fubi_url, false, 0, 0);
			break;
		case R.id.yuanliLayout://愿力值说明
			comeToWebPage("愿力值说明", yuanlizhi_url, false, 0, 0);
			break;
		case R.id.renqiText://人气排行
			// Only the owner can open the fans list. The owner's counter also carries a suffix
			// that marks it as tappable.
			if (userData != null && userData.getUserid() == serverUserId) {
				Intent intents = new Intent(this, FansAnchorPage.class);
				intents.putExtra("serverUserId", serverUserId);
				startActivityForResult(intents, REQUEST_REFRESH);
			}
			break;
		case R.id.renqiLayout://人气说明
			comeToWebPage("人气值说明", renqi_url, false, 0, 0);
			break;
		case R.id.qinjinLayout://亲近值说明
			comeToWebPage("亲近值说明", qinjinzhi_url, false, 0, 0);
			break;
		case R.id.abstractMoreTxet:
		// Both the summary text and its more link open the same page, passing the full summary,
		// cover and nickname from the last load.
		case R.id.userAbstractText://查看全部
			Intent abstracIintent = new Intent(this, BuddhasBurefPage.class);
			abstracIintent.putExtra("pageType", 1);//介绍
			abstracIintent.putExtra("brife", userAbstract);
			abstracIintent.putExtra("ancthorid", serverUserId + "");
			abstracIintent.putExtra("briefCover", cover);//封面
			abstracIintent.putExtra("nickname", nickname);
			startActivityForResult(abstracIintent, REQUEST_REFRESH);
			break;
		case R.id.allIntimityText://亲近值
			Intent allIntimityintent = new Intent(this, IntimityAnchorMemberPage.class);
			allIntimityintent.putExtra("serverUserId", serverUserId);
			allIntimityintent.putExtra("intimityType", 2);
			allIntimityintent.putExtra("startType", startType);
			startActivityForResult(allIntimityintent, REQUEST_REFRESH);
			break;
		case R.id.allFollowText://关注
			Intent allFollowintent = new Intent(this, MyFollowPage.class);
			allFollowintent.putExtra("serverUserId", serverUserId);
			allFollowintent.putExtra("startType", startType);
			startActivityForResult(allFollowintent, REQUEST_REFRESH);
			break;
		case R.id.dynamicFrame://动态
			// Only moves the pager. The highlight then follows through onPageSelected.
			memuViewPager.setCurrentItem(0);
			break;
		case R.id.playbackFrame://回放
			memuViewPager.setCurrentItem(1);
			break;
		case R.id.networkBttn:
			// The retry button runs the full load again, which checks the network state once more.
			getHomeAnchorData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 跳转到web页面
	 * @param title
	 * @param url
	 * @param share
	 * @param id
	 * @param banner_closed
	 */
	private void comeToWebPage(String title, String url, boolean share
			, int id, int banner_closed) {
		// Every explanation link opens the web page with sharing off and ids 0. The URL comes from
		// the last home load, so it is an empty string before the first success.
		Intent intent = new Intent(this, WebViewPage.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("isshare", share);
		intent.putExtra("banner_closed", banner_closed);
		startActivityForResult(intent, REQUEST_REFRESH);
	}
	
	/**
	 * Time of the last live-image tap, used to drop taps that come within one second of the
	 * previous one.
	 */
	private long mLastClickTime = 0;
	/**
	 * 播放直播视频
	 * @param liveInfo
	 * @param app
	 */
	private void startLivePlay(LiveInfo liveInfo, App app) {
		// No live info means no live broadcast was reported, so the tap does nothing.
		if (liveInfo == null) {
			return; 
		}
		int millis = 1000;
		if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > millis) {
			// Type 0 is a live broadcast; any other type is treated as a replay.
			if (liveInfo.getType() == 0) {// 直播
				if (!App.isAppLogin()) {// 判断App是否登录
					ToastUtils.showShort(R.string.app_login_account);
					return;
				}
				// startType 4 and 5 store different close codes in App for live play, and both
				// store code 2 for a replay. The close-message broadcast later compares its
				// liveType against this page's startType.
				if (startType == 4) {
					app.setLiveVideoClose(1);
				}
				if (startType == 5) {
					app.setLiveVideoClose(3);
				}
				// Only startType 5 uses play type 2; every other start uses 1.
				int play_type = startType == 5 ? 2 : 1;
				startLivePlayerActivityForResult(liveInfo.getLiveid()
						, liveInfo.getFrontcover(), liveInfo.getGroupid(), liveInfo.getPlay_url()
						, liveInfo.getScreen_mode(), play_type, REQUEST_REFRESH);
			} else {// 回放
				if (startType == 4 || startType == 5) {
					app.setLiveVideoClose(2);
				}
				startLiveReplayActivityForResult(liveInfo.getLiveid(), liveInfo.getFrontcover(), liveInfo.getGroupid()
						, liveInfo.getFile_id(), liveInfo.getPlay_url(), liveInfo.getScreen_mode()
						, 1, REQUEST_REFRESH);
			}
		}
		mLastClickTime = System.currentTimeMillis();
	}
	
	/**获取个人主页信息协议*/
	private void getHomeAnchorData() {
		// The retry panel is visible exactly while there is no network. Returning here leaves the
		// loading image in its previous state.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if (!RegHelper.isNetwork(this)) {
			return;
		}
		
		// Starts the loading animation. onHomeResult stops showing it by clearing the drawable and
		// hiding the view on both success and failure.
		AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(animationDrawable);
		loadImage.setVisibility(View.VISIBLE);
		animationDrawable.start();
		
		JSONObject json = new JSONObject();
		// The user is captured now and passed to onHomeResult, so owner checks use the login that
		// made the request, not one that changed later.
		final UserData userData = appDefault.getUserData();
		try {
			// Without a login, userid and token are sent as empty strings; with one, userid goes
			// as a number.
			json.put("userid", userData == null ? "" : userData.getUserid());
			json.put("token", userData == null ? "" : userData.getToken());
			json.put("ancthorid", serverUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true,"/api.php?c=Homepage&a=anchorHome", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int flag, String msg, String jsonStr) {
				// Success and failure share one handler. Failure passes a null body, which the
				// handler never parses because flag is not 0.
				onHomeResult(flag, msg, jsonStr, userData);
			}

			@Override
			public void onHttpFail(int flag, String msg) {
				onHomeResult(flag, msg, null, userData);
			}
		});
	}

	/**
	 * Parses the reply into fields and locals when flag is 0. Any parse exception turns the result
	 * into flag -1 with a network or JSON error message, so a broken reply is shown like a failed
	 * request. The local guanchanNum hides the field of the same name, which is why the view is
	 * reached through this.guanchanNum below.
	 */
	private void onHomeResult(int flag, String msg, String json,  UserData userData) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		String photoUrl = "";
		String idiograph = "";
		String guanchanNum = "";
		String famai = "";
		
		int gradeicon = 0;
		int userlevel = 0;
		int gradeVal = 0;
		int usertype = 0;
		int messageNum = 0;
		int fubiNum = 0;
		int yuanlizhiNum = 0;
		int is_auth = 0;
		int avatarLight = 0;
		int live_status = 0;
		
		intimitylist = new ArrayList<IntimityData>();
		followlist = new ArrayList<FollowData>();
		if (flag == 0) {
			try {
				JSONObject object = new JSONObject(json);
				nickname = RegHelper.getJSONString(object, "nickname");
				userlevel = RegHelper.getJSONInt(object, "userlevel");
				gradeVal = RegHelper.getJSONInt(object, "grade");
				gradeicon = RegHelper.getJSONInt(object, "gradeicon");
				usertype = RegHelper.getJSONInt(object, "usertype");
				is_auth = RegHelper.getJSONInt(object, "is_auth");
				famai = RegHelper.getJSONString(object, "famai");
				photoUrl = RegHelper.getJSONString(object, "picurl");
				idiograph = RegHelper.getJSONString(object, "idiograph");
				userAbstract = RegHelper.getJSONString(object, "abstract");
				guanchanNum = RegHelper.getJSONString(object, "guanchan_number");
				cover = RegHelper.getJSONString(object, "cover");
				fubiNum = RegHelper.getJSONInt(object, "fubi");
				fubi_url = RegHelper.getJSONString(object, "fubi_url");
				yuanlizhiNum = RegHelper.getJSONInt(object, "yuanlizhi");
				yuanlizhi_url = RegHelper.getJSONString(object, "yuanlizhi_url");
				qinjinzhi = RegHelper.getJSONInt(object, "qinjinzhi");
				qinjinzhi_url = RegHelper.getJSONString(object, "qinjinzhi_url");
				renqi_url = RegHelper.getJSONString(object, "renqi_url");
				messageNum = RegHelper.getJSONInt(object, "messageNum");
				attention = RegHelper.getJSONInt(object, "attention");
				fansNum = RegHelper.getJSONInt(object, "fansNum");
				qinjinzhi_my = RegHelper.getJSONInt(object, "qinjinzhi_my");
				qinjinzhi_balance = RegHelper.getJSONInt(object, "qinjinzhi_balance");
				avatarLight = RegHelper.getJSONInt(object, "avatarLight");
				
				live_status = RegHelper.getJSONInt(object, "live_status");
				if (live_status == 1) {
					// getJSONObject throws when live_param is missing, and the catch then fails
					// the whole load, not just the live part.
					JSONObject jsonInfo = object.getJSONObject("live_param");
					int liveid = RegHelper.getJSONInt(jsonInfo, "liveid");
					String title = RegHelper.getJSONString(jsonInfo, "title");
					int uid = RegHelper.getJSONInt(jsonInfo, "uid");
					String jsonUsername = RegHelper.getJSONString(jsonInfo, "username");
					String jsonNickname = RegHelper.getJSONString(jsonInfo, "nickname");
					String headpic = RegHelper.getJSONString(jsonInfo, "headpic");
					String file_id = RegHelper.getJSONString(jsonInfo, "file_id");
					String frontcover = RegHelper.getJSONString(jsonInfo, "frontcover");
					int viewer_count = RegHelper.getJSONInt(jsonInfo, "viewer_count");
					String groupid = RegHelper.getJSONString(jsonInfo, "groupid");
					int type = RegHelper.getJSONInt(jsonInfo, "type");
					// The reply has no play type, so LiveInfo always gets an empty string here.
					String play_type = "";
					String play_url = RegHelper.getJSONString(jsonInfo, "play_url");
					String jsonCreateTime = RegHelper.getJSONString(jsonInfo, "create_time");
					String jsonGuanchanNumber = RegHelper.getJSONString(jsonInfo, "guanchan_number");
					int screen_mode = RegHelper.getJSONInt(jsonInfo, "screen_mode");
					liveInfo = new LiveInfo(liveid, title, uid, jsonUsername
							, jsonNickname, headpic, file_id, frontcover
							, viewer_count, groupid, type, play_type, play_url
							, jsonCreateTime, jsonGuanchanNumber, screen_mode);
				}
				
				JSONArray qinjinArray = new JSONArray(RegHelper.getJSONArrayText(object, "qinjinList"));
				for (int i = 0; i < qinjinArray.length(); i++) {
					JSONObject obj = qinjinArray.getJSONObject(i);
					int id = RegHelper.getJSONInt(obj, "id");
					// This local nickname hides the field, so the profile nickname read above
					// stays the same while the list is parsed.
					String nickname = RegHelper.getJSONString(obj, "nickname");
					int usertypeIntimity = RegHelper.getJSONInt(obj, "usertype");
					int userlevelIntimity = RegHelper.getJSONInt(obj, "userlevel");
					int grade = RegHelper.getJSONInt(obj, "grade");
					int gradeicons = RegHelper.getJSONInt(obj, "gradeicon");
					String picurl = RegHelper.getJSONString(obj, "picurl");
					int amount = RegHelper.getJSONInt(obj, "amount");
					String guanchan_number = RegHelper.getJSONString(obj, "guanchan_number");
					int liveid = RegHelper.getJSONInt(obj, "liveid");
					String groupid = RegHelper.getJSONString(obj, "groupid");
					String play_url = RegHelper.getJSONString(obj, "play_url");
					int screen_mode = RegHelper.getJSONInt(obj, "screen_mode");
					int intimityAvatarLight = RegHelper.getJSONInt(obj, "avatarLight");
					intimitylist.add(new IntimityData(id, nickname, usertypeIntimity, userlevelIntimity, grade, gradeicons
							, picurl, amount, guanchan_number, liveid, groupid, play_url, screen_mode, intimityAvatarLight));
				}
				
				JSONArray followArray = new JSONArray(RegHelper.getJSONArrayText(object, "attentionList"));
				for (int i = 0; i < followArray.length(); i++) {
					JSONObject obj = followArray.getJSONObject(i);
					int id = RegHelper.getJSONInt(obj, "id");
					String username = RegHelper.getJSONString(obj, "username");
					String nickname = RegHelper.getJSONString(obj, "nickname");
					int usertypeFollow = RegHelper.getJSONInt(obj, "usertype");
					String picurl = RegHelper.getJSONString(obj, "picurl");
					int userlevelFollow = RegHelper.getJSONInt(obj, "userlevel");
					int grade = RegHelper.getJSONInt(obj, "grade");
					int gradeicons = RegHelper.getJSONInt(obj, "gradeicon");
					int ispush = RegHelper.getJSONInt(obj, "ispush");
					String guanchan_number = RegHelper.getJSONString(obj, "guanchan_number");
					int liveid = RegHelper.getJSONInt(obj, "liveid");
					String groupid = RegHelper.getJSONString(obj, "groupid");
					String play_url = RegHelper.getJSONString(obj, "play_url");
					int screen_mode = RegHelper.getJSONInt(obj, "screen_mode");
					int followAvatarLight = RegHelper.getJSONInt(obj, "avatarLight");
					followlist.add(new FollowData(id, username, nickname, usertypeFollow
							, picurl, userlevelFollow, grade, gradeicons, ispush, guanchan_number
							, liveid, groupid, play_url, screen_mode, followAvatarLight));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Example: a malformed body gives the json_exception message, and a null body
				// gives network_exception. Either way the success branch below is skipped and the
				// message is shown as a toast.
				flag = -1;
				msg = getResources().getString(json == null ?
						R.string.network_exception : R.string.json_exception);
			}
		}
		if (flag == 0) {
			appTitle.setText(userData != null && userData.getUserid() == serverUserId
					? "我的主页" : "僧伽主页" );
			intimityTitleText.setText(userData != null && userData.getUserid() == serverUserId
					? "我的亲近弟子" : "亲近弟子" );
			followTitleText.setText(userData != null && userData.getUserid() == serverUserId
					? "我的关注" : "Ta的关注" );
			// The add-intimacy frame is hidden when the viewer is the owner, when the viewer's
			// usertype is 11, or when the profile grade is 10000. Otherwise it shows.
			intimityFrame.setVisibility((userData != null && (userData.getUserid() == serverUserId || userData.getUsertype() == 11)) 
					|| gradeVal == 10000 ? View.GONE : View.VISIBLE);
			msgText.setVisibility(userData != null && userData.getUserid() == serverUserId ? View.GONE : View.VISIBLE);
			// A grade of 10000 hides the counters row here and also both grids below.
			itemLayout.setVisibility(gradeVal == 10000 ? View.GONE : View.VISIBLE);
			// The live badge and its animated image appear only for live_status 1.
			liveImage.setVisibility(live_status == 1 ? View.VISIBLE : View.GONE);
			if (live_status == 1) {
				Glide.with(this).load(R.drawable.image_gif_liveon).into(liveImage);
			}
			headPortraitView.setBackdropShow(false);
			headPortraitView.setImageCover(avatarLight == 1);
			TCUtils.showCirclepicWithUrl(this, headPortraitView.userImage, photoUrl, R.drawable.head_photo_default);
			
			// A result of 0 or less means there is no badge resource, so the frame is hidden and
			// no image is set.
			gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(gradeicon) <= 0 ? View.GONE : View.VISIBLE);
			if (RegHelper.getGradeRectangle212Icon(gradeicon) > 0) {
				gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(gradeicon));
				gradeText.setText(RegHelper.getGradeRectangle212Values(gradeVal));
			}
			// The follow button is hidden on one's own page; elsewhere its text follows the
			// attention value from this load.
			followText.setVisibility(userData != null && userData.getUserid() == serverUserId ? View.GONE : View.VISIBLE);
			followText.setText(attention == 1 ? "已关注" : "关注" );
			userName.setText(nickname);
			// Writes to the view field, not the local string of the same name.
			this.guanchanNum.setText("观禅号："+guanchanNum);
			shanxinText.setText("善信："+fansNum);
			userFamaiText.setText(TextUtils.isEmpty(famai) ? "" : "法脉："+famai );
			userIdiograph.setText(TextUtils.isEmpty(idiograph) ? "暂无签名~" : idiograph);
			setIntimityViewShow();
			fubiText.setText(""+fubiNum);
			yuanliText.setText(""+yuanlizhiNum);
			// Example: fansNum 12 shows 12>> to the owner, which marks the counter as tappable,
			// and plain 12 to anyone else.
			renqiText.setText((userData != null && userData.getUserid() == serverUserId) ? fansNum + ">>" : fansNum + "");
			qinjinText.setText(""+qinjinzhi);
			abstractLayout.setVisibility(View.VISIBLE);
			userAbstractText.setText(userAbstract);
			
			// Each grid is shown and given a new adapter only when its list has entries and the
			// grade is not 10000. An empty list hides the section and leaves the old adapter in
			// place.
			intimityLayout.setVisibility(intimitylist.size() > 0 
					&& gradeVal != 10000 ? View.VISIBLE : View.GONE);
			if (intimitylist.size() > 0 && gradeVal != 10000) {
				IntimityAdapter intimityAdapter = new IntimityAdapter(LayoutInflater.from(this), intimitylist);
				intimityGridview.setAdapter(intimityAdapter);
			}
			followLayout.setVisibility(followlist.size() > 0 
					&& gradeVal != 10000 ? View.VISIBLE : View.GONE);
			if (followlist.size() > 0 && gradeVal != 10000) {
				FollowAdapter followAdapter = new FollowAdapter(LayoutInflater.from(this), followlist);
				followGridview.setAdapter(followAdapter);
			}
			dynamicFrame.setVisibility(View.VISIBLE);
			playbackFrame.setVisibility(View.VISIBLE);
			memuViewPager.setVisibility(View.VISIBLE);

			// The pager adapter is created only on the first successful load, so later reloads
			// keep the same tab fragments. The offscreen limit equals the tab count, so both tabs
			// stay alive.
			if (menuAdapter == null) {
				memuViewPager.setOffscreenPageLimit(menulist.size());
				menuAdapter = new MenuAdapter(this.getSupportFragmentManager(), menulist);
				memuViewPager.setAdapter(menuAdapter);
				// Sets the first tab as the scroll target right away, since onPageSelected does
				// not run for the page shown first.
				if (menulist.size() > 0)
					scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
			}
		} else {
			// Flag 2 clears the stored user and asks for a login with REQUEST_LOGIN, which reloads
			// the page when the login page returns RESULT_OK.
			if (flag == 2) {
				appDefault.setUserData(null);
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
			}
			doToast(msg);
		}
	}
	
	/**
	 * Shows the two intimacy counters from the fields. It is called after a load and after each
	 * successful add.
	 */
	private void setIntimityViewShow() {
		myIntimityText.setText("我的亲近值：" + qinjinzhi_my);
		hasIntimityText.setText("可用亲近值：" + qinjinzhi_balance);
	}

	class BaseBroadcastReceiver extends BroadcastReceiver {
	        
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // A close message with liveType 1 finishes this page only when it was opened with
	            // startType 4. Other pages ignore that close code.
	            if (intent.getAction().equals(App.MESSAGE_UDERDATA_VIDEO_CLOSE)) {
            		int liveType = intent.getExtras().getInt("liveType");
        			if (liveType == 1 && startType == 4)
        				finish();
	            }
	            if (intent.getAction().equals("HOME_ANCHOR_DYNAMIC_NUM")) {
	            	// Only stores the value. The tab switch waits for the replay-count broadcast.
	            	dynamicSize = intent.getExtras().getInt("actionType");
	            }
	            if (intent.getAction().equals("HOME_ANCHOR_VIDEO_NUM")) {
	            	int actionType = intent.getExtras().getInt("actionType");
	            	// Combines the stored dynamic value with this broadcast's actionType to pick
	            	// and highlight the opening tab.
	            	setItemMenu(dynamicSize, actionType);
	            }
	        }
	    }

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. After this the app is told that the first
		// fragment's messages changed.
		unregisterReceiver(mReceiver);
		appDefault.changedFragemtData("FragmentFirst", "MessageChanged");
	}
	
	/**设置用户关注/取消关注
	 * @param attention*/
	public void setFollowState(final int attention) {
		// The argument is the current follow state and is sent as the request flag; the handler
		// flips it only on success.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		// The dialog stays up until onFollowBtnResult dismisses it, whichever callback arrives.
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		final App app = appDefault;
		final UserData userData = app.getUserData();
		try {
			json.put("userid", userData == null ? "" : userData.getUserid());
			json.put("token", userData == null ? "" : userData.getToken());
			json.put("anchorid", serverUserId);
			json.put("flag", attention);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false,"/api.php?c=My&a=attention", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int flag, String msg, String jsonStr) {
				// Passes the attention value sent with the request so the handler flips that
				// value, not whatever the field holds when the reply comes back.
				onFollowBtnResult(flag, msg, jsonStr, app, serverUserId, attention);
			}

			@Override
			public void onHttpFail(int flag, String msg) {
				onFollowBtnResult(flag, msg, null, app, serverUserId, attention);
			}
		});
	}
	

	/**
	 * On success the state flips and the fan count moves with it. Example: attention 0 and fansNum
	 * 12 give attention 1 and 13; attention 1 and fansNum 12 give attention 0 and 11. App is told
	 * the new state for this anchor. The server's message is shown in both branches.
	 */
	public void onFollowBtnResult(int flag, String msg, String json, App app, int anchorId, final int attention) {
		loadDialog.dismiss();
		if (flag == 0) {
			doToast(msg);
			
			 this.attention = attention == 0 ? 1 : 0;
             fansNum = this.attention == 1 ? fansNum + 1 : fansNum - 1;
			
			followText.setText(this.attention == 1 ? "已关注" : "关注" );
			shanxinText.setText("善信："+fansNum);
			renqiText.setText((app.getUserData() != null && app.getUserData().getUserid() == anchorId) ? fansNum + ">>" : fansNum + "");
			app.updateFollowData(anchorId, this.attention);
		} else {
			doToast(msg);
			
			if (flag == 2) {
				app.setUserData(null);
				// Unlike the home load, this starts the login page without a request code, so
				// returning from it does not reload the profile.
				startActivity(new Intent(this, LoginPage.class));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both checks can run for one result; each request code reloads through getHomeAnchorData.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && intent != null) {
			getHomeAnchorData();
		}
		if (requestCode == REQUEST_REFRESH && resultCode == RESULT_OK) {
			getHomeAnchorData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back press event, not repeats from a held key. It closes the page
		// with the same result as the back image.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setPageClose();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 获取亲近值
	 * @param id 主播ID
	 */
	private void getIntimityAmount(int id) {
		// The anchor id is not sent; only the login fields are. The id is passed through to the
		// result handler to seed the dialog.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		final UserData userData = appDefault.getUserData();
		try {
			json.put("userid", userData == null ? "" : userData.getUserid());
			json.put("token", userData == null ? "" : userData.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false,"/api.php?c=Homepage&a=qinjinzhi", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int flag, String msg, String jsonStr) {
				// Both callbacks end in onIntimityGetResult, which dismisses the loading dialog.
				onIntimityGetResult(flag, msg, jsonStr, id);
			}

			@Override
			public void onHttpFail(int flag, String msg) {
				onIntimityGetResult(flag, msg, null, id);
			}
		});
	}

	/**
	 * The local qinjinzhi hides the field, so the figure read here only seeds the dialog and
	 * leaves the shown total unchanged.
	 */
	private void onIntimityGetResult(int flag, String msg, String json, int anchorId) {
		int qinjinzhi = 0;
		loadDialog.dismiss();
		if (flag == 0) {
			try {
				JSONObject object = new JSONObject(json);
				qinjinzhi = RegHelper.getJSONInt(object, "qinjinzhi");
			} catch (Exception e) {
				e.printStackTrace();
				flag = -1;
				msg = getResources().getString(json == null ?
						R.string.network_exception : R.string.json_exception);
			}
		}
		if (flag == 0) {
			// The dialog's listener, set in onCreate, sends the chosen amount through
			// setIntimityData.
			intimityDialog.setAddIntimityData(anchorId, qinjinzhi);
			intimityDialog.show();
		} else {
			if (flag == 2) {
				appDefault.setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(msg);
		}
	}
	
	/**
	 * 添加亲近值
	 * @param id 主播id
	 * @param amount 亲近值数字
	 */
	private void setIntimityData(int id, int amount) {
		// amount comes from the dialog text and is 0 when that text could not be parsed. It is
		// sent as given.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		// Dismissed in onIntimityResult after either callback.
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		final UserData userData = appDefault.getUserData();
		try {
			json.put("userid", userData == null ? "" : userData.getUserid());
			json.put("token", userData == null ? "" : userData.getToken());
			json.put("anchorid", id);
			json.put("amount", amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false,"/api.php?c=Homepage&a=qinjinzhiAdd", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int flag, String msg, String jsonStr) {
				onIntimityResult(flag, msg, jsonStr, id, amount);
			}

			@Override
			public void onHttpFail(int flag, String msg) {
				onIntimityResult(flag, msg, null, id, amount);
			}
		});
	}

	private void onIntimityResult(int flag, String msg, String json, int anchorId, int amount) {
		// The amount field is parsed only to confirm the reply is valid JSON; a parse error turns
		// a success into a failure message and leaves the counters unchanged.
		loadDialog.dismiss();
		int amountReturn = 0;
		if (flag == 0) {
			try {
				JSONObject object = new JSONObject(json);
				amountReturn = RegHelper.getJSONInt(object, "amount");
			} catch (Exception e) {
				e.printStackTrace();
				flag = -1;
				msg = getResources().getString(json == null ?
						R.string.network_exception : R.string.json_exception);
			}
		}
		// The shown total grows by the amount that was sent, not by amountReturn, and
		// qinjinzhi_my and qinjinzhi_balance move by the same amount. Example: total 50 with
		// amount 10 becomes 60, my count goes from 3 to 13, and the balance goes from 17 to 7.
		if (flag == 0) {
			doToast(msg);
			this.qinjinzhi+=amount;
			qinjinText.setText(""+ this.qinjinzhi);
			
			qinjinzhi_my+=amount;
			qinjinzhi_balance-=amount;
			setIntimityViewShow();
		} else {
			// Flag 2 clears the stored user and opens the login page without a request code, so no
			// reload follows.
			if (flag == 2) {
				appDefault.setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(msg);
		}
	}
	

	/**获取直播间信息并进入直播
	 * @param VChatRoomID 房间ID*/
	public void getLiveData(final int VChatRoomID) {
		// Used when a followed user in the grid is live. It fetches the room details first, then
		// starts the player.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("加载中...");
		loadDialog.show();
		
		final App app = appDefault;
		final UserData userData = app.getUserData();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userData == null ? "" : userData.getUserid());
			// Only userid and liveid are sent. A visitor with no login sends an empty userid.
			json.put("liveid", VChatRoomID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=initInfo", json, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int flag, String msg, String jsonStr) {
				onPlayerResult(flag, msg, jsonStr, VChatRoomID, app);
			}

			@Override
			public void onHttpFail(int flag, String msg) {
				onPlayerResult(flag, msg, null, VChatRoomID, app);
			}
		});
	}
	
	private void onPlayerResult(int flag, String msg, String json, int liveId, 
			App app) {
		// The loading dialog closes before the login check below, so a visitor with no login sees
		// only a toast.
		loadDialog.dismiss();
		String groupid = "";
		String play_url = "";
		String frontcover = "";
		int screen_mode = 0;
		if (flag == 0) {
			try {
				JSONObject object = new JSONObject(json);
				int play_status = RegHelper.getJSONInt(object, "play_status");//状态
				groupid = RegHelper.getJSONString(object, "groupid");//群组
				play_url = RegHelper.getJSONString(object, "play_url");
				frontcover = RegHelper.getJSONString(object, "picurl");
				screen_mode = RegHelper.getJSONInt(object, "screen_mode");
			} catch (Exception e) {
				e.printStackTrace();
				flag = -1;
				msg = getResources().getString(json == null ?
						R.string.network_exception : R.string.json_exception);
				// A failed parse resets screen_mode, although that value is only used on the
				// success path.
				screen_mode = 0;
			}
		}
		if (flag == 0) {
			// The login is checked after the room details arrive, so a visitor with no login still
			// sends the request.
			if (!App.isAppLogin()) {
				ToastUtils.showShort(R.string.app_login_account);
				return;
			}
			// Same close-code and play-type mapping as startLivePlay uses for live broadcasts.
			if (startType == 4) {
				app.setLiveVideoClose(1);
			}
			if (startType == 5) {
				app.setLiveVideoClose(3);
			}
			int play_type = startType == 5 ? 2 : 1;
			startLivePlayerActivityForResult(liveId, frontcover, groupid, play_url, 
					screen_mode, play_type, REQUEST_REFRESH);
		} else {
			doToast(msg);
		}
	}
	
	/**
	 * Serves the tab fragments from the shared menulist. getIconTab gives the tab strip the whole
	 * TabMenu. Returning POSITION_NONE from getItemPosition makes the pager rebuild every page
	 * whenever the adapter reports a data change.
	 */
	private class MenuAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {
		
		private List<TabMenu> menulist;
		
		public MenuAdapter(FragmentManager supportFragmentManager, List<TabMenu> menulist) {
			super(supportFragmentManager);
			// Holds the activity's own list, so the fragments written back in instantiateItem are
			// the ones onPageSelected passes to the scroll helper.
			this.menulist = menulist;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return menulist.get(position).menuTitle;
		}

		@Override
		public TabMenu getIconTab(int position) {
			return menulist.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return menulist.get(position).scrollFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated the pager re-attaches the fragment it restored and
			// does not call getItem; the tab then holds that one, and the shown tab's list is the
			// one the header scrolls against.
			menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
			if (position == memuViewPager.getCurrentItem()) {
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
			}
			return menulist.get(position).scrollFragment;
		}

		@Override
		public int getCount() {
			return menulist.size();
		}
		
		@Override  
	    public int getItemPosition(Object object) {  
	        // Marks every page as changed, so any notifyDataSetChanged call makes the pager
	        // rebuild them all.
	        return POSITION_NONE;  
	    }
		
	}
	
	/**
	 * Grid adapter for the intimacy list. getItem returns null and getItemId returns 0, so callers
	 * must read entries from the list itself.
	 */
	private class IntimityAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<IntimityData> intimitylist;
		public IntimityAdapter(LayoutInflater inflater, List<IntimityData> intimitylist) {
			this.inflater = inflater;
			this.intimitylist = intimitylist;
		}
		
		/**
		 * Replaces the list and redraws the grid without making a new adapter.
		 */
		public void updateGroupData(List<IntimityData> intimitylist) {
			this.intimitylist = intimitylist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return intimitylist.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Reuses recycled item views through the holder in the tag, so every bind must reset each
		 * field. Stale badge images and texts are only overwritten when a badge exists.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View itemView = convertView;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Inflated without a parent, so the layout's root parameters are not applied to
				// the item.
				itemView = inflater.inflate(R.layout.item_home_anchor_intimity, null);
				
				viewHolder.headPortraitView = (HeadPortraitView) itemView.findViewById(R.id.headPortraitView);
			    viewHolder.nameText = (TextView) itemView.findViewById(R.id.nameText);
			    viewHolder.gradeFrame = (FrameLayout) itemView.findViewById(R.id.gradeFrame);
			    viewHolder.gradeImage = (ImageView) itemView.findViewById(R.id.gradeImage);
			    viewHolder.gradeText = (TextView) itemView.findViewById(R.id.gradeText);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) itemView.getTag();
			}
			final IntimityData data = intimitylist.get(position);
			viewHolder.headPortraitView.setBackdropShow(false);
			viewHolder.headPortraitView.setImageCover(data.avatarLight == 1);
			TCUtils.showCirclepicWithUrl(HomeAnchorPage.this, viewHolder.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
			// The item's position is passed to the avatar view, so the grid order from the server
			// decides what each avatar shows.
			viewHolder.headPortraitView.setPositionShow(true, position);
			viewHolder.nameText.setText(data.nickname);
			viewHolder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(data.gradeicon) <= 0 ? View.GONE : View.VISIBLE);
			if (RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0) {
				viewHolder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(data.gradeicon));
				viewHolder.gradeText.setText(RegHelper.getGradeRectangle212Values(data.grade));
			}
			// A new listener is set on each bind so a recycled view opens the member for its
			// current entry.
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every intimacy entry opens the member page, whatever the user's type.
					Intent intent = new Intent(HomeAnchorPage.this, HomeMemberPage.class);
					intent.putExtra("serverUserId", data.id);
					intent.putExtra("startType", startType);
					startActivityForResult(intent, REQUEST_REFRESH);
				}
			});
			return itemView;
		}
		
		private class ViewHolder {
			HeadPortraitView headPortraitView;
		    TextView nameText;
		    FrameLayout gradeFrame;
		    ImageView gradeImage;
		    TextView gradeText;
		}
	}
	
	/**
	 * Grid adapter for the follow list. It uses the same recycling pattern as the intimacy adapter
	 * and adds a live badge and live-aware clicks.
	 */
	private class FollowAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<FollowData> followlist;
		public FollowAdapter(LayoutInflater inflater, List<FollowData> followlist) {
			this.inflater = inflater;
			this.followlist = followlist;
		}
		
		/**
		 * Replaces the list and redraws the grid without making a new adapter.
		 */
		public void updateGroupData(List<FollowData> followlist) {
			this.followlist = followlist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return followlist.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View itemView = convertView;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				itemView = inflater.inflate(R.layout.item_home_anchor_follow, null);
				
				viewHolder.headPortraitView = (HeadPortraitView) itemView.findViewById(R.id.headPortraitView);
			    viewHolder.nameText = (TextView) itemView.findViewById(R.id.nameText);
			    viewHolder.gradeFrame = (FrameLayout) itemView.findViewById(R.id.gradeFrame);
			    viewHolder.gradeImage = (ImageView) itemView.findViewById(R.id.gradeImage);
			    viewHolder.gradeText = (TextView) itemView.findViewById(R.id.gradeText);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) itemView.getTag();
			}
			final FollowData data = followlist.get(position);
			viewHolder.headPortraitView.setBackdropShow(false);
			viewHolder.headPortraitView.setImageCover(data.avatarLight == 1);
			TCUtils.showCirclepicWithUrl(HomeAnchorPage.this, viewHolder.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
			// The live badge shows for any entry with a positive live id, the same test the click
			// uses.
			viewHolder.headPortraitView.setLiveShow(data.liveid > 0);
			viewHolder.nameText.setText(data.nickname);
			viewHolder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(data.gradeicon) <= 0 ? View.GONE : View.VISIBLE);
			if (RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0) {
				viewHolder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(data.gradeicon));
				viewHolder.gradeText.setText(RegHelper.getGradeRectangle212Values(data.grade));
			}
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A live entry fetches room details and starts the player. Otherwise an entry
					// for a different user opens this page again for usertype 11, or the member
					// page for any other type. An entry that is not live and is the profile
					// already shown does nothing.
					if (data.liveid > 0) {//视频直播
						getLiveData(data.liveid);
					} else if (data.id != serverUserId) {
						if (data.usertype == 11) {
							Intent intent = new Intent(HomeAnchorPage.this, HomeAnchorPage.class);
							intent.putExtra("serverUserId", data.id);
							intent.putExtra("startType", startType);
							startActivityForResult(intent, REQUEST_REFRESH);
						} else {
							Intent intent = new Intent(HomeAnchorPage.this, HomeMemberPage.class);
							intent.putExtra("serverUserId", data.id);
							intent.putExtra("startType", startType);
							startActivityForResult(intent, REQUEST_REFRESH);
						}
					}
				}
			});
			return itemView;
		}
		/**
		 * Caches the item's child views so a recycled view skips findViewById.
		 */
		private class ViewHolder {
			HeadPortraitView headPortraitView;
		    TextView nameText;
		    FrameLayout gradeFrame;
		    ImageView gradeImage;
		    TextView gradeText;
		}
	}
}
