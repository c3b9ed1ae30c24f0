/*
 * Shows a paged list of banner events fetched from the server and opens the tapped one in
 * WebViewPage. onCreate wires the views and a TwinklingRefreshLayout, whose pull-to-refresh and
 * load-more callbacks both go to getEventList. getEventList posts the page request, and the
 * response comes back through onEventResult, which fills datalist and hands it to EventAdapter.
 * syncObject guards mDisposable and the result handling, so a new request disposes the previous
 * one before it is sent. Paging state lives in load_page, the page being requested, and curr_page,
 * the last page applied.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 活动列表页面
public class EventListPage extends BaseActivity{
	/**
	 * Request code for the login screen opened when the server reports error code 2;
	 * onActivityResult matches on it.
	 */
	private static final int REQUEST_LOGIN = 1;
	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	List<EventObject> datalist = null;
	EventAdapter mAdapter = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * True until the first response arrives, so the full-screen loading animation is shown and
	 * hidden only around the first load.
	 */
	boolean isFirst = true;
	/**
	 * Pages are numbered from PAGE_FROM (1), so load_page and curr_page start one below it,
	 * meaning no page has been requested or applied yet.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	int fromtype = 1;
	int bannerid = 0;
	
	/**
	 * Fallback width; onCreate replaces it with the screen width, which sets each row's image
	 * height.
	 */
	int widthPixels = 1080;
	/**
	 * Handle of the request in flight, disposed before a new one is sent and in onDestroy; it and
	 * the result callbacks are both accessed under syncObject.
	 */
	Disposable mDisposable;
	Object syncObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list_page);
		
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		syncObject = new Object();
		datalist = new ArrayList<>();
		
		// Both extras are forwarded to the server with every request; missing extras fall back to
		// 1 and 0.
		fromtype = getIntent().getIntExtra("fromtype", 1);
		bannerid = getIntent().getIntExtra("bannerid", 0);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titleView = (TextView)findViewById(R.id.appTitle);
		titleView.setText("活动列表");
		refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
		dataImage = (ImageView)findViewById(R.id.dataImage);
		dataText = (TextView)findViewById(R.id.dataText);
		networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
		networkBttn = (TextView)findViewById(R.id.networkBttn);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventObject eventObject = datalist.get(position);
				App app = (App)getApplication();
				// Events with isneedlogin == 1 send a signed-out user to LoginPage instead of
				// opening the page, and the tap must be repeated after logging in.
				if(eventObject.isneedlogin == 1 && app.getUserData() == null) {
					Intent intent = new Intent(EventListPage.this, LoginPage.class);
					startActivity(intent);
					return;
				}
				AppUtils.onUmengEvent(EventListPage.this, "hot_banner", "title", eventObject.title);
				// All the event's fields except pic are passed to WebViewPage as extras.
				Intent intent = new Intent(EventListPage.this, WebViewPage.class);
				intent.putExtra("id", eventObject.id);
				intent.putExtra("title", eventObject.title);
				intent.putExtra("url", eventObject.url);
				intent.putExtra("isneedlogin", eventObject.isneedlogin);
				intent.putExtra("isshare", eventObject.isshare);
				intent.putExtra("banner_closed", eventObject.banner_closed);
				startActivity(intent);
			}
		});
		
		LoadingHView headerView = new LoadingHView(this);
		refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        
        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);
        // A pull refreshes from page 1; a pull at the bottom asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getEventList(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            	getEventList(false);
            }
        });
		
        networkBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshLayout.startRefresh();
			}
		});
        // Starting the refresh from code fires the refresh listener, which performs the first
        // load; the retry button on the offline panel does the same.
        refreshLayout.startRefresh();
	}
	
	// 获取活动列表
	public void getEventList(boolean isRefreshLoad) {
		// The offline panel is shown only while there is no network; in that case the pending
		// refresh or load-more animation is ended and no request is made.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(this)) {
			if(isRefreshLoad) {
				refreshLayout.finishRefreshing();
			}else {
				refreshLayout.finishLoadmore();
			}
			return;
		}
		
		if(isFirst) {
			AnimationDrawable animDraw = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
			loadImage.setImageDrawable(animDraw);
			loadImage.setVisibility(View.VISIBLE);
			animDraw.start();
		}
		
		synchronized (syncObject) {
			if(mDisposable != null) {
				// Only one request is kept in flight: the previous one is disposed before this one
				// replaces it.
				mDisposable.dispose();
			}
			// Example: after pages 1 and 2 have loaded, curr_page is 2, so load-more asks for page
			// 3 while a refresh asks for page 1 again.
			load_page = isRefreshLoad ? PAGE_FROM : curr_page+1;
			
			JSONObject jsonObject = new JSONObject();
			App app = (App)getApplication();
			UserData userData = app.getUserData();
			try {
				// Signed-out users send empty userid and token strings.
				jsonObject.put("userid", userData == null ? "" : userData.getUserid());
				jsonObject.put("token", userData == null ? "" : userData.getToken());
				jsonObject.put("fromtype", fromtype);
				jsonObject.put("bannerid", bannerid);
				jsonObject.put("page", load_page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=bannerList", jsonObject, new OnHttpResultListener() {
				
				@Override
				public void onHttpSuccess(int errorCode, String message, String body) {
					// The callbacks take the same lock, so a result is not applied while a new
					// request is being set up.
					synchronized (syncObject) {
						onEventResult(errorCode, message, body, isRefreshLoad);	
					}
				}
				
				@Override
				public void onHttpFail(int errorCode, String message) {
					synchronized (syncObject) {
						onEventResult(errorCode, message, null, isRefreshLoad);
					}
				}
			});
		}
	}
		
	// 活动列表结果
	private void onEventResult(int errorCode, String message, String body, boolean isRefreshLoad) {
		// Hides the first-load animation on the first response, whatever its outcome.
		if(isFirst) {
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// Discards a response whose requested page is neither the first page nor the one right
		// after curr_page; such a response returns before the refresh or load-more animation is
		// finished and before any toast.
		if(load_page != PAGE_FROM && load_page != curr_page+1) {
			return;
		}
		
		try {
			if(errorCode == 0) {
				// A successful refresh replaces the list; a load-more appends to it.
				if(isRefreshLoad) {
					datalist.clear();
				}
				if(!TextUtils.isEmpty(body)) {
					JSONArray jsonArray = new JSONArray(body);
					for(int i=0,ms=jsonArray.length();i<ms;i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						EventObject eventObject = new EventObject(
								RegHelper.getJSONInt(jsonObject, "id"), 
								RegHelper.getJSONString(jsonObject, "pic"), 
								RegHelper.getJSONString(jsonObject, "url"), 
								RegHelper.getJSONString(jsonObject, "title"),
								RegHelper.getJSONInt(jsonObject, "isneedlogin"),
								RegHelper.getJSONInt(jsonObject, "isshare"),
								RegHelper.getJSONInt(jsonObject, "banner_closed"));
						datalist.add(eventObject);
					}
					// The number of items in this page is passed on to the refresh layout.
					refreshLayout.finishData(jsonArray.length());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -1;
			// A null body means the request itself failed; otherwise the body could not be parsed
			// as a JSON array of events, and the message shown is chosen to match.
			message = body == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
		}
		
		if(isRefreshLoad) {
			refreshLayout.finishRefreshing();
		}else {
			refreshLayout.finishLoadmore();
		}
		if(errorCode == 0) {
			// The empty-data panel appears only when the combined list is empty. The adapter is
			// created on the first success and afterwards refreshed with the same list.
			dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			if(mAdapter == null) {
				mAdapter = new EventAdapter(this, datalist);
				listView.setAdapter(mAdapter);
			}else {
				mAdapter.updateListData(datalist);
			}
			// curr_page moves only on success, so a failed load-more asks for the same page again
			// next time.
			curr_page = load_page;
		}else {
			// Error code 2 signs the user out and opens LoginPage for a result; the error message
			// is toasted in every failure case.
			if(errorCode == 2){
				App app = (App)getApplication();
				app.setUserData(null);
				Intent intent = new Intent(EventListPage.this, LoginPage.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK) {
				// Reloads from page 1 only when login returned RESULT_OK with a non-null intent
				// whose "login" extra is true.
				boolean isLogin = data == null ? false : true;
				isLogin = isLogin && data.getBooleanExtra("login", false);
				if(isLogin) {
					refreshLayout.startRefresh();
					return;
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Disposes any request still in flight, under the same lock the callbacks use.
		synchronized (syncObject) {
			if(mDisposable != null) {
				mDisposable.dispose();
				mDisposable = null;
			}
		}
		super.onDestroy();
	}
	
	class EventObject{
		int id = 0;
		String pic = null;
		String url = null;
		String title = null;
		int isneedlogin, isshare, banner_closed;
		public EventObject(int _id, String _pic, String _url, String _title, int _isneedlogin, int _isshare, int _banner_closed) {
			id = _id;
			pic = _pic;
			url = _url;
			title = _title;
			isneedlogin = _isneedlogin;
			isshare = _isshare;
			banner_closed = _banner_closed;
		}
	}
	
	/**
	 * The adapter holds the same list object as the activity, so changes made by onEventResult
	 * show once notifyDataSetChanged runs.
	 */
	class EventAdapter extends BaseAdapter{
		Context mContext = null;
		List<EventObject> datalist = null;
		
		public EventAdapter(Context context, List<EventObject> _datalist) {
			mContext = context;
			datalist = _datalist;
		}
		
		public void updateListData(List<EventObject> _datalist) {
			datalist = _datalist;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_event_list, null);
			}
			
			ImageView eventImage = (ImageView)convertView.findViewById(R.id.eventImage);
			TextView eventText = (TextView)convertView.findViewById(R.id.eventText);
			
			// Image height keeps a 750:220 ratio to the screen width using integer division: at
			// 1080 px wide it is 1080*220/750 = 316 px.
			eventImage.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, widthPixels*220/750));
			EventObject eventObject = datalist.get(position);
			TCUtils.showSquarepicWithUrl(mContext, eventImage, eventObject.pic, 
					R.drawable.tencent_video_base_picture);
			eventText.setText(eventObject.title);
			
			return convertView;
		}
		
	}
}
