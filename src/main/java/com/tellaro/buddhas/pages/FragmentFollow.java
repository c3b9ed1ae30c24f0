/*
 * Shows a pull-to-refresh, paged feed of followed accounts: a header grid of current live streams,
 * then a list that mixes replay entries with posts carrying images, video or audio, each with
 * share, praise and comment actions. getFollowData posts the page request and onFollowResult
 * parses the live and dongtai arrays into livelist and datalist, which the two adapters render;
 * load_page, curr_page and syncObject keep overlapping requests and repeated results from being
 * applied twice. Row actions chain further requests: a suixiAction menu button goes through
 * WhetherOrNotGongYang, the rejoice dialog, setRejoiceData and onSubmitResult into a share dialog,
 * and every share runs getShareInfo twice, first to fetch share content and then to report
 * success. A broadcast receiver registered in initViews and removed in onDestroy does several
 * jobs: it patches viewer counts, removes or updates posts, and reloads the feed when login or
 * follow data changes.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.dialog.ShareSupportRejoiceDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.DynamicChildAdapter;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;
import com.tellaro.buddhas.tools.DynamicImageAdapter;
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DynamicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.AutoTextView;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.WrapLinearLayout;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosting the follow feed; getScrollableView hands its ListView to the ScrollAbleFragment
 * base.
 */
public class FragmentFollow extends ScrollAbleFragment {

	Activity baseActivity = null;
	App appDefault = null;
	BaseBroadcastReceiver mReceiver = null;
	/**
	 * Screen width in pixels, read in initViews; the 1080 default only holds before that. View
	 * sizes below are scaled from a 750-unit design width, e.g. 1080*126/750 = 181 px in integer
	 * math.
	 */
	int widthPixels = 1080;
	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	ImageView networkImage = null;
	TextView networkText = null;
	TextView networkBttn = null;

	/**
	 * Backing list of GroupAdapter. The adapter keeps this same reference, so in-place edits here
	 * appear once notifyDataSetChanged runs.
	 */
	List<GroupInfo> datalist = null;
	GroupAdapter mAdapter = null;
	/**
	 * True until the first feed response, success or failure, arrives; only the first request
	 * shows the full-page loading animation.
	 */
	boolean isFirst = true;
	int PAGE_FROM = 1;
	/**
	 * Pages start at PAGE_FROM (1). load_page is the page last requested and curr_page the last
	 * one applied, both 0 before any load. A refresh asks for page 1 and a load-more asks for
	 * curr_page + 1; curr_page only advances on a successful response, so a failed load-more
	 * retries the same page.
	 */
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	/**
	 * Handle of the in-flight feed request; it is disposed before each new request and in
	 * onDestroy.
	 */
	Disposable mDisposable;
	/**
	 * Lock taken both while a request is set up and while its result is applied, so the two never
	 * interleave.
	 */
	Object syncObject;
	/**
	 * Chooses what networkBttn does: 1 after the logged-out prompt opens LoginPage, 2 after the
	 * no-follows prompt calls App.changedFragemtData, and 0 does nothing. It is not reset when
	 * networkLayout hides again.
	 */
	int statusType = 0;

	LoadingDialog loadDialog = null;
	ImageShowDialog imageDialog = null;
	SharePageDialog sharePageDialog = null;
	IWillRejoiceDialog rejoiceDialog = null;
	ShareSupportRejoiceDialog shareDialog = null;
	CurrencyDialog chongzhiDialog = null;
	/**
	 * Id returned by the last successful rejoice submit; getShareInfo sends it as dynamic_id when
	 * no post is given (type 21). Stays -1 until a submit succeeds.
	 */
	int gongyang_id = -1;

	/**
	 * Set from the isdefault argument in initVariables; while true, the first initData call loads
	 * nothing and only clears the flag.
	 */
	boolean isAddFirst = true;
	View headerView = null;
	LinearLayout liveLayout = null;
	WrapGridView liveGridview = null;
	/**
	 * Header live entries from the latest response; rebuilt empty on every response and filled
	 * only on a refresh.
	 */
	List<LiveObject> livelist = null;
	LiveAdapter liveAdapter = null;

	/**
	 * Time of the last player launch from setLivePlay, used to ignore taps within 1000 ms of it.
	 */
	private long mLastClickTime = 0;
	/**
	 * Stores isdefault in the arguments bundle, which initVariables reads back; setForceLoad is a
	 * base-class setting applied before the fragment is attached.
	 */
	public static FragmentFollow newInstance(int isdefault) {
		FragmentFollow fragmentFollow = new FragmentFollow();
		Bundle bundle = new Bundle();
		bundle.putInt("isdefault", isdefault);
		fragmentFollow.setArguments(bundle);
		fragmentFollow.setForceLoad(true, 1000);
		return fragmentFollow;
	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not resolved against
		// container.
		View contentView = inflater.inflate(R.layout.fragment_follow,null);

		// datalist and syncObject are created before any request or broadcast can reach them.
		datalist = new ArrayList<GroupInfo>();
		syncObject = new Object();
		baseActivity = getActivity();
		appDefault = (App)baseActivity.getApplication();
		widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;

		// The receiver is registered on the activity here and unregistered in onDestroy; each
		// action added below maps to a branch in BaseBroadcastReceiver.onReceive.
		mReceiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
		filter.addAction(App.MESSAGE_TOKEN_CHANGED);
		filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
		filter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
		filter.addAction(App.MESSAGE_UPDATE_FOLLOW_DATA);
		baseActivity.registerReceiver(mReceiver, filter);

		// Each dialog is created once per view and reused by the row handlers and result callbacks
		// below.
		loadDialog = new LoadingDialog(baseActivity);
		imageDialog = new ImageShowDialog(baseActivity);
		sharePageDialog = new SharePageDialog(baseActivity);
		rejoiceDialog = new IWillRejoiceDialog(baseActivity);
		shareDialog = new ShareSupportRejoiceDialog(baseActivity);
		chongzhiDialog = new CurrencyDialog(baseActivity);

		refreshLayout = (TwinklingRefreshLayout) contentView.findViewById(R.id.refreshLayout);
		listView = (ListView) contentView.findViewById(R.id.listView);
		loadImage = (ImageView) contentView.findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) contentView.findViewById(R.id.dataLayout);
		dataImage = (ImageView) contentView.findViewById(R.id.dataImage);
		dataImage.setBackgroundResource(R.drawable.ic_go_fishing);
		dataText = (TextView) contentView.findViewById(R.id.dataText);
		networkLayout = (LinearLayout) contentView.findViewById(R.id.networkLayout);
		networkImage = (ImageView) contentView.findViewById(R.id.networkImage);
		networkText = (TextView) contentView.findViewById(R.id.networkText);
		networkBttn = (TextView) contentView.findViewById(R.id.networkBttn);

		LoadingHView loadingHView = new LoadingHView(baseActivity);
		refreshLayout.setHeaderView(loadingHView);
		refreshLayout.setFloatRefresh(false);
		LoadingView loadingView = new LoadingView(baseActivity);
		refreshLayout.setBottomView(loadingView);
		// Pull-down calls getFollowData(true), which reloads page 1 and replaces the feed; pull-up
		// calls getFollowData(false), which appends the next page.
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getFollowData(true);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getFollowData(false);
			}
		});

		// Second step of the rejoice flow: the dialog opened by onWhetherResult reports the
		// temple, entered name, amount and post id here, and setRejoiceData submits them.
		rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
			@Override
			public void onRejoiceListener(int temple_id, String realname, String amount, int faxian_dynamic_id) {
				setRejoiceData(temple_id, realname, amount, faxian_dynamic_id);
			}
		});
		shareDialog.setImageView(R.drawable.image_visit_success_share);
		// This dialog appears after a successful rejoice submit. Sharing from it passes no post,
		// so getShareInfo sends gongyang_id instead; choosing SMS sends no request.
		shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
			@Override
			public void onVisitListener(SHARE_MEDIA platform) {
				if (platform == SHARE_MEDIA.SMS){
					return;
				}
				getShareInfo(false,platform,null);

			}
		});
		
		// Recharge prompt that onSubmitResult shows on status 3; the negative button only
		// dismisses it and the positive one opens VoucherCenterPage.
		chongzhiDialog.setMessage("当前余额不足,充值才可以继续随喜供养\n请您去充值");
		chongzhiDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		chongzhiDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		chongzhiDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(baseActivity,VoucherCenterPage.class);
				startActivity(intent);
			}
		});
		
		// The action depends on which empty state getFollowData or onFollowResult configured last,
		// as recorded in statusType.
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusType == 1){
                    Intent loginIntent = new Intent(baseActivity, LoginPage.class);
                    startActivity(loginIntent);
                }
				if (statusType == 2){
					appDefault.changedFragemtData("FragmentFirst","FirstHot");
                }

			}
		});
        
		return contentView;
	}

	@Override
	public void initVariables(Bundle bundle) {
	    if (null != bundle){
			isAddFirst = (bundle.getInt("isdefault")==0);
        }
	}

	@Override
	protected void initData() {
		if (isAddFirst){
			isAddFirst = false;
		}else{
			getFollowData(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		baseActivity.unregisterReceiver(mReceiver);
		if (mDisposable != null){
			mDisposable.dispose();
		}
	}

	/**
	 * The header is inflated and added to the ListView once; later refreshes reuse it and only set
	 * a new LiveAdapter. The live section is hidden when the list is empty, so a refresh with zero
	 * live entries leaves just the feed below.
	 */
	private void addHeaderView(List<LiveObject> livelist){
		if (null == headerView){
			headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_fragment_follow,null);
			liveLayout = (LinearLayout) headerView.findViewById(R.id.liveLayout);
			liveGridview = (WrapGridView) headerView.findViewById(R.id.liveGridview);
			listView.addHeaderView(headerView);
		}
		liveLayout.setVisibility((livelist.size()>0?View.VISIBLE:View.GONE));
		liveAdapter = new LiveAdapter(LayoutInflater.from(baseActivity),livelist);
		liveGridview.setAdapter(liveAdapter);
	}

	/**
	 * refresh=true asks for page 1 and replaces the feed, false asks for curr_page + 1. Every
	 * early exit still finishes the matching refresh or load-more animation, so the layout does
	 * not keep spinning.
	 */
	private void getFollowData(boolean refresh){
		// Updated before the guards, so calls that exit early also record the time.
		lastRefreshTime = System.currentTimeMillis();
		// The method can run after the fragment is detached; views and resources are left
		// untouched then.
		if (!isAdded() || getActivity() == null) return;
		UserData userData = appDefault.getUserData();
		// Logged out: networkLayout is reused as a login prompt, and statusType 1 makes its button
		// open LoginPage.
		if (userData == null){
			networkLayout.setVisibility(LinearLayout.VISIBLE);
			networkLayout.setBackgroundColor(getResources().getColor(R.color.page_base_bg));
			networkImage.setBackgroundResource(R.drawable.ic_no_follow);
			networkText.setText("登录APP方可关注大师,了解动态~~~");
			networkBttn.setVisibility(View.VISIBLE);
			networkBttn.setText("立即登录");
			statusType = 1;
			if (refresh){
				refreshLayout.finishRefreshing();
			}else{
				refreshLayout.finishLoadmore();
			}
			return;
		}
		// With an empty feed, networkLayout becomes the offline notice when there is no network
		// and is hidden otherwise; with rows on screen it is left as is.
		if (datalist.size() <= 0){
			networkLayout.setVisibility(RegHelper.isNetwork(baseActivity)?LinearLayout.GONE:LinearLayout.VISIBLE);
		}
		if (!RegHelper.isNetwork(baseActivity)){
			if (refresh){
				refreshLayout.finishRefreshing();
			}else{
				refreshLayout.finishLoadmore();
			}
			return;
		}
		// The full-page animation runs only for the first request; onFollowResult hides it when
		// any result arrives.
		if (isFirst){
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
			loadImage.setImageDrawable(drawable);
			loadImage.setVisibility(View.VISIBLE);
			drawable.start();
		}
		synchronized (syncObject) {
			// Cancels the earlier feed request so its callback no longer arrives once a newer one
			// starts.
			if (mDisposable != null){
				mDisposable.dispose();
			}
			// Example: after pages 1 and 2 have been applied, curr_page is 2, so load-more asks
			// for page 3; a refresh always asks for page 1.
			load_page = refresh?PAGE_FROM:curr_page + 1;
			JSONObject postJson = new JSONObject();
			try{
				postJson.put("userid", userData == null ? "" : userData.getUserid());
				postJson.put("token", userData == null ? "" : userData.getToken());
				postJson.put("page", load_page);
			}catch (Exception exception){
				exception.printStackTrace();
			}
			// Both callbacks take syncObject before applying, so results are processed one at a
			// time and never while a new request is being prepared.
			mDisposable = HttpRequest.getInstance().executePost(false,"/api.php?c=FaxianDynamic&a=indexAttention", postJson, new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int status, String msg, String result) {
					synchronized (syncObject) {
						onFollowResult(status, msg, result, refresh);
					}
				}

				@Override
				public void onHttpFail(int status, String msg) {
					synchronized (syncObject) {
						onFollowResult(status, msg, null, refresh);
					}
				}
			});
		}
	}
	/**
	 * Applies one feed response. On refresh it clears datalist and rebuilds the header list, then
	 * it appends the parsed rows, finishes the layout animation and updates the empty state, the
	 * adapter and curr_page.
	 */
	private void onFollowResult(int status, String msg, String result, boolean refresh){
		if (!isAdded() || getActivity() == null) return;
		// The first response of any kind ends the full-page loading animation.
		if (isFirst){
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// Compares the load_page field, not the page the response was for. After a page is applied
		// curr_page equals load_page, so another result for it is dropped unless it is page 1;
		// e.g. load_page 3 and curr_page 3 give neither 1 nor 4, so it returns here.
		if (!(load_page == PAGE_FROM || load_page == curr_page + 1)){
			return;
		}

		// A new list on every response, so a load-more carries no live entries; only a refresh
		// hands it to addHeaderView.
		livelist = new ArrayList<LiveObject>();
		if (status == 0){
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonResult = new JSONObject(result);
					if (refresh){
						// A refresh replaces the feed; load-more rows are appended after it.
						datalist.clear();
						String live = RegHelper.getJSONArrayText(jsonResult,"live");
						JSONArray liveArray = new JSONArray(live);
						// Header entries are built with type 0, which setLivePlay treats as a live
						// stream and gates on login.
						for (int i=0;i<liveArray.length();i++){
							JSONObject liveItem = liveArray.getJSONObject(i);
							int liveid = RegHelper.getJSONInt(liveItem,"liveid");
							String name = RegHelper.getJSONString(liveItem,"name");
							int screen_mode = RegHelper.getJSONInt(liveItem,"screen_mode");
							int uid = RegHelper.getJSONInt(liveItem,"uid");
							String username = RegHelper.getJSONString(liveItem,"username");
							String nickname = RegHelper.getJSONString(liveItem,"nickname");
							String picurl = RegHelper.getJSONString(liveItem,"picurl");
							String file_id = RegHelper.getJSONString(liveItem,"file_id");
							String frontcover = RegHelper.getJSONString(liveItem,"frontcover");
							String groupid = RegHelper.getJSONString(liveItem,"groupid");
							String play_url = RegHelper.getJSONString(liveItem,"play_url");
							String title = RegHelper.getJSONString(liveItem,"title");
							int viewer_count = RegHelper.getJSONInt(liveItem,"viewer_count");
							String create_time = RegHelper.getJSONString(liveItem,"create_time");
							int avatarLight = RegHelper.getJSONInt(liveItem,"avatarLight");
							livelist.add(new LiveObject(liveid, name, screen_mode, uid, username, nickname, picurl, file_id, frontcover, groupid, play_url, title, viewer_count, create_time,0,avatarLight));
						}

					}
					//json_record截取字符串后保存，再转对象
					String json_record = RegHelper.getJSONArrayText(jsonResult, "dongtai");
					// bigtype 2 becomes a replay LiveObject with type 1 and bigtype 1 becomes a
					// DynamicGroupObject post; rows with any other bigtype are skipped and never
					// shown.
					JSONArray dataArray = new JSONArray(json_record);
					for (int i=0;i<dataArray.length();i++){
						JSONObject dataItem = dataArray.getJSONObject(i);
						int bigtype = RegHelper.getJSONInt(dataItem,"bigtype");
						if (bigtype == 2){
							int liveid = RegHelper.getJSONInt(dataItem,"liveid");
							String name = RegHelper.getJSONString(dataItem,"name");
							int screen_mode = RegHelper.getJSONInt(dataItem,"screen_mode");
							int uid = RegHelper.getJSONInt(dataItem,"uid");
							String username = RegHelper.getJSONString(dataItem,"username");
							String nickname = RegHelper.getJSONString(dataItem,"nickname");
							String picurl = RegHelper.getJSONString(dataItem,"picurl");
							String file_id = RegHelper.getJSONString(dataItem,"file_id");
							String frontcover = RegHelper.getJSONString(dataItem,"frontcover");
							String groupid = RegHelper.getJSONString(dataItem,"groupid");
							String play_url = RegHelper.getJSONString(dataItem,"play_url");
							String title = RegHelper.getJSONString(dataItem,"title");
							int viewer_count = RegHelper.getJSONInt(dataItem,"viewer_count");
							String create_time = RegHelper.getJSONString(dataItem,"create_time");
							int avatarLight = RegHelper.getJSONInt(dataItem,"avatarLight");
							datalist.add(new GroupInfo(bigtype,new LiveObject(liveid, name, screen_mode, uid, username, nickname, picurl, file_id, frontcover, groupid, play_url, title, viewer_count, create_time,1,avatarLight),null));
						}
						if (bigtype == 1){
							int faxian_dynamic_id = RegHelper.getJSONInt(dataItem,"faxian_dynamic_id");
							String content = RegHelper.getJSONString(dataItem,"content");
							int uid = RegHelper.getJSONInt(dataItem,"uid");
							int avatarLight = RegHelper.getJSONInt(dataItem,"avatarLight");
							String nickname = RegHelper.getJSONString(dataItem,"nickname");
							String picurl = RegHelper.getJSONString(dataItem,"picurl");
							int pic_type = RegHelper.getJSONInt(dataItem,"pic_type");
							int share_num = RegHelper.getJSONInt(dataItem,"share_num");
							int comment_num = RegHelper.getJSONInt(dataItem,"comment_num");
							int praise_num = RegHelper.getJSONInt(dataItem,"praise_num");
							int is_praise = RegHelper.getJSONInt(dataItem,"is_praise");
							int update_comment_num = RegHelper.getJSONInt(dataItem,"update_comment_num");
							String create_time = RegHelper.getJSONString(dataItem,"create_time");
							int user_identification = RegHelper.getJSONInt(dataItem,"user_identification");
							int redirect_type = RegHelper.getJSONInt(dataItem,"redirect_type");
							int temple_id = RegHelper.getJSONInt(dataItem,"temple_id");
							String type_name = RegHelper.getJSONString(dataItem,"type_name");
							int dynamic_manage = RegHelper.getJSONInt(dataItem,"dynamic_manage");
							int is_stick = RegHelper.getJSONInt(dataItem,"is_stick");
							String type_string = RegHelper.getJSONString(dataItem,"type_string");
							// pic_list holds plain strings whose meaning depends on pic_type:
							// image URLs for 0, video URL then cover for 1 and 2, and audio URL,
							// cover, title and duration for 3, as read by the set*ViewShow
							// methods.
							String pic_list_array = RegHelper.getJSONArrayText(dataItem,"pic_list");
							JSONArray picArray = new JSONArray(pic_list_array);
							List<String> pic_list = new ArrayList<String>();
							for (int j=0;j<picArray.length();j++){
								pic_list.add(picArray.getString(j));
							}
							// Each functionList entry becomes a menu button in setStatusMenu, and
							// its func value selects the action.
							String functionList_string = RegHelper.getJSONArrayText(dataItem,"functionList");
							JSONArray functionList = new JSONArray(functionList_string);
							List<FunctionObject> functionLists = new ArrayList<FunctionObject>();
							for (int k=0;k<functionList.length();k++){
								JSONObject functionItem = functionList.getJSONObject(k);
								String pic_url = RegHelper.getJSONString(functionItem,"pic_url");
								String func = RegHelper.getJSONString(functionItem,"func");
								functionLists.add(new FunctionObject(pic_url,func));
							}
							// Inline comments shown under the post; the commenter's id is read
							// from the userid key.
							String commentList_String = RegHelper.getJSONArrayText(dataItem,"commentList");
							JSONArray commentList = new JSONArray(commentList_String);
							List<DynamicChildObject> commentLists = new ArrayList<DynamicChildObject>();
							for (int m=0;m<commentList.length();m++){
								JSONObject itemChild = commentList.getJSONObject(m);
								int comment_item_avatarLight = RegHelper.getJSONInt(itemChild,"avatarLight");
								int comment_id = RegHelper.getJSONInt(itemChild,"comment_id");
								String comment_nickname = RegHelper.getJSONString(itemChild,"nickname");
								String comment_picurl = RegHelper.getJSONString(itemChild,"picurl");
								String comment_create_time = RegHelper.getJSONString(itemChild,"create_time");
								String comment_content = RegHelper.getJSONString(itemChild,"content");
								int to_uid = RegHelper.getJSONInt(itemChild,"to_uid");
								String to_name = RegHelper.getJSONString(itemChild,"to_name");
								int comment_uid = RegHelper.getJSONInt(itemChild,"userid");
								int comment_identification = RegHelper.getJSONInt(itemChild,"user_identification");
								commentLists.add(new DynamicChildObject(comment_id, comment_nickname, comment_picurl, comment_create_time, comment_content, to_uid, to_name,comment_uid,comment_identification,comment_item_avatarLight));
							}
							datalist.add(new GroupInfo(bigtype,null,new DynamicGroupObject(faxian_dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, pic_list, functionLists, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, commentLists,dynamic_manage,is_stick,type_string)));
						}
					}
					// Passes the raw count of entries in this page, skipped bigtypes included, to
					// the refresh layout.
					refreshLayout.finishData(dataArray.length());
				}
			}catch (Exception exception){
				exception.printStackTrace();
				// Any parse error turns the response into a failure with status -1, and the
				// resource message depends on whether result is null. Rows appended before the
				// error remain in datalist, but the adapter and curr_page are not updated.
				msg = getResources().getString((result == null) ? R.string.network_exception : R.string.json_exception);
				status = -1;
			}
		}
		if (refresh){
			refreshLayout.finishRefreshing();
		}else{
			refreshLayout.finishLoadmore();
		}
		// On success networkLayout becomes the no-follows prompt. It is visible only when datalist
		// is empty, and only then is statusType set to 2.
		if (status == 0){
			networkLayout.setVisibility((datalist.size()>0)?LinearLayout.GONE:LinearLayout.VISIBLE);
			networkLayout.setBackgroundColor(getResources().getColor(R.color.page_base_bg));
			networkImage.setBackgroundResource(R.drawable.ic_no_follow);
			networkText.setText("您没有关注~\n您要一直孤单寂寞冷?");
			networkBttn.setVisibility(View.VISIBLE);
			networkBttn.setText("马上关注");
			if (networkLayout.getVisibility() == LinearLayout.VISIBLE){
				statusType = 2;
			}
			if (refresh){
				addHeaderView(livelist);
			}
			// The adapter is created on the first successful response; later it receives the same
			// list and redraws.
			if (mAdapter == null){
				mAdapter = new GroupAdapter(LayoutInflater.from(baseActivity),datalist);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.updateGroupData(datalist);
			}
			// Only a successful response advances curr_page.
			curr_page = load_page;
		}else if(status == 2){
			appDefault.setUserData(null);
		}else{
			Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 进入直播或回放，启动跳转
	 */
	private void setLivePlay(LiveObject data) {
		// Header entries are type 0 and open the live player only when logged in; feed replays are
		// type 1 and open the replay player with file_id. Taps within 1000 ms of the last launch
		// are ignored, and a failed login check does not reset the timer.
		if (data == null) {
			return;
		}
		if (mLastClickTime == 0 || (System.currentTimeMillis() - mLastClickTime > 1000)) {
			if (data.type == 0) {
				if (!App.isAppLogin()) {
					ToastUtils.showShort(R.string.app_login_account);
					return;
				}
				//友盟统计直播入口
				AppUtils.onUmengEvent(getContext(), "live_entrance", "enter_name", "关注");
				startLivePlayerActivity(data.liveid, data.frontcover, data.groupid, data.play_url, data.screen_mode);
			} else {
				AppUtils.onUmengEvent(getContext(), "live_playback", "enter_name", "关注");
				startLiveReplayActivity(data.liveid, data.frontcover, data.groupid, data.file_id, data.play_url, data.screen_mode);
			}
			mLastClickTime = System.currentTimeMillis();
		}
	}
	//状态图文
	private void setStatusMenu(WrapLinearLayout menuWrapLayout, DynamicGroupObject data){
		menuWrapLayout.removeAllViews();
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(widthPixels*126/750, widthPixels*48/750);
		for (int i=0;i<data.functionList.size();i++){
			FunctionObject functionData = data.functionList.get(i);
			ImageView statusImage = new ImageView(baseActivity);
			statusImage.setLayoutParams(statusParams);
			TCUtils.showSquarepicWithUrl(baseActivity, statusImage, functionData.pic_url, R.drawable.item_base_transparent);
			menuWrapLayout.addView(statusImage);

			statusImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (appDefault.getUserData() == null){
						Intent loginIntent = new Intent(baseActivity, LoginPage.class);
						startActivity(loginIntent);
						return;
					}
					if (functionData.func.equals("suixiAction")){
						onUmentEvent("rejoice");
						WhetherOrNotGongYang(data.temple_id,data.dynamic_id);
					}else if (functionData.func.equals("applyAction")){
						onUmentEvent("sign_up");
						Intent intent = new Intent(baseActivity,IWantSignPage.class);
						intent.putExtra("faxian_dynamic_id",data.dynamic_id);
						intent.putExtra("temple_id",data.temple_id);
						startActivity(intent);
					}
				}
			});
		}
	}
	//多图查看
	private void setPicViewShow(WrapGridView picGridview, DynamicGroupObject data){
		picGridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP){
					setNextPage(data);
				}
				return false;
			}
		});
		if (data.pic_list.size() == 2 || data.pic_list.size() == 4){
			picGridview.setNumColumns(2);
			picGridview.setLayoutParams(new LinearLayout.LayoutParams(widthPixels*466/750, ViewGroup.LayoutParams.WRAP_CONTENT));
		}else{
			picGridview.setNumColumns((data.pic_list.size() == 1)?1:3);
			picGridview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * Opens the image viewer at the tapped index only once both storage permissions are granted;
	 * on denial it only shows a toast. Each pic_list URL becomes one ImageObject.
	 */
	private void setItemPicClick(DynamicGroupObject data, final int position){
		String permission[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		requestRuntimePermission(permission, new PermissionListener() {
			@Override
			public void onGranted() {
				List<ImageObject> imagelist = new ArrayList<ImageObject>();
				for (int i=0;i<data.pic_list.size();i++){
					imagelist.add(new ImageObject(data.pic_list.get(i),false,true));
				}
				imageDialog.setDataList(imagelist,position,0);
				imageDialog.show();
			}
			@Override
			public void onDenied(List<String> deniedPermission) {
				Toast.makeText(baseActivity,"请打开读写权限",Toast.LENGTH_SHORT).show();
			}
		});
	}
	//视频查看
	private void setVideoViewShow(ImageView videoCoverImage,DynamicGroupObject data){
		String video_url = "";
		String frontcover = "";
		for (int i=0;i<data.pic_list.size();i++){
			if (i == 0){
				video_url = data.pic_list.get(i);
			}
			if (i == 1){
				frontcover = data.pic_list.get(i);
			}
		}
		videoCoverImage.setLayoutParams(new FrameLayout.LayoutParams(widthPixels*464/750, widthPixels*348/750));
		TCUtils.showSquarepicWithUrl(baseActivity, videoCoverImage, frontcover, R.drawable.tencent_video_base_picture);
		Intent intent = new Intent(baseActivity,SimpleVideoPage.class);
		intent.putExtra("video_url",video_url);
		intent.putExtra("video_cover_url",frontcover);
		videoCoverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(intent);
			}
		});
	}
	//语音
	long lastClick = 0;
	/**
	 * Reads pic_list as audio URL, cover, title and duration; a shorter list leaves the rest
	 * empty. Tapping the frame opens WavePlayActivity with these values, the post text and id, and
	 * audio_type 1.
	 */
	private void setAudioViewShow(ImageView audioCoverImage, TextView audioTitleText, TextView audioDurationText, FrameLayout audioFrame, DynamicGroupObject data) {
		String content = data.content;
		String audio_url = "";
		String pic_url = "";
		String audio_text = "";
		String audio_time = "";
		for (int i = 0; i < data.pic_list.size(); i++) {
			if (i == 0) {
				audio_url = data.pic_list.get(i);
			}
			if (i == 1) {
				pic_url = data.pic_list.get(i);
			}
			if (i == 2) {
				audio_text = data.pic_list.get(i);
			}
			if (i == 3) {
				audio_time = data.pic_list.get(i);
			}
		}
		TCUtils.showSquarepicWithUrl(baseActivity, audioCoverImage, pic_url, R.drawable.tencent_video_base_picture);
		audioTitleText.setText(audio_text);
		audioDurationText.setText(audio_time);
		Intent intent = new Intent(baseActivity, WavePlayActivity.class);
		intent.putExtra("pic_url", pic_url);
		intent.putExtra("audio_url", audio_url);
		intent.putExtra("audio_text", audio_text);
		intent.putExtra("audio_time", audio_time);
		intent.putExtra("audio_content", data.content);
		intent.putExtra("dynamic_id", data.dynamic_id);
		intent.putExtra("audio_type",1);
		audioFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lastClick == 0 || (System.currentTimeMillis() - lastClick > 1000)) {
					startActivity(intent);
				}
				lastClick = System.currentTimeMillis();
			}
		});
	}


	/**
	 * Common route to DiscoverDynamicDetails for a post, reached by row, comment, text and
	 * image-grid taps; logged-out users go to LoginPage instead.
	 */
	public void setNextPage(DynamicGroupObject data){
		if (appDefault.getUserData() == null) {
			startActivity(new Intent(baseActivity, LoginPage.class));
			return;
		}
		Intent nextIntent = new Intent(baseActivity,DiscoverDynamicDetails.class);
		nextIntent.putExtra("faxian_dynamic_id",data.dynamic_id);
		nextIntent.putExtra("templeType",1);
		startActivity(nextIntent);
	}

	/**
	 * Renders datalist rows from one layout that holds both the replay card and the post body and
	 * toggles sections by bigtype. Rows are recycled, so each visibility and listener is set again
	 * on every call.
	 */
	class GroupAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<GroupInfo> grouplist;
		/**
		 * Expanded state per position, handed to ExpandableTextView so a recycled row shows the
		 * right expanded or collapsed text.
		 */
		private SparseBooleanArray mCollapsedStatus;
		
		public GroupAdapter(LayoutInflater mInflater, List<GroupInfo> lists){
			this.inflater = mInflater;
			this.grouplist = lists;

			mCollapsedStatus = new SparseBooleanArray();
		}
		/**
		 * Callers pass datalist itself, so this mainly triggers a redraw.
		 */
		public void updateGroupData(List<GroupInfo> collect){
			this.grouplist = collect;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return grouplist.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = inflater.inflate(R.layout.item_fragment_follow,null);
			}
			HeadPortraitView headPortraitView = (HeadPortraitView)convertView.findViewById(R.id.headPortraitView);
			TextView anchorText = (TextView) convertView.findViewById(R.id.anchorText);
			ImageView gradeImage = (ImageView) convertView.findViewById(R.id.gradeImage);
			TextView statusText = (TextView) convertView.findViewById(R.id.statusText);
			LinearLayout liveLayout = (LinearLayout) convertView.findViewById(R.id.liveLayout);
			CardView liveCardView = (CardView) convertView.findViewById(R.id.liveCardView);
			ImageView coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
			TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
			TextView viewsText = (TextView) convertView.findViewById(R.id.viewsText);
			ImageView liveOffImage = (ImageView) convertView.findViewById(R.id.liveOffIamge);
			FrameLayout audioFrame = (FrameLayout) convertView.findViewById(R.id.audioFrame);
			ImageView audioCoverImage = (ImageView) convertView.findViewById(R.id.audioCoverImage);
			TextView audioTitleText = (TextView) convertView.findViewById(R.id.audioTitleText);
			TextView audioDurationText = (TextView) convertView.findViewById(R.id.audioDurationText);
			TextView audioPlayText = (TextView) convertView.findViewById(R.id.audioPlayText);
			WrapLinearLayout menuWrapLayout = (WrapLinearLayout) convertView.findViewById(R.id.menuWrapLayout);
			LinearLayout dynamicLayout = (LinearLayout) convertView.findViewById(R.id.dynamicLayout);
			ExpandableTextView expandableTextView = (ExpandableTextView) convertView.findViewById(R.id.expandableTextView);
			CardView videoCardView = (CardView) convertView.findViewById(R.id.videoCardView);
			ImageView videoCoverImage = (ImageView) convertView.findViewById(R.id.videoCoverImage);
			WrapGridView picGridview = (WrapGridView) convertView.findViewById(R.id.picGridview);
			TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
			LinearLayout bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottomLayout);
			LinearLayout shareLayout = (LinearLayout) convertView.findViewById(R.id.shareLayout);
			TextView shareText = (TextView) convertView.findViewById(R.id.shareText);
			LinearLayout praiseLayout = (LinearLayout) convertView.findViewById(R.id.praiseLayout);
			ImageView praiseImage = (ImageView) convertView.findViewById(R.id.praiseImage);
			TextView praiseText = (TextView) convertView.findViewById(R.id.praiseText);
			FrameLayout commentFrame = (FrameLayout) convertView.findViewById(R.id.commentFrame);
			TextView commentText = (TextView) convertView.findViewById(R.id.commentText);
			TextView commentNumText = (TextView) convertView.findViewById(R.id.commentNumText);
			View commentView = convertView.findViewById(R.id.commentView);
			LinearLayout commentListLayout = (LinearLayout) convertView.findViewById(R.id.commentListLayout);
			WrapListView wrapListview = (WrapListView) convertView.findViewById(R.id.wrapListview);
			TextView childMText = (TextView) convertView.findViewById(R.id.childMText);
			
			final GroupInfo groupInfo = grouplist.get(position);
			// Replay row: the post-only sections are hidden and the card shows the cover, title,
			// viewer count and time.
			if (groupInfo.bigtype == 2) {
				gradeImage.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				liveLayout.setVisibility(View.VISIBLE);
				menuWrapLayout.setVisibility(View.GONE);
				dynamicLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				final LiveObject data = groupInfo.liveInfo;
				TCUtils.showSquarepicWithUrl(baseActivity, coverImage, data.frontcover, R.drawable.tencent_video_base_picture);
				TCUtils.showCirclepicWithUrl(baseActivity, headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
				anchorText.setText(data.nickname);
				viewsText.setText(data.viewer_count + "人已看");
				timeText.setText(data.create_time);
				liveOffImage.setVisibility(View.VISIBLE);
				titleText.setText(data.title);
				headPortraitView.setBackdropShow(false);
				headPortraitView.setImageCover(data.avatarLight == 1);
				// The profile page depends on the logged-in user's usertype (11 opens
				// HomeAnchorPage), not on the entry; either page gets the entry's uid.
				headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserData userData = appDefault.getUserData();
						if (userData == null){
							Intent loginIntent = new Intent(baseActivity,LoginPage.class);
							startActivity(loginIntent);
							return;
						}
						if (userData.getUsertype() == 11){
							Intent intent = new Intent(baseActivity,HomeAnchorPage.class);
							intent.putExtra("serverUserId",data.uid);
							startActivity(intent);
						}else{
							Intent intent = new Intent(baseActivity,HomeMemberPage.class);
							intent.putExtra("serverUserId",data.uid);
							startActivity(intent);
						}
					}
				});
				liveLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setLivePlay(data);
					}
				});
				// An empty listener replaces any post click left on a recycled view, so a tap on a
				// replay row outside the card does nothing.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			} else{
				// Post row: onFollowResult fills groupObject for every bigtype 1 entry.
				final DynamicGroupObject data = groupInfo.groupObject;
				statusText.setVisibility((TextUtils.isEmpty(data.type_name))?View.GONE:View.VISIBLE);
				liveLayout.setVisibility(View.GONE);
				menuWrapLayout.setVisibility(View.VISIBLE);
				dynamicLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);

				headPortraitView.setBackdropShow(false);
				headPortraitView.setImageCover(data.avatarLight == 1);
				TCUtils.showCirclepicWithUrl(baseActivity, headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
				anchorText.setText(data.nickname);
				// getMemberRole yields a drawable resource id, or 0 or less when no badge is
				// shown.
				gradeImage.setVisibility(RegHelper.getMemberRole(data.user_identification)>0?View.VISIBLE:View.GONE);
				if (RegHelper.getMemberRole(data.user_identification)>0){
					gradeImage.setImageResource(RegHelper.getMemberRole(data.user_identification));
				}
				timeText.setText(data.create_time);
				statusText.setText(data.type_name);
				// The function menu is shown and rebuilt only when the post has functions.
				menuWrapLayout.setVisibility((data.functionList.size()>0)?View.VISIBLE:View.GONE);
				if (data.functionList.size()>0){
					setStatusMenu(menuWrapLayout,data);
				}
				expandableTextView.setVisibility(TextUtils.isEmpty(data.content)?View.GONE:View.VISIBLE);
				if (!TextUtils.isEmpty(data.content)){
					expandableTextView.setText(data.content, mCollapsedStatus, position);
				}
				// pic_type picks the media block: 0 the image grid, 1 or 2 the video card, 3 the
				// audio frame; any other value hides all three. Each block is hidden again below
				// when pic_list is empty.
				videoCardView.setVisibility(((data.pic_type == 1)||(data.pic_type == 2)?View.VISIBLE:View.GONE));
                audioFrame.setVisibility(((data.pic_type == 3)?View.VISIBLE:View.GONE));
                picGridview.setVisibility(((data.pic_type==0)?View.VISIBLE:View.GONE));
                if (data.pic_type == 0){
                    picGridview.setVisibility((data.pic_list.size()>0)?View.VISIBLE:View.GONE);
                    if (data.pic_list.size()>0){
                        setPicViewShow(picGridview,data);
                        // A new adapter is built on every bind; its image click passes the tapped
                        // index on to setItemPicClick.
                        DynamicImageAdapter dynamicImageAdapter = new DynamicImageAdapter(baseActivity,data);
                        picGridview.setAdapter(dynamicImageAdapter);
                        dynamicImageAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject data, int position) {
                                setItemPicClick(data,position);
                            }
                        });
                    }
                }else if ((data.pic_type == 1)||(data.pic_type == 2)){
                    videoCardView.setVisibility((data.pic_list.size()>0)?View.VISIBLE:View.GONE);
                    if (data.pic_list.size()>0){
                        setVideoViewShow(videoCoverImage,data);
                    }
                }else if (data.pic_type == 3){
                    audioFrame.setVisibility((data.pic_list.size()>0)?View.VISIBLE:View.GONE);
                    if (data.pic_list.size()>0){
                        setAudioViewShow(audioCoverImage,audioTitleText,audioDurationText,audioFrame,data);
                    }
                }
				praiseImage.setSelected(data.is_praise==1);
				shareText.setText("分享("+data.share_num+")");
				praiseText.setText("赞("+data.praise_num+")");
				commentText.setText("评论("+data.comment_num+")");
				// The more-comments link appears only with more than three comments;
				// DynamicChildAdapter is built with 3 and this post.
				childMText.setVisibility((data.commentList.size()>3)?View.VISIBLE:View.GONE);
				// Badge hidden at 0; otherwise it shows update_comment_num.
				commentNumText.setVisibility((data.update_comment_num>0)?View.VISIBLE:View.GONE);
				commentNumText.setText(String.valueOf(data.update_comment_num));
				commentView.setVisibility((data.commentList.size()>0)?View.VISIBLE:View.GONE);
				commentListLayout.setVisibility((data.commentList.size()>0)?View.VISIBLE:View.GONE);
				wrapListview.setAdapter(new DynamicChildAdapter(baseActivity,null,3,data));
				wrapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						setNextPage(data);
					}
				});
				
				// The dialog's listener is replaced on each accepted click, so the chosen platform
				// shares this row's post through getShareInfo.
				shareLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUmentEvent("share");
						if (lastClick == 0 || (System.currentTimeMillis() - lastClick > 1000)) {
							sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
								@Override
								public void onItemShareListener(SHARE_MEDIA platform) {
									getShareInfo(false,platform,data);
								}
							});
							sharePageDialog.show();
						}

						lastClick = System.currentTimeMillis();
					}
				});
				// Needs login; setPraiseData sends the request and onPraiseResult flips the local
				// praise state.
				praiseLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUmentEvent("fabulous");
						if (appDefault.getUserData() == null){
							Intent loginIntent = new Intent(baseActivity,LoginPage.class);
							startActivity(loginIntent);
							return;
						}
						setPraiseData(data);
					}
				});
				commentFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUmentEvent("comment");
						setNextPage(data);
					}
				});
				// redirect_type picks the target: 1 opens temple details by temple_id, 2
				// HomeAnchorPage and 3 HomeMemberPage by uid; other values do nothing.
				headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appDefault.getUserData() == null){
							Intent loginIntent = new Intent(baseActivity,LoginPage.class);
							startActivity(loginIntent);
							return;
						}
						if (data.redirect_type == 1){
							Intent intent = new Intent(baseActivity,BuddhismDeatilsPage.class);
							intent.putExtra("tid",data.temple_id);
							startActivity(intent);
						}else if (data.redirect_type == 2){
							Intent intent = new Intent(baseActivity,HomeAnchorPage.class);
							intent.putExtra("serverUserId",data.uid);
							startActivity(intent);
						}else if (data.redirect_type == 3){
							Intent intent = new Intent(baseActivity,HomeMemberPage.class);
							intent.putExtra("serverUserId",data.uid);
							startActivity(intent);
						}
					}
				});

				childMText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setNextPage(data);
					}
				});
				expandableTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setNextPage(data);
					}
				});
				// A tap anywhere else on a post row opens its details.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setNextPage(data);
					}
				});
			}
			return convertView;
		}
	}
	/**
	 * 查询当前是否可以供养活动
	 */
	private void WhetherOrNotGongYang(final int temple_id,final int dynamic_id){
		// First step of the suixiAction flow: asks the server, with type 2 and the temple id,
		// whether to continue, and onWhetherResult opens the rejoice dialog on status 0. The post
		// id is passed through to that dialog.
		if (!RegHelper.isNetwork(baseActivity)){
			Toast.makeText(baseActivity,R.string.no_network,Toast.LENGTH_SHORT).show();
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		JSONObject postJson = new JSONObject();
		UserData userData = appDefault.getUserData();
		try {
			postJson.put("userid", userData.getUserid());
			postJson.put("token", userData.getToken());
			postJson.put("temple_id", temple_id);
			postJson.put("type", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false,"/api.php?c=Faxian&a=isCanGongyang", postJson, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int status, String msg, String result) {
				onWhetherResult(status,msg,result,temple_id,dynamic_id);
			}
			@Override
			public void onHttpFail(int status, String msg) {
				onWhetherResult(status,msg,null,temple_id,dynamic_id);
			}
		});
	}
	/**
	 * Status 0 opens rejoiceDialog for this temple and post with input range (1, 0). Status 2
	 * clears the user and opens LoginPage, and every non-zero status shows the server message.
	 */
	private void onWhetherResult(int status,String msg,String result,int temple_id,int faxian_dynamic_id){
		loadDialog.dismiss();
		if (status == 0){
			rejoiceDialog.setInputRange(1,0);
			rejoiceDialog.setRejoiceData(temple_id,faxian_dynamic_id);
			rejoiceDialog.show();
		}else{
			if (status == 2){
				appDefault.setUserData(null);
				Intent loginIntent = new Intent(baseActivity,LoginPage.class);
				startActivity(loginIntent);
			}
			Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 点赞或取消赞
	 */
	public void setPraiseData(final DynamicGroupObject data){
		// Always sends praise 1; onPraiseResult flips the local is_praise and takes the count from
		// the reply.
		loadDialog.show();
		JSONObject postJson = new JSONObject();
		UserData userData = appDefault.getUserData();
		try{
			postJson.put("userid",userData == null ? "" : userData.getUserid());
			postJson.put("token",userData == null ? "" : userData.getToken());
			postJson.put("faxian_dynamic_id", data.dynamic_id);
			postJson.put("praise", 1);
		}catch (Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false,"/api.php?c=FaxianDynamic&a=praiseDynamic", postJson, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int status, String msg, String result) {
				onPraiseResult(status,msg,result,data);
			}

			@Override
			public void onHttpFail(int status, String msg) {
				onPraiseResult(status,msg,null,data);
			}
		});
	}
	/**
	 * On success each post with the same dynamic_id has is_praise flipped and praise_num set to
	 * the returned num, which stays 0 when result is empty. data is the row's object held in
	 * datalist, so the toast check reads the flipped value: 0 shows a fixed notice and 1 the
	 * server message.
	 */
	public void onPraiseResult(int status,String msg,String result,DynamicGroupObject data){
		loadDialog.dismiss();
		int num = 0;
		if (status == 0){
			try{
				if (!TextUtils.isEmpty(result)){
					JSONObject jsonResult = new JSONObject(result);
					num = RegHelper.getJSONInt(jsonResult,"num");
				}
			}catch (Exception exception){
				exception.printStackTrace();
				msg = baseActivity.getResources().getString((result == null) ? R.string.network_exception : R.string.json_exception);
				status = -1;
			}
		}
		if (status == 0){
			for (GroupInfo groupInfo : datalist) {
				if (groupInfo.groupObject != null){
					if (groupInfo.groupObject.dynamic_id == data.dynamic_id){
						groupInfo.groupObject.is_praise = ((groupInfo.groupObject.is_praise == 0)?1:0);
						groupInfo.groupObject.praise_num = num;
					}
				}
			}
			mAdapter.updateGroupData(datalist);
			if (data.is_praise == 0){
				Toast.makeText(baseActivity,"您已赞过该动态",Toast.LENGTH_SHORT).show();
			}else if(data.is_praise == 1){
				Toast.makeText(baseActivity,msg,Toast.LENGTH_SHORT).show();
			}
		}else{
			// Status 2 clears the stored user and opens LoginPage before the message is shown.
			if (status == 2){
				appDefault.setUserData(null);
				Intent loginIntent = new Intent(baseActivity,LoginPage.class);
				startActivity(loginIntent);
			}
			Toast.makeText(baseActivity,msg,Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Share content from the last first-phase getShareInfo response.
	 */
	private String mShareTitle = "";
	private String mShareDescription = "";
	private UMImage mShareImage = null;
	private String mShareUrl = "";
	/**
	 * 得到分享title、描述
	 *  @param isShared 是否已经分享
	 */
	private void getShareInfo(final boolean isShared,final SHARE_MEDIA platform,final DynamicGroupObject data){
		// Runs twice per share. With isShared false it fetches title, description, icon and web
		// URL, and onShareResult opens the share sheet; once the platform reports success it runs
		// again with isShared true (is_success 1) and the returned num becomes the post's
		// share_num. With data it shares a post (type 16, its dynamic_id); without data it shares
		// the last rejoice (type 21, gongyang_id).
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		UserData userData = appDefault.getUserData();

		JSONObject shareJson = new JSONObject();
		try {
			shareJson.put("userid",userData == null?"":userData.getUserid());
			shareJson.put("ancthorid","");
			shareJson.put("type",(data != null)?16:21);
			shareJson.put("dynamic_id",(data != null)?data.dynamic_id:gongyang_id);
			shareJson.put("file_id","");
			shareJson.put("is_success",isShared?1:0);
			shareJson.put("shareto",RegHelper.getShareMeidia(platform));
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true,"/api.php?c=Share&a=fenxiang", shareJson, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(final int status, String msg, String result) {
				onShareResult(status,msg,result,isShared,platform,data);
			}
			@Override
			public void onHttpFail(final int status, String msg) {
				onShareResult(status,msg,null,isShared,platform,data);
			}
		});
	}
	private void onShareResult(int status,String msg,String result,boolean isShared,SHARE_MEDIA platform,DynamicGroupObject data){
		loadDialog.dismiss();
		int num = 0;
		String iconUrl = "";
		if (status == 0){
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonResult = new JSONObject(result);
					// The reporting phase needs only num; the fetching phase fills the share
					// fields.
					if (isShared){
						num = RegHelper.getJSONInt(jsonResult,"num");
					}else{
						mShareTitle = RegHelper.getJSONString(jsonResult,"title");
						mShareDescription = RegHelper.getJSONString(jsonResult,"description");
						iconUrl = RegHelper.getJSONString(jsonResult,"icon");
						mShareUrl = RegHelper.getJSONString(jsonResult,"weburl");
					}
				}
			}catch (Exception exception){
				exception.printStackTrace();
				msg = baseActivity.getResources().getString((result == null) ? R.string.network_exception : R.string.json_exception);
				status = -1;
			}
		}
		if (status == 0){
			if (!isShared){
				// Builds a web link card with the fetched thumbnail, title and description. The
				// ShareAction callback shows the outcome and, on success, starts the reporting
				// phase with the same post.
				mShareImage = new UMImage(baseActivity, iconUrl);
				UMWeb web = new UMWeb(mShareUrl);
				web.setTitle(mShareTitle);
				web.setThumb(mShareImage);
				web.setDescription(mShareDescription);

				new ShareAction(baseActivity)
						.withText(mShareTitle)
						.withMedia(mShareImage)
						.withMedia(web)
						.setPlatform(platform)
						.setCallback(new UMShareListener() {
							@Override
							public void onStart(SHARE_MEDIA share_media) {
							}

							@Override
							public void onResult(SHARE_MEDIA platform) {
								Toast.makeText(baseActivity, " 分享成功", Toast.LENGTH_SHORT).show();
								getShareInfo(true, platform, data);
							}

							@Override
							public void onError(SHARE_MEDIA platform, Throwable t) {
								String errorMsg = (t != null) ? " 分享失败啦\n" + t.getMessage() : " 分享失败啦";
								Toast.makeText(baseActivity, errorMsg, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {
								Toast.makeText(baseActivity, " 分享取消了", Toast.LENGTH_SHORT).show();
							}
						})
						.share();
			}else{
				// A rejoice share has no post whose count could change, so the reporting phase
				// ends here.
				if (data == null) return;
				for (GroupInfo groupInfo : datalist) {
					if (groupInfo.groupObject != null){
						if (groupInfo.groupObject.dynamic_id == data.dynamic_id){
							groupInfo.groupObject.share_num = num;
						}
					}
				}
				mAdapter.updateGroupData(datalist);
			}
		}else{
			Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(baseActivity).onActivityResult(requestCode,resultCode,data);
		LogUtils.d("result", "onActivityResult");
	}

	private PermissionListener mListener;
	/**
	 * Only missing permissions are requested, under request code 1; when none are missing
	 * onGranted runs at once. Only the latest listener is kept, so a second request before the
	 * first answer replaces the first callback.
	 */
	public void requestRuntimePermission(String[] permissions,PermissionListener listener){
		mListener = listener;
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions){
			if (ContextCompat.checkSelfPermission(baseActivity,permission) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(permission);
			}
		}
		if (!permissionList.isEmpty()){
			requestPermissions(permissionList.toArray(new String[permissionList.size()]),1);
		}else{
			mListener.onGranted();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1){
			if (grantResults.length > 0){
				List<String> deniedPermission = new ArrayList<>();
				for (int i=0;i<grantResults.length;i++){
					int grantResult = grantResults[i];
					String permission = permissions[i];
					if (grantResult != PackageManager.PERMISSION_GRANTED){
						deniedPermission.add(permission);
					}
				}
				if (deniedPermission.isEmpty()){
					if (mListener != null){
						mListener.onGranted();
					}
				}else{
					if (mListener != null){
						mListener.onDenied(deniedPermission);
					}
				}
			}
		}
	}
	/**
	 * 友盟统计
	 * @param eventType 事件名后缀
	 */
	public void onUmentEvent(String eventType){
		// Event name is buddhist_exchange_ followed by the suffix, e.g. share gives
		// buddhist_exchange_share.
		AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_"+eventType, "title", "动态");
	}
	/**
	 * 随喜
	 */
	public void setRejoiceData(int temple_id,String realname,String amount,int faxian_dynamic_id){
		// Third step of the rejoice flow: submits the name, amount, temple and post ids, and
		// onSubmitResult picks the next dialog from the returned status.
		if (!RegHelper.isNetwork(baseActivity)){
			Toast.makeText(baseActivity,R.string.no_network,Toast.LENGTH_SHORT).show();
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		JSONObject postJson = new JSONObject();
		UserData userData = appDefault.getUserData();
		try {
			postJson.put("userid", userData == null ? "" : userData.getUserid());
			postJson.put("token", userData == null ? "" : userData.getToken());
			postJson.put("temple_id", temple_id);
			postJson.put("realname", realname);
			postJson.put("amount", amount);
			postJson.put("faxian_dynamic_id", faxian_dynamic_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false,"/api.php?c=FaxianDynamic&a=suixiSubmit", postJson, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int status, String msg, String result) {
				onSubmitResult(status,msg,result);
			}
			@Override
			public void onHttpFail(int status, String msg) {
				onSubmitResult(status,msg,null);
			}
		});
	}
	public void onSubmitResult(int status,String msg,String result){
		loadDialog.dismiss();
		if (status == 0){
			try{
				if (!TextUtils.isEmpty(result)){
                    JSONObject jsonResult = new JSONObject(result);
                    // Kept for the follow-up share, which sends it when no post is given.
                    gongyang_id = RegHelper.getJSONInt(jsonResult,"gongyang_id");
                }
			}catch (Exception exception){
				exception.printStackTrace();
				status = -1;
				msg = getResources().getString((result==null)?R.string.network_exception:R.string.json_exception);
			}
		}
		// Status 0 opens the share dialog and status 3 the recharge prompt.
		if (status == 0){
            shareDialog.show();
		}else if(status == 3){
		    chongzhiDialog.show();
        }else{
			// Status 2 clears the stored user without opening LoginPage; every other failure only
			// shows the message.
			if (status == 2){
				appDefault.setUserData(null);
			}
			Toast.makeText(baseActivity,msg,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One feed row: bigtype 2 fills only liveInfo and bigtype 1 fills only groupObject, as built
	 * in onFollowResult.
	 */
	class GroupInfo{
		int bigtype;
		LiveObject liveInfo;
		DynamicGroupObject groupObject;

		public GroupInfo(int bigtype, LiveObject liveInfo, DynamicGroupObject groupObject) {
			this.bigtype = bigtype;
			this.liveInfo = liveInfo;
			this.groupObject = groupObject;
		}
	}

	/**
	 * Header grid of live streams. Its datalist field is separate from the fragment's datalist,
	 * and the receiver removes entries from it in place.
	 */
	private class LiveAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<LiveObject> datalist;

		public LiveAdapter(LayoutInflater mInflater,List<LiveObject> datalist){
			this.inflater = mInflater;
			this.datalist = datalist;
		}

		public void updateData(List<LiveObject> list){
			this.datalist = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			if (convertView == null){
				convertView = inflater.inflate(R.layout.item_follow_live,null);
			}
			HeadPortraitView headPortraitView = (HeadPortraitView) convertView.findViewById(R.id.headPortraitView);
			AutoTextView anchorText = (AutoTextView) convertView.findViewById(R.id.anchorText);
			TextView viewsText = (TextView) convertView.findViewById(R.id.viewsText);

			final LiveObject data = datalist.get(i);
			// Header avatars get a ring backdrop, while feed rows turn the backdrop off.
			headPortraitView.setBackdropImage(R.drawable.shape_circle_stroke_83ededed);
			headPortraitView.setImageCover(data.avatarLight == 1);
			TCUtils.showCirclepicWithUrl(baseActivity, headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
			anchorText.setText(data.nickname);
			viewsText.setText(data.viewer_count + "人观看");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLivePlay(data);
				}
			});
			return convertView;
		}
	}
	/**
	 * Shared by header entries (type 0, live) and feed replays (type 1), which setLivePlay tells
	 * apart.
	 */
	private class LiveObject {
		int liveid;
		String name;
		int screen_mode;
		int uid;
		String username;
		String nickname;
		String picurl;
		String file_id;
		String frontcover;
		String groupid;
		String play_url;
		String title;
		int viewer_count;
		String create_time;
		int type;
		int avatarLight;

		public LiveObject(int liveid, String name, int screen_mode, int uid, String username, String nickname, String picurl, String file_id, String frontcover, String groupid, String play_url, String title, int viewer_count, String create_time,int type,int avatarLight) {
			this.liveid = liveid;
			this.name = name;
			this.screen_mode = screen_mode;
			this.uid = uid;
			this.username = username;
			this.nickname = nickname;
			this.picurl = picurl;
			this.file_id = file_id;
			this.frontcover = frontcover;
			this.groupid = groupid;
			this.play_url = play_url;
			this.title = title;
			this.viewer_count = viewer_count;
			this.create_time = create_time;
			this.type = type;
			this.avatarLight = avatarLight;
		}
	}

	class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)){
				int liveid = intent.getIntExtra("liveid", 0);
				int viewer_count = intent.getIntExtra("viewer_count", 0);
				int live_type = intent.getIntExtra("live_type", 0); //live_type=1，表示类型（直播）
				// live_type 1 removes every header entry with this liveid; any other value updates
				// the viewer count of matching replay rows in the feed. A liveid of 0 is ignored
				// in both cases.
				if (live_type == 1){
					if (liveid == 0 || liveAdapter == null || liveAdapter.datalist.size() <= 0) return;
					List<LiveObject> headerList = liveAdapter.datalist;
					// Iterates backwards so that removing an entry does not skip the one after it.
					for (int i=headerList.size()-1;i>=0;i--){
						LiveObject liveObject = headerList.get(i);
						if (liveid == liveObject.liveid){
							headerList.remove(liveObject);
						}
					}
					liveAdapter.updateData(headerList);
				}else{
					if (liveid == 0 || datalist == null || datalist.size() <= 0) return;
					for (GroupInfo groupInfo : datalist) {
						if (groupInfo.liveInfo != null){
							if (liveid == groupInfo.liveInfo.liveid){
								groupInfo.liveInfo.viewer_count = viewer_count;
							}
						}
					}
					mAdapter.updateGroupData(datalist);
				}
			}
			if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED) || intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_DATA) || intent.getAction().equals(App.MESSAGE_UPDATE_FOLLOW_DATA)){
				// Login, new-post and follow changes reload page 1 through the refresh layout,
				// whose listener from initViews calls getFollowData(true).
				refreshLayout.startRefresh();
			}
			if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)){
				if (datalist == null || datalist.size() <= 0) return;
				int faxian_dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
				int updateType = intent.getExtras().getInt("updateType");
				// updateType 1 deletes the post with this id. Any other value copies the counts,
				// praise state and comments from dynamicJson into it and clears its badge count.
				if (updateType == 1){
					// Backwards for the same reason as the header removal: a removal does not skip
					// the next row.
					for (int i=datalist.size()-1;i>=0;i--){
						GroupInfo groupInfo = datalist.get(i);
						if (groupInfo.groupObject != null){
							if (groupInfo.groupObject.dynamic_id == faxian_dynamic_id){
								datalist.remove(groupInfo);
							}
						}
					}
					if (mAdapter != null){
						mAdapter.updateGroupData(datalist);
					}
				}else{
					try {
						JSONObject dynamicInfo = new JSONObject(intent.getExtras().getString("dynamicJson"));
						int shareNum = RegHelper.getJSONInt(dynamicInfo,"shareNums");
						int praiseNums = RegHelper.getJSONInt(dynamicInfo,"praiseNums");
						int praiseState = RegHelper.getJSONInt(dynamicInfo,"praiseState");
						int commentNums = RegHelper.getJSONInt(dynamicInfo,"commentNums");
						List<DynamicChildObject> commentLists = DynamicUtils.getUpdateCommentList(dynamicInfo);
						for (GroupInfo groupInfo : datalist) {
							if (groupInfo.groupObject != null){
								if (groupInfo.groupObject.dynamic_id == faxian_dynamic_id){
									groupInfo.groupObject.share_num = shareNum;
									groupInfo.groupObject.praise_num = praiseNums;
									groupInfo.groupObject.is_praise = praiseState;
									groupInfo.groupObject.comment_num = commentNums;
									groupInfo.groupObject.update_comment_num = 0;
									groupInfo.groupObject.commentList = commentLists;
								}
							}
						}
						if (mAdapter != null){
							mAdapter.updateGroupData(datalist);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}
}
