/*
 * Shows the signed-in user's list of booked live sessions with pull-to-refresh and paged
 * load-more, and opens a booking when it is tapped. A refresh or load-more calls getConcern, which
 * posts the user id, token and page number; onConcernResult parses the reply, checks that the page
 * is still the expected one, then fills the shared datalist and redraws it through BespeakAdapter.
 * A tap asks the server for that booking's live status in getApponitStatus; onStatusResult then
 * opens either the details page or the live player. A server code of 2 clears the stored user and
 * opens the login page.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的预约
 */
public class MyBespeakPage extends BaseActivity {
	/**
	 * Request code for the login page opened from the list load; onActivityResult uses it to
	 * refresh the list.
	 */
	private final static int REQUEST_LOGIN = 1;

	/**
	 * Request code for the booking details page; returning from it with RESULT_OK refreshes the
	 * list.
	 */
	private final static int REQUEST_BOOKING = 2;

	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	BespeakAdapter mAdapter = null;
	/**
	 * The same list object is handed to BespeakAdapter, so rows added or cleared here are what the
	 * adapter draws.
	 */
	List<BespeakObject> datalist = null;

	LoadingDialog loadDialog = null;

	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;

	LinearLayout networkLayout = null;
	TextView networkBttn = null;

	/**
	 * Both counters start one below PAGE_FROM (at 0), so the first load-more after start asks for
	 * page 1, the same as a refresh.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;// 正在加载的page
	int curr_page = PAGE_FROM - 1;// 已加载成功的page

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bespeak_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		datalist = new ArrayList<BespeakObject>();
		loadDialog = new LoadingDialog(this);
		// 返回按钮
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((TextView) findViewById(R.id.appTitle)).setText("我的预约");

		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);

		refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
		listView = (ListView) findViewById(R.id.listView);

		// The retry button only starts a pull-to-refresh, which reaches getConcern(true) through
		// the refresh listener.
		networkBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshLayout.startRefresh();
			}
		});

		LoadingHView headerView = new LoadingHView(this);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.setFloatRefresh(false);
		refreshLayout.startRefresh();// 自动刷新

		LoadingView bottomView = new LoadingView(this);
		refreshLayout.setBottomView(bottomView);

		// A pull from the top reloads from the first page; a pull from the bottom asks for the
		// next page.
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				// 刷新数据
				getConcern(true);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				// 加载更多数据
				getConcern(false);
			}
		});

		// The tap position indexes datalist directly, which matches the adapter rows because both
		// use the same list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BespeakObject obj = datalist.get(position);
				getApponitStatus(obj);
			}
		});
	}

	// 获取预约列表
	private void getConcern(final boolean refresh) {
		// The offline banner follows the current network state. When offline, the running refresh
		// or load-more animation must still be finished, or it would spin forever.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if (!RegHelper.isNetwork(this)) {
			if (refresh) {
				refreshLayout.finishRefreshing();
			} else {
				refreshLayout.finishLoadmore();
			}
			return;
		}
		JSONObject param = new JSONObject();
		UserData userData = ((App) getApplication()).getUserData();
		// Refresh always asks for page 1. Load-more asks for the page after the last successful
		// one, e.g. curr_page 2 gives load_page 3.
		load_page = refresh ? PAGE_FROM : (curr_page + 1);
		try {
			param.put("userid", userData == null ? "" : userData.getUserid());
			param.put("token", userData == null ? "" : userData.getToken());
			param.put("page", load_page);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Both callbacks go to one handler. A failure passes a null result, which later picks the
		// network-error message.
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=bookingList", param, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(final int code, final String message, final String result) {
				onConcernResult(code, message, result, refresh);
			}

			@Override
			public void onHttpFail(final int code, final String message) {
				onConcernResult(code, message, null, refresh);
			}
		});
	}

	// 获取预约列表返回
	private void onConcernResult(int code, String message, String result, boolean refresh) {
		// The result is applied only when the page in flight is the first page or directly follows
		// curr_page. After a refresh (load_page 1) this always passes; a load-more with curr_page
		// 2 passes only while load_page is 3.
		if (load_page != PAGE_FROM) {
			if (load_page != (curr_page + 1)) {
				return;
			}
		}
		// Items are parsed into a separate list first, so a malformed entry throws before datalist
		// is touched.
		if (code == 0) { // code等于0则数据获取成功
			try {
				List<BespeakObject> parsed = new ArrayList<>();
				if (!TextUtils.isEmpty(result)) {
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int uid = RegHelper.getJSONInt(jsonObject, "uid");
						String liveid = RegHelper.getJSONString(jsonObject, "liveid");
						String name = RegHelper.getJSONString(jsonObject, "name");
						String username = RegHelper.getJSONString(jsonObject, "username");
						String nickname = RegHelper.getJSONString(jsonObject, "nickname");
						String picurl = RegHelper.getJSONString(jsonObject, "picurl");
						String introduction = RegHelper.getJSONString(jsonObject, "introduction");
						String start_time = RegHelper.getJSONString(jsonObject, "start_time");
						int status = RegHelper.getJSONInt(jsonObject, "status");
						String booking_time = RegHelper.getJSONString(jsonObject, "booking_time");
						String booking_nums = RegHelper.getJSONString(jsonObject, "booking_nums");
						BespeakObject scroll = new BespeakObject(uid, liveid, name, username, nickname, picurl, introduction, start_time, status,
							booking_time, booking_nums);
						parsed.add(scroll);
					}
				}
				// Rows are cleared only on a successful refresh, so a failed refresh keeps the old
				// rows. A bad item leaves the list as it was.
				if (refresh) {
					datalist.clear();
				}
				datalist.addAll(parsed);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A parse failure is turned into an error so the error branch below shows a toast.
				// A null result means the request itself failed, hence the network message rather
				// than the JSON one.
				code = -1;// json异常
				message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		// 结束刷新更多
		if (refresh) {
			refreshLayout.finishRefreshing();
		} else {
			refreshLayout.finishLoadmore();
		}
		if (code == 0) {
			// 显示空布局
			dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			dataText.setText("暂无内容");
			// 绑定数据
			if (mAdapter == null) {
				// The adapter is created once and keeps a reference to datalist; later calls pass
				// the same list and only trigger a redraw.
				mAdapter = new BespeakAdapter(this, datalist);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateListData(datalist);
			}
			// curr_page moves forward only on success, so a failed load-more repeats the same page
			// on the next try.
			curr_page = load_page;
		} else {
			// 是否需要登录
			if (code == 2) {
				// 清空用户数据
				((App) getApplication()).setUserData(null);
				// Started for a result so that a successful login can trigger a refresh in
				// onActivityResult.
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	/**
	 * Asks the server for the current state of the tapped booking's live session before deciding
	 * which screen to open; it returns early with a toast when offline.
	 */
	private void getApponitStatus(BespeakObject obj) {
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		JSONObject param = new JSONObject();
		UserData userData = ((App) getApplication()).getUserData();
		try {
			param.put("userid", userData == null ? "" : userData.getUserid());
			param.put("token", userData == null ? "" : userData.getToken());
			// The list item's liveid is sent as the string the list reply carried.
			param.put("liveid", obj.liveid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false, "/api.php?c=my&a=checkBookingLiveStatus", param, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(final int code, final String message, final String result) {
				onStatusResult(code, message, result);
			}

			@Override
			public void onHttpFail(final int code, final String message) {
				onStatusResult(code, message, null);
			}
		});
	}

	/**
	 * Parses status, liveid and screen_mode from the reply. Status 0 opens the details page,
	 * status 1 opens the live player, and any other status does nothing.
	 */
	private void onStatusResult(int code, String message, String result) {
		// These defaults match no branch below, so a reply without usable values opens nothing.
		int status = -1;
		int liveid = 0;
		int screen_mode = -1;
		if (code == 0) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				status = RegHelper.getJSONInt(jsonObj, "status");
				liveid = RegHelper.getJSONInt(jsonObj, "liveid");
				screen_mode = RegHelper.getJSONInt(jsonObj, "screen_mode");
			} catch (Exception ex) {
				ex.printStackTrace();
				code = -1;// json异常
				message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if (code == 0) {
			// For status 0 the details page is opened for a result, so booking changes made there
			// refresh this list on return.
			if (status == 0) {
				Intent intent = new Intent(this, BespeakDetailsPage.class);
				intent.putExtra("liveid", liveid);
				startActivityForResult(intent, REQUEST_BOOKING);
			} else if (status == 1) {
				// The live player needs a logged-in app session; without one only a toast is
				// shown.
				if (!App.isAppLogin()) {
					ToastUtils.showShort(R.string.app_login_account);
					return;
				}
				startLivePlayerActivity(liveid, "", "", "", screen_mode);
			}
		} else {
			// 是否需要登录
			if (code == 2) {
				// 清空用户数据
				((App) getApplication()).setUserData(null);
				// This login is not started for a result, so coming back from it does not refresh
				// the list.
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After login, the list refreshes only if the result carries login=true.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			if (data != null && data.getBooleanExtra("login", false)) {
				refreshLayout.startRefresh();
			}
		}
		// Any RESULT_OK from the details page reloads the list from page 1.
		if (requestCode == REQUEST_BOOKING && resultCode == RESULT_OK) {
			refreshLayout.startRefresh();
		}
	}

	/**
	 * One booking row as parsed from the list reply; only some fields are drawn, and liveid is
	 * sent when the row is tapped.
	 */
	private class BespeakObject {
		int uid;
		String liveid;
		String name;
		String username;
		String nickname;
		String picurl;
		String introduction;
		String start_time;
		int status;
		String booking_time;
		String booking_nums;

		public BespeakObject(int uid, String liveid, String name, String username, String nickname, String picurl, String introduction, String start_time, int status,
							 String booking_time, String booking_nums) {
			this.uid = uid;
			this.liveid = liveid;
			this.name = name;
			this.username = username;
			this.nickname = nickname;
			this.picurl = picurl;
			this.introduction = introduction;
			this.start_time = start_time;
			this.status = status;
			this.booking_time = booking_time;
			this.booking_nums = booking_nums;
		}
	}

	/**
	 * Draws each booking row: avatar, nickname, booking count, introduction, start time and a
	 * status label.
	 */
	class BespeakAdapter extends BaseAdapter {
		Context context = null;
		List<BespeakObject> datalist = null;

		public BespeakAdapter(Context context, List<BespeakObject> dataList) {
			this.context = context;
			this.datalist = dataList;
		}

		/**
		 * Swaps the backing list and redraws; here it always receives the activity's datalist.
		 */
		public void updateListData(List<BespeakObject> dataList) {
			this.datalist = dataList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist == null ? 0 : datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, as no stable id is kept.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			ViewHolder holder;
			// Child views are looked up only when a row is first inflated and cached in its tag;
			// recycled rows reuse them.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_my_bespeak, null);
				holder.anchorImage = (ImageView) view.findViewById(R.id.anchorImage);
				holder.nameText = (TextView) view.findViewById(R.id.nameText);
				holder.viewsText = (TextView) view.findViewById(R.id.viewsText);
				holder.contentText = (TextView) view.findViewById(R.id.contentText);
				holder.timeText = (TextView) view.findViewById(R.id.timeText);
				holder.statusText = (TextView) view.findViewById(R.id.statusText);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			BespeakObject obj = datalist.get(position);
			// The avatar is loaded from picurl as a circle, with the default head photo as
			// placeholder.
			TCUtils.showCirclepicWithUrl(getApplication(), holder.anchorImage, obj.picurl, R.drawable.head_photo_default);
			holder.nameText.setText(obj.nickname);
			holder.viewsText.setText(obj.booking_nums + "人预约");
			holder.contentText.setText(obj.introduction);
			holder.timeText.setText("开始时间:  " + obj.start_time);
			// Status 0, 1 and 2 map to not started, live and ended, each with its own text colour.
			if (obj.status == 0) {
				holder.statusText.setText("未开始");
				holder.statusText.setTextColor(getResources().getColor(R.color.colorfc9153));
			} else if (obj.status == 1) {
				holder.statusText.setText("直播中");
				holder.statusText.setTextColor(getResources().getColor(R.color.color42a4ff));
			} else if (obj.status == 2) {
				holder.statusText.setText("已结束");
				holder.statusText.setTextColor(getResources().getColor(R.color.colorff525d));
			}
			return view;
		}

		class ViewHolder {
			ImageView anchorImage;
			TextView nameText;
			TextView viewsText;
			TextView contentText;
			TextView timeText;
			TextView statusText;
		}
	}
}
