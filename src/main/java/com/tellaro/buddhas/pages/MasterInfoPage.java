/*
 * Shows one anchor's profile header and a paged grid of their live and replay videos, fetched from
 * the anchorDetails API through a pull-to-refresh layout. getInfoData asks for page PAGE_FROM on
 * refresh or curr_page + 1 on load-more, disposing any pending request under syncObject.
 * onInfoResult parses the reply, rebuilds or extends datalist and advances curr_page only on
 * success. A broadcast receiver updates viewer counts or drops items in the same list the adapter
 * reads, and the follow button posts to the attention API and flips the header's selected state.
 * Result code 2 from either request clears the user data and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterInfoPage extends BaseActivity 
{
	private static final int REQUEST_LOGIN = 1;
	
	ScrollView scrollView = null;
	TwinklingRefreshLayout refreshLayout = null;
	ImageView userIamge = null;
	TextView attentionText = null;
	TextView contentText = null;
	ImageView anchorInfoImage = null;
	WrapGridView wrapGridView = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * PAGE_FROM is the first page number; load_page is the page last requested and curr_page the
	 * page last loaded. Both start at 0, so the first load-more asks for page 1.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	int PAGE_SIZE = 10;
	
	/**
	 * Replaced by the real screen width in onCreate; item and header sizes are computed as
	 * fractions of 750 of it.
	 */
	int widthPixels = 1080;
	BaseBroadcastReceiver mReceiver = null;
	
	List<RPlayInfo> datalist = null;
	MasterAdapter mAdapter = null;
	LoadingDialog loadDialog = null;
    /**
     * Guards mDisposable and wraps result handling, so a new request cannot change load_page while
     * a reply is being applied.
     */
    Object syncObject;
	Disposable mDisposable;
	int anchorid = 0;
    int son_cateid = 0;
    
    /**
     * Time of the last grid tap, used by setLivePlay to ignore taps within one second.
     */
    private long mLastClickTime = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_info_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        
        widthPixels = getResources().getDisplayMetrics().widthPixels;

        syncObject = new Object();
        datalist = new ArrayList<>();

        mReceiver = new BaseBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
		registerReceiver(mReceiver, intentFilter);
        
		loadDialog = new LoadingDialog(this);

		final Bundle bundle = getIntent().getExtras();
		// anchorid and son_cateid come from the launching extras and are sent with every detail
		// request and with the follow request.
		anchorid = bundle.getInt("anchorid");
        son_cateid = bundle.getInt("son_cateid");
		String title = getIntent().getStringExtra("name");

        // 系统返回
        ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText(title);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
		//top data
		FrameLayout topFrame = (FrameLayout) findViewById(R.id.topFrame);
		userIamge = (ImageView) findViewById(R.id.userIamge);
		attentionText = (TextView) findViewById(R.id.attentionText);
		contentText = (TextView) findViewById(R.id.contentText);
		anchorInfoImage = (ImageView) findViewById(R.id.anchorInfoImage);
		//detail data
		wrapGridView = (WrapGridView) findViewById(R.id.wrapGridView);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataText = (TextView) findViewById(R.id.dataText);
		//network
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		// topFrame
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPixels * 322 / 750);
		// With a 1080-pixel-wide screen the header height is 1080 * 322 / 750 = 463 pixels in
		// integer math.
		topFrame.setLayoutParams(layoutParams);
		
		LoadingHView headerView = new LoadingHView(this);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.setFloatRefresh(false);
		LoadingView bottomView = new LoadingView(this);
		refreshLayout.setBottomView(bottomView);
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				// Pull-down reloads the first page and the header, pull-up appends the next page.
				getInfoData(true);
			}
			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getInfoData(false);
			}
		});
		
		// master info 
		anchorInfoImage.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(MasterInfoPage.this, HomeAnchorPage.class);
				intent.putExtra("serverUserId", anchorid);
				startActivity(intent);
			}
		});
		
		// 关注  取消关注
		attentionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without user data the login page is opened without a result code, so this page
				// does not refresh after login; following needs a logged-in user.
				if(((App)getApplication()).getUserData()==null){
					Intent intent = new Intent(MasterInfoPage.this, LoginPage.class);
					startActivity(intent);
			
				}else{
					setFollowData();
				}
				
			}
		});
		
		// 重试
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshLayout.startRefresh();
			}
		});
		
        // 开始刷新
        refreshLayout.startRefresh();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Disposing the pending request under the same lock stops a late reply from touching views
		// after the page is destroyed.
		synchronized (syncObject) {
			if (mDisposable != null)
				mDisposable.dispose();
		}
	}
	
    // 请求数据
	private void getInfoData(final boolean refresh) 
	{
		if (!RegHelper.isNetwork(this)) 
		{
			// The check was just false, so this shows the retry layout.
			networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
			// The spinner that matches the action must be finished, or the layout stays in its
			// loading state.
			if (refresh) {
				refreshLayout.finishRefreshing();
			} else {
				refreshLayout.finishLoadmore();
			}
			return;
		}
		networkLayout.setVisibility(View.GONE);
		synchronized (syncObject) {
			// Only the newest request stays live; an earlier one still in flight is disposed.
			if (mDisposable != null)
				mDisposable.dispose();
			// For example, with curr_page 2 a load-more asks for page 3, while a refresh always
			// asks for page 1.
			load_page = refresh ? PAGE_FROM : curr_page + 1;
			JSONObject jsonParam = new JSONObject();
			UserData userData = ((App) getApplication()).getUserData();
			try 
			{
				jsonParam.put("userid", userData == null ? "" : userData.getUserid());
				jsonParam.put("token", userData == null ? "" : userData.getToken());
				jsonParam.put("anchorid", anchorid);
                jsonParam.put("son_cateid", son_cateid);
				jsonParam.put("page", load_page);
			}
            catch (Exception e) 
            {
				e.printStackTrace();
			}
			// Both callbacks take the lock so onInfoResult sees a stable load_page.
			mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=anchorDetails", jsonParam, new OnHttpResultListener() 
			{
				@Override
				public void onHttpSuccess(int result, String msg, String res) 
				{
					synchronized (syncObject) {
						onInfoResult(result, msg, res, refresh);
					}
				}

				@Override
				public void onHttpFail(int error, String msg)
				{
					synchronized (syncObject) {
						onInfoResult(error, msg, null, refresh);
					}
				}
			});
		}
	}

    private void onInfoResult(int iResult, String msg, String res, boolean refresh) 
    {
		// Replies are kept for page PAGE_FROM or for the page right after curr_page; for example,
		// with curr_page 3 a reply while load_page is 3 is dropped.
		if (load_page != PAGE_FROM) 
		{
			if (load_page != curr_page + 1)
				return;
		}
		
        String picurl = "";
        String content = "";
        int attention = 0;
        int anchorType = 0;
        
		if (iResult == 0) 
		{
			try 
			{
				// An empty body with result 0 adds nothing yet still counts as success, so
				// curr_page still advances.
				if (!TextUtils.isEmpty(res)) 
				{
					JSONObject jsonRoot = new JSONObject(res);
					// Only a refresh clears the list and reads the header fields; a load-more
					// appends to the existing items.
					if (refresh) 
					{
						datalist.clear();
						RegHelper.getJSONInt(jsonRoot, "ancthorid");
                        anchorType = RegHelper.getJSONInt(jsonRoot, "usertype");
						RegHelper.getJSONString(jsonRoot, "nickname");
						picurl = RegHelper.getJSONString(jsonRoot, "picurl");
						content = RegHelper.getJSONString(jsonRoot, "abstract");
						attention = RegHelper.getJSONInt(jsonRoot, "attention");
					}
					JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(jsonRoot, "repeatPlayList"));
					for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						datalist.add(new RPlayInfo(RegHelper.getJSONInt(jsonObject, "liveid"), RegHelper.getJSONInt(jsonObject, "gid"),
								RegHelper.getJSONString(jsonObject, "file_id"), RegHelper.getJSONString(jsonObject, "title"),
								RegHelper.getJSONString(jsonObject, "headpic"), RegHelper.getJSONString(jsonObject, "frontcover"),
								RegHelper.getJSONString(jsonObject, "play_url"), RegHelper.getJSONInt(jsonObject, "viewer_count"),
								RegHelper.getJSONString(jsonObject, "create_time"), RegHelper.getJSONInt(jsonObject, "screen_mode"),
								RegHelper.getJSONInt(jsonObject, "uid"), RegHelper.getJSONString(jsonObject, "username"),
								RegHelper.getJSONInt(jsonObject, "type"), RegHelper.getJSONString(jsonObject, "groupid"))
						);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// A parse failure turns the reply into an error with a network or JSON message, so
				// curr_page does not advance.
				iResult = -1;
				msg = getResources().getString(res == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		// 完成刷新/加载更多
		if (refresh) {
			refreshLayout.finishRefreshing();
		} else {
			refreshLayout.finishLoadmore();
		}
		// 提示
		if (iResult == 0) 
		{
			// The empty-state text shows only when no items are loaded.
			dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
			dataText.setText("暂无法师视频");
			if (refresh) 
			{
                // usertype 11 selects image_master_info; any other value uses the default image.
                anchorInfoImage.setBackgroundResource(anchorType == 11 ? R.drawable.image_master_info : R.drawable.image_master_info_default);
				TCUtils.showSquarepicWithUrl(this, userIamge, picurl, R.drawable.head_photo_default_squre);
				contentText.setText(Html.fromHtml(content));
				// attention 1 marks the button selected, and setAttentionStatus turns that state
				// into the label and color.
				attentionText.setSelected(attention == 1);
				setAttentionStatus();
				scrollView.smoothScrollTo(0, 0);
			}
			// The adapter is created once and then shares datalist, so later pages and broadcast
			// changes reach it through updateAdapter.
			if (mAdapter == null) 
			{
				mAdapter = new MasterAdapter(this, datalist);
				wrapGridView.setAdapter(mAdapter);
			} 
			else 
			{
				mAdapter.updateAdapter(datalist);
			}
			// Since curr_page changes only here, a failed load-more asks for the same page again
			// next time.
			curr_page = load_page;
		} 
		else if (iResult == 2) 
		{
			((App)getApplication()).setUserData(null);
			Intent intent = new Intent(this, LoginPage.class);
			startActivityForResult(intent, REQUEST_LOGIN);
		} 
		else 
		{
			doToast(msg);
		}
	}

	// 设置关注状态
	private void setAttentionStatus() 
	{
		// The selected state alone drives the label and color, and setFollowData sends it as the
		// flag.
		attentionText.setText(attentionText.isSelected() ? "已关注" : "关注");
		attentionText.setTextColor(getResources().getColor(attentionText.isSelected() ? R.color.color979797 : R.color.colorfc9153));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Refreshes on any return from the login page, whatever resultCode holds.
		if (requestCode == REQUEST_LOGIN) 
		{
			refreshLayout.startRefresh();
		}
	}
	
	// 进入视频界面
	private void setLivePlay(RPlayInfo data)
	{
		if (data == null)
			return;
		
		// Taps within one second of the previous tap are ignored, and mLastClickTime is updated
		// even then; taps at 0, 600 and 1200 ms open only the first.
		if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
			// Type 0 is a live item, which needs a login before the player opens; any other type
			// opens the replay with its file_id. Both paths record an analytics event.
			if (data.type == 0) {
				if (!App.isAppLogin()) {
					ToastUtils.showShort(R.string.app_login_account);
					return;
				}
				AppUtils.onUmengEvent(this, "live_entrance", "enter_name", "热门");
				startLivePlayerActivity(data.liveid, data.frontcover, data.groupid, data.play_url, data.screen_mode);
			} else {
				AppUtils.onUmengEvent(this, "live_playback", "enter_name", "热门");
				startLiveReplayActivity(data.liveid, data.frontcover, data.groupid, data.file_id, data.play_url, data.screen_mode);
			}

		}
		mLastClickTime = System.currentTimeMillis();
	}

    // 数据适配器
	class MasterAdapter extends BaseAdapter 
	{
        Context mContext;
        List<RPlayInfo> datalist;
		public MasterAdapter(Context context, List<RPlayInfo> datalist) 
		{
			this.mContext = context;
			// The adapter keeps a reference to the activity's list rather than a copy, so changes
			// made by the receiver show after notifyDataSetChanged.
			this.datalist = datalist;
		}
		public void updateAdapter(List<RPlayInfo> datalist) 
		{
			this.datalist = datalist;
			this.notifyDataSetChanged();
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
			ViewHolder holder = null;
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_master_info, null);
				holder = new ViewHolder();
				holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
				holder.liveStatusText = (TextView) convertView.findViewById(R.id.liveStatusText);
				holder.timesText = (TextView) convertView.findViewById(R.id.timesText);
				holder.followTxet = (TextView) convertView.findViewById(R.id.followTxet);
				holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
				// cardView
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPixels * 335 / 750, widthPixels * 236 / 750);
				holder.cardView.setLayoutParams(layoutParams);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// coverImage
			final RPlayInfo data = datalist.get(position);
			TCUtils.showSquarepicWithUrl(mContext, holder.coverImage, data.frontcover, R.drawable.tencent_video_base_picture);
			holder.liveStatusText.setText(data.type == 0 ? "直播中" : "回放");
			holder.timesText.setText(data.create_time);
			holder.followTxet.setText(data.viewer_count + (data.type == 0 ? "人观看" : "人已看"));
			holder.titleText.setText(data.title);
			// item click
			convertView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					setLivePlay(data);
				}
			});
			return convertView;
		}
		private class ViewHolder 
		{
			CardView cardView;
			ImageView coverImage;
			TextView liveStatusText;
			TextView timesText;
			TextView followTxet;
			TextView titleText;
		}
	}
	
	/**
	 * One entry of repeatPlayList; type 0 is shown as live and anything else as a replay, and
	 * viewer_count is changed in place by the receiver.
	 */
	private class RPlayInfo 
	{
		int liveid;
		int gid;
		String file_id;
		String title;
		String headpic;
		String frontcover;
		String play_url;
		int viewer_count;
		String create_time;
		int screen_mode;
		int uid;
		String username;
		int type;
		String groupid;
		public RPlayInfo(int liveid, int gid, String file_id, String title, String headpic, String frontcover, 
				String play_url, int viewer_count, String create_time, int screen_mode, int uid, String username, 
				int type, String groupid) 
		{
			this.liveid = liveid;
			this.gid = gid;
			this.file_id = file_id;
			this.title = title;
			this.headpic = headpic;
			this.frontcover = frontcover;
			this.play_url = play_url;
			this.viewer_count = viewer_count;
			this.create_time = create_time;
			this.screen_mode = screen_mode;
			this.uid = uid;
			this.username = username;
			this.type = type;
			this.groupid = groupid;
		}
	}

	// 接收广播
	class BaseBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)) 
			{
				int liveId = intent.getIntExtra("liveid", 0);
				int viewer_count = intent.getIntExtra("viewer_count", 0);
				int live_type = intent.getIntExtra("live_type", 0);
				// A zero liveid (the default when the extra is missing) is ignored.
				if (liveId != 0) 
				{
					if (datalist != null && datalist.size() > 0) 
					{
						// Iterating backward lets an item be removed without skipping the one
						// after it.
						for (int i = datalist.size() - 1; i >= 0; i--) 
						{
							RPlayInfo data = datalist.get(i);
							if (liveId == data.liveid) 
							{
								// live_type 1 removes the matching item; any other value only
								// updates its viewer count.
								if (live_type == 1) 
								{
									datalist.remove(data);
								} 
								else 
								{
									data.viewer_count = viewer_count;
								}
							}
						}
						mAdapter.updateAdapter(datalist);
					}
				}
			}
		}
	}

    public void setFollowData()
    {
        	if (!RegHelper.isNetwork(this))
		{
			doToast(R.string.no_network);
			return;
		}

		loadDialog.show();
		
		JSONObject jsonParam = new JSONObject();
		
		final App app = (App)getApplication();
		UserData userData = app.getUserData();
		try {
			jsonParam.put("userid", userData == null ? "" : String.valueOf(userData.getUserid()));
            jsonParam.put("token", userData.getToken());
			jsonParam.put("anchorid", anchorid);
			// The flag sends the current state, 1 when already followed; the button only flips
			// after the server accepts.
			jsonParam.put("flag", attentionText.isSelected() ? 1 : 0);
        }
        catch(Exception e) 
        {
			e.printStackTrace();
		}
		
        HttpRequest.getInstance().executePost(false,  "/api.php?c=My&a=attention", jsonParam, new OnHttpResultListener(){
			@Override
			public void onHttpSuccess(int result, String msg, String res)
            {
				onFollowResult(result, msg, res, app);
			}
			@Override
			public void onHttpFail(int error, String msg) {
				onFollowResult(error, msg ,null, app);
			}
        });
    }

    public void onFollowResult(int iResult, String msg, String res, App app) 
    {
		loadDialog.dismiss();
		if (iResult == 0) 
		{
			// On success the state flips and the new value is passed to App.updateFollowData.
			attentionText.setSelected(!attentionText.isSelected());
			setAttentionStatus();
			app.updateFollowData(anchorid, attentionText.isSelected() ? 1 : 0);
		} 
		else 
		{
			if (iResult == 2) 
			{
				// Code 2 clears the stored user and opens login without a result, so the page does
				// not reload afterwards.
				app.setUserData(null);
				Intent intent = new Intent(this, LoginPage.class);
				startActivity(intent);
			}
			doToast(msg);
		}
	}
}
