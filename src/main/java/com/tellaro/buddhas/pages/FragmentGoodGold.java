/*
 * Shows a paged list of charity rows fetched by POST from the list endpoint, with pull-to-refresh
 * reloading page 1 and load-more asking for the page after the last one accepted. getSecondData
 * builds and sends the request, and onSecondResult parses it, fills noticelist and datalist,
 * builds the list header and hands rows to SecondAdapter. The paging counters (load_page,
 * curr_page), the row lists and the in-flight Disposable are shared between request and callback,
 * and both sides lock syncObject while they touch them. Row taps open a detail page, or call
 * getPlayerInfo, whose result in onPlayerResult opens either an anchor page or the live player.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.ProgressSeekBar;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGoodGold extends ScrollAbleFragment {

	/**
	 * Views, lists and helpers below are all assigned in initViews, so nothing here may be used
	 * before the fragment's view is created.
	 */
	Activity baseActivity = null;
	App appDefault = null;
	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	List<String> noticelist = null;
	List<SecondObject> datalist = null;

	SecondAdapter secondAdapter = null;
	/**
	 * Paging state: load_page is the page of the request in flight and curr_page the last page
	 * whose result was accepted; both start at 0, one before PAGE_FROM.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	/**
	 * Filled from the first-page response and read later by the rule link in the header.
	 */
	String rule_url = "";
	LoadingDialog loadDialog = null;
	int widthPixels = 1080;
	/**
	 * Holds the list request in flight so a newer request, or onDestroy, can dispose it.
	 */
	Disposable mDisposable;
	/**
	 * Lock shared by getSecondData and the HTTP callbacks so paging state and lists are not
	 * changed by both at once.
	 */
	Object syncObject;

	View headerView = null;
	TextView ruleText = null;
	ImageView promptImg = null;
	TextView promptAmount = null;
	Button promptBtn = null;
	TextView marqueeView = null;

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_APPLY = 2;

	public static FragmentGoodGold newInstance() {
		FragmentGoodGold instance = new FragmentGoodGold();
		// Passes a force-load flag and a value of 1000 to the base class before the fragment is
		// shown.
		instance.setForceLoad(true, 1000);
		return instance;
	}

	@Override
	public void initVariables(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposes the list request still in flight, if any; the player-info request is not stored
		// and is not disposed here.
		if(mDisposable != null) {
			mDisposable.dispose();
		}
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View baseFrame = inflater.inflate(R.layout.fragment_goodgold_home, null);
		this.baseActivity = getActivity();
		// The App instance supplies the logged-in user used for request parameters and for login
		// checks.
		this.appDefault = (App)this.baseActivity.getApplication();

		// The fragment owns these lists; SecondAdapter gets the same datalist reference, so
		// clearing or appending here changes what the adapter shows.
		datalist = new ArrayList<SecondObject>();
		noticelist = new ArrayList<String>();
		syncObject = new Object();
		loadDialog = new LoadingDialog(baseActivity);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		widthPixels = metrics.widthPixels;

		refreshLayout = (TwinklingRefreshLayout)baseFrame.findViewById(R.id.refreshLayout);
		listView = (ListView)baseFrame.findViewById(R.id.listView);
		loadImage = (ImageView)baseFrame.findViewById(R.id.loadImage);
		dataLayout = (LinearLayout)baseFrame.findViewById(R.id.dataLayout);
		dataText = (TextView)baseFrame.findViewById(R.id.dataText);
		networkLayout = (LinearLayout) baseFrame.findViewById(R.id.networkLayout);
		networkBttn = (TextView)baseFrame.findViewById(R.id.networkBttn);

		// Pull-down reloads from the first page and clearing the lists; pull-up appends the next
		// page.
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getSecondData(true);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getSecondData(false);
			}
		});

		LoadingHView headerLoadingView = new LoadingHView(baseActivity);
		refreshLayout.setHeaderView(headerLoadingView);
		refreshLayout.setFloatRefresh(false);

		LoadingView bottomLoadingView = new LoadingView(baseActivity);
		refreshLayout.setBottomView(bottomLoadingView);

		// The retry text on the offline layout simply triggers the same pull-to-refresh path.
		networkBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshLayout.startRefresh();
			}
		});

		// Starting a refresh here runs onRefresh, and so getSecondData(true), once the view
		// exists; initData starts one again.
		refreshLayout.startRefresh();
		return baseFrame;
	}

	@Override
	protected void initData() {
		refreshLayout.startRefresh();
	}

	@Override
	public View getScrollableView() {
		return null;
	}
	
	/**
	 * Builds the list header once, then on each call only refreshes its text and rebinds its click
	 * listeners.
	 */
	private void addHeaderView(String total_amount, List<String> mnotice) {
		if(headerView == null) {
			headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_second_view, null);
			promptImg = (ImageView)headerView.findViewById(R.id.promptImg);
			promptAmount = (TextView)headerView.findViewById(R.id.promptAmount);
			ruleText = (TextView)headerView.findViewById(R.id.ruleText);
			promptBtn = (Button)headerView.findViewById(R.id.promptBtn);
			marqueeView = (TextView)headerView.findViewById(R.id.marqueeView);
			// Added to the ListView only on first creation, so repeated refreshes never stack
			// extra headers.
			listView.addHeaderView(headerView);
		}

		promptAmount.setText(total_amount);
		// An empty notice list hides the marquee; its previous text is left in place but not
		// shown.
		marqueeView.setVisibility(mnotice != null && mnotice.size() > 0 ? View.VISIBLE : View.GONE);
		String text = "";
		// Joins the notices, each followed by the same spacer string, and sets the text once after
		// the last one; e.g. notices A and B give "A", spacer, "B", spacer.
		for(int i = 0; i < mnotice.size(); i++) {
			text = text + mnotice.get(i) + "　　　　　　";
			if(i == mnotice.size() - 1) {
				marqueeView.setText(text);
			}
		}

		promptImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_introduction");
				Intent intent = new Intent(baseActivity, GoodGoldTotalPage.class);
				startActivity(intent);
			}
		});

		ruleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_rules");
				Intent intent = new Intent(baseActivity, WebViewPage.class);
				intent.putExtra("title", "参与规则");
				intent.putExtra("url", rule_url);
				startActivity(intent);
			}
		});

		// A logged-in user opens the apply page for result, so onActivityResult can refresh after
		// it; a guest is sent to login without a result request.
		promptBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_application");
				UserData userData = appDefault.getUserData();
				if(userData != null) {
					Intent intent = new Intent(baseActivity, GoodGoldApplyPage.class);
					startActivityForResult(intent, REQUEST_APPLY);
				}else {
					Intent intent = new Intent(baseActivity, LoginPage.class);
					startActivity(intent);
				}
			}
		});
	}
	
	// 请求善金列表
	private void getSecondData(final boolean refresh) {
		// The offline layout is shown when there is no network; in that case the pull animation is
		// ended at once and no request is sent.
		networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(baseActivity)) {
			if (refresh) refreshLayout.finishRefreshing();
			else refreshLayout.finishLoadmore();
			return;
		}
		synchronized(syncObject) {
			// Only one list request is kept alive: a newer refresh or load-more disposes the older
			// one.
			if(mDisposable != null) {
				mDisposable.dispose();
			}

			// 设置分页
			load_page = refresh ? PAGE_FROM : curr_page + 1;

			JSONObject params = new JSONObject();
			UserData userData = appDefault.getUserData();
			try {
				// A guest sends empty userid and token strings rather than leaving the keys out.
				params.put("userid", userData == null ? "" : userData.getUserid());
				params.put("token", userData == null ? "" : userData.getToken());
				params.put("page", load_page);
			}catch (Exception e) {
				e.printStackTrace();
			}

			mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=index", params, new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int errno, final String msg, final String data) {
					// Each result is handled under the same lock as the request start, carrying
					// the refresh flag so the result is merged the right way.
					synchronized(syncObject) {
						onSecondResult(errno, msg, data, refresh);
					}
				}

				@Override
				public void onHttpFail(int err, final String failMsg) {
					synchronized(syncObject) {
						onSecondResult(err, failMsg, null, refresh);
					}
				}
			});
		}
	}

	/**
	 * Parses a list response and updates state; needClear is true for a refresh, which replaces
	 * rows, and false for load-more, which appends.
	 */
	private void onSecondResult(int errno, String errmsg, String data, boolean needClear) {
		// Drops the result unless load_page is the first page or the page right after the last
		// accepted one; with curr_page 2, load_page 3 passes but 5 would not.
		if(load_page != PAGE_FROM && load_page != curr_page + 1) return;
		String total_amount = "";
		try {
			if(errno == 0 && !TextUtils.isEmpty(data)) {
				JSONObject object = new JSONObject(data);
				// Only a first-page response resets both lists and reads the total amount, rule
				// link and notices; later pages carry rows only.
				if(needClear) {
					noticelist.clear();
					datalist.clear();

					total_amount = RegHelper.getJSONString(object, "total_amount");
					rule_url = RegHelper.getJSONString(object, "rule_url");
					JSONArray joNotice = new JSONArray(RegHelper.getJSONArrayText(object, "notice"));
					for(int i = 0; i < joNotice.length(); i++) {
						String node = joNotice.getString(i);
						noticelist.add(node);
					}
				}
				JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(object, "list"));
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject node = jsonArray.getJSONObject(i);
					SecondObject item = new SecondObject(
							RegHelper.getJSONInt(node, "id"),
							RegHelper.getJSONString(node, "img"),
							RegHelper.getJSONString(node, "title"),
							RegHelper.getJSONString(node, "title_qishu"),
							RegHelper.getJSONInt(node, "status"),
							RegHelper.getJSONString(node, "content"),
							RegHelper.getJSONString(node, "amount"),
							RegHelper.getJSONString(node, "total_amount"),
							RegHelper.getJSONInt(node, "peoples"),
							RegHelper.getJSONString(node, "days"),
							RegHelper.getJSONInt(node, "is_zhibo"),
							RegHelper.getJSONString(node, "zhibo_date"),
							RegHelper.getJSONInt(node, "ancthorid"),
							RegHelper.getJSONInt(node, "liveid"),
							RegHelper.getJSONString(node, "aixinzhi_url"));
					datalist.add(item);
				}
				// Reports how many rows this page returned to the refresh layout.
				refreshLayout.finishData(jsonArray.length());
			}
		} catch(Exception e) {
			e.printStackTrace();
			errno = -1;
			errmsg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
		}

		// The pull animation is ended on every path, success or failure, matching the gesture that
		// started it.
		if(needClear) {
			refreshLayout.finishRefreshing();
		}else {
			refreshLayout.finishLoadmore();
		}

		// errno 0 with empty data still lands here: nothing is parsed, the empty-state layout
		// shows if no rows remain, and curr_page still advances.
		if(errno == 0) {
			dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			if(needClear) {
				addHeaderView(total_amount, noticelist);
			}

			// The adapter is created once; later results reuse it and notify it of the changed
			// list.
			if(secondAdapter == null) {
				secondAdapter = new SecondAdapter(LayoutInflater.from(baseActivity), datalist);
				listView.setAdapter(secondAdapter);
			} else {
				secondAdapter.updateData(datalist);
			}
			// Only a successful result commits the page, so a failed load-more retries the same
			// page next time.
			curr_page = load_page;
		} else if(errno == 2) {
			appDefault.setUserData(null);
			Intent intent = new Intent(baseActivity, LoginPage.class);
			startActivityForResult(intent, REQUEST_LOGIN);
		} else {
			Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
		}
	}

	// 进直播间
	public void getPlayerInfo(final int liveId, final String anchorId) {
		if(!RegHelper.isNetwork(baseActivity)) {
			Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		loadDialog.setLoadingMsg("加载中...");
		loadDialog.show();

		UserData userData = appDefault.getUserData();
		JSONObject params = new JSONObject();
		try {
			params.put("userid", userData == null ? "" : userData.getUserid());
			params.put("liveid", liveId);
		}catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", params, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int errno, final String msg, final String data) {
				onPlayerResult(errno, msg, data, liveId, anchorId);
			}

			@Override
			public void onHttpFail(int err, final String failMsg) {
				onPlayerResult(err, failMsg, null, liveId, anchorId);
			}
		});
	}

	/**
	 * Parses the live-room reply, copies level fields onto the current user, then routes by
	 * play_status.
	 */
	private void onPlayerResult(int errno, String errmsg, String data, int liveId, String anchorId) {
		loadDialog.dismiss();
		String play_url = "", picurl = "", groupid = "";
		// play_status starts at -1, so a failed or empty reply never matches the value 1 that
		// opens the anchor page.
		int screenMode = 0, gradeIcon = 0, userLevel = 0, grade = 0, play_status = -1;
		try {
			if(errno == 0 && !TextUtils.isEmpty(data)) {
				JSONObject joData = new JSONObject(data);
				play_status = RegHelper.getJSONInt(joData, "play_status");
				groupid = RegHelper.getJSONString(joData, "groupid");
				play_url = RegHelper.getJSONString(joData, "play_url");
				picurl = RegHelper.getJSONString(joData, "picurl");
				screenMode = RegHelper.getJSONInt(joData, "screen_mode");
				userLevel = RegHelper.getJSONInt(joData, "userlevel");
				grade = RegHelper.getJSONInt(joData, "grade");
				gradeIcon = RegHelper.getJSONInt(joData, "gradeicon");
			}
		} catch(Exception e) {
			e.printStackTrace();
			errno = -1;
			errmsg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
		}

		if(errno == 0) {
			UserData userData = appDefault.getUserData();
			if (userData != null) {
				userData.setUserlevel(userLevel);
				userData.setGrade(grade);
				userData.setGradeicon(gradeIcon);
			}
			// The user is written back after the level fields change, even when there is no user
			// object.
			appDefault.updateUserData(userData);
			// play_status 1 opens the anchor page with anchorId parsed to int, falling back to 0
			// when it does not parse; any other value goes to the player.
			if(play_status == 1) {
				Intent intent = new Intent(baseActivity, HomeAnchorPage.class);
				intent.putExtra("serverUserId", ConvertUtil.convertToInt(anchorId, 0));
				startActivity(intent);
			}else {
				// The player path also requires App.isAppLogin; otherwise only a short toast is
				// shown.
				if(!App.isAppLogin()) {
					ToastUtils.showShort(R.string.app_login_account);
					return;
				}
				startLivePlayerActivity(liveId, picurl, groupid, play_url, screenMode);
			}
		} else if (errno == 2) {
			appDefault.setUserData(null);
			Intent intent = new Intent(baseActivity, LoginPage.class);
			startActivity(intent);
		}else {
			Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One row of the list response; each field is filled from the JSON key of the same name in
	 * onSecondResult.
	 */
	class SecondObject{
		int id;
		String img;
		String title;
		String title_qishu;
		int status;
		String content;
		String amount;
		String total_amount;
		int peoples;
		String days;
		int is_zhibo;
		String zhibo_date;
		int ancthorid;
		int liveid;
		String aixinzhi_url;

		public SecondObject(int id, String img, String title, String title_qishu, int status, String content, String amount, String total_amount, int peoples, String days, int is_zhibo, String zhibo_date, int ancthorid, int liveid, String aixinzhi_url) {
			this.id = id;
			this.img = img;
			this.title = title;
			this.title_qishu = title_qishu;
			this.status = status;
			this.content = content;
			this.amount = amount;
			this.total_amount = total_amount;
			this.peoples = peoples;
			this.days = days;
			this.is_zhibo = is_zhibo;
			this.zhibo_date = zhibo_date;
			this.ancthorid = ancthorid;
			this.liveid = liveid;
			this.aixinzhi_url = aixinzhi_url;
		}
	}

	/**
	 * Renders datalist rows, reading straight from the list the fragment mutates, so
	 * notifyDataSetChanged is enough after appends or clears.
	 */
	class SecondAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<SecondObject> datalist;

		public SecondAdapter(LayoutInflater inflater, List<SecondObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Swaps in the given list and asks the ListView to redraw.
		 */
		public void updateData(List<SecondObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused, but its children are looked up again and every listener
			// is rebound, so each click captures the row now shown.
			if(view == null){
				view = inflater.inflate(R.layout.item_second_list, null);
			}
			final LinearLayout itemLayout = (LinearLayout)view.findViewById(R.id.itemLayout);
			ImageView pictureImage = (ImageView)view.findViewById(R.id.pictureImage);
			TextView titleText = (TextView)view.findViewById(R.id.titleText);
			TextView qiText = (TextView)view.findViewById(R.id.qiText);
			TextView contentText = (TextView)view.findViewById(R.id.contentText);
			TextView moreText = (TextView)view.findViewById(R.id.moreText);
			TextView statusText = (TextView)view.findViewById(R.id.statusText);
			LinearLayout goodinLayout = (LinearLayout)view.findViewById(R.id.goodinLayout);
			TextView timeText = (TextView)view.findViewById(R.id.timeText);
			ProgressSeekBar progressSeekBar = (ProgressSeekBar)view.findViewById(R.id.progressSeekBar);
			TextView peopleText = (TextView)view.findViewById(R.id.peopleText);
			TextView amountText = (TextView)view.findViewById(R.id.amountText);
			FrameLayout aixinFrame = (FrameLayout)view.findViewById(R.id.aixinFrame);
			TextView aixinText = (TextView)view.findViewById(R.id.aixinText);
			TextView aixinMsgText = (TextView)view.findViewById(R.id.aixinMsgText);
			FrameLayout doinggoodFrame = (FrameLayout)view.findViewById(R.id.doinggoodFrame);
			TextView livetimeText = (TextView)view.findViewById(R.id.livetimeText);
			TextView comeText = (TextView)view.findViewById(R.id.comeText);

			final SecondObject data = datalist.get(position);
			// The progress block shows only for status 1, and the live block only for status 2
			// with is_zhibo 1.
			goodinLayout.setVisibility(data.status == 1 ? View.VISIBLE : View.GONE);
			doinggoodFrame.setVisibility(data.status == 2 && data.is_zhibo == 1 ? View.VISIBLE : View.GONE);
			TCUtils.showSquarepicWithUrl(baseActivity, pictureImage, data.img, R.drawable.image_default_xiuxing_banner);
			titleText.setText(data.title);
			qiText.setText(data.title_qishu);
			contentText.setText(data.content);

			// Status 1, 2 and 3 each pick their own label text and color; any other status hides
			// the label.
			if(data.status == 1) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(0xFF04A936);
				statusText.setText("积德中");
			}else if(data.status == 2) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(0xFFF19548);
				statusText.setText("行善中");
			}else if(data.status == 3) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setTextColor(0xFF1B2F85);
				statusText.setText("已结缘");
			}else {
				statusText.setVisibility(View.GONE);
			}
			timeText.setText("已有" + data.peoples + "位施主参与本期菩萨行");
			// Progress is collected over target times 100, truncated to int; total_amount "250"
			// over amount "1000" gives 25.
			int progress = (int) ((Float.valueOf(data.total_amount) / Float.valueOf(data.amount)) * 100);
			progressSeekBar.setProgress(progress);
			peopleText.setText(Html.fromHtml("已有<font color='#fc9153'>" + data.peoples + "</font>位施主激活善金"));
			amountText.setText("善金目标: " + data.amount + "元");
			aixinText.setText("爱心值" + data.amount);
			livetimeText.setText(data.zhibo_date);

			// The row body and the "more" text open the same detail page with this row's id and
			// report the same event.
			itemLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_enter", "status", data.status == 1 ? "1积德中" : data.status == 2 ? "行善中" : "已结缘");
					Intent intent = new Intent(baseActivity, GoodGoldItemPage.class);
					intent.putExtra("charityid", data.id);
					startActivity(intent);
				}
			});

			moreText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_enter", "status", data.status == 1 ? "1积德中" : data.status == 2 ? "行善中" : "已结缘");
					Intent intent = new Intent(baseActivity, GoodGoldItemPage.class);
					intent.putExtra("charityid", data.id);
					startActivity(intent);
				}
			});

			// Enters the live room via getPlayerInfo, passing the anchor id as a string.
			comeText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getPlayerInfo(data.liveid, String.valueOf(data.ancthorid));
				}
			});

			aixinMsgText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(baseActivity, WebViewPage.class);
					intent.putExtra("title", "什么是爱心值？");
					intent.putExtra("url", data.aixinzhi_url);
					startActivity(intent);
				}
			});

			return view;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
			refreshLayout.startRefresh();
		}

		if (requestCode == REQUEST_APPLY && resultCode == Activity.RESULT_OK) {
			if(data != null && data.getBooleanExtra("apply_back", false)){
				refreshLayout.startRefresh();
			}
		}
	}

}
