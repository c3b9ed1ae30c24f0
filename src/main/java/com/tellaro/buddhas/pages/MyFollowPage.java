/*
 * Shows two paged lists of the accounts a given user follows, one per tab, loaded from the server
 * by pull-to-refresh and load-more gestures. onCreate reads the target user id and start type from
 * the intent and wires each tab's refresh layout to call getFollowData with type 1 or 2.
 * getFollowData sends the page request, and onDetaResult fills the matching list, updates its
 * adapter and records the page reached. The tab headers' selected state is shared by every handler
 * that must pick which tab to reload. Tapping a live row goes through getLiveData and
 * onPlayerResult to start the player; tapping any other row opens a profile page for result.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFollowPage extends BaseActivity {

	//是否是登录之后获取数据，判断登录就够了在获取
	private final static int REQUEST_LOGIN = 1;
	/**
	 * Request code for search and profile screens. When one of them returns RESULT_OK,
	 * onActivityResult reloads whichever tab is selected.
	 */
	private final static int REQUEST_BACK_FRESH = 2;

	/**
	 * The two frames act as tab headers, and their selected flag marks the active tab. The retry,
	 * login-return and back-refresh handlers read that flag to choose which refresh layout to
	 * start.
	 */
	FrameLayout anchorFrame    = null;
	FrameLayout frendsFrame = null;
	PagerLayout tabLayout   = null;

	TwinklingRefreshLayout anchorRefreshLayout = null;
	ListView  anchorListView  = null;
	TwinklingRefreshLayout frendsRefreshLayout = null;
	ListView  frendsListView  = null;
	ImageView loadImage    = null;
	/**
	 * One empty-state panel serves both tabs. It is hidden on every tab switch and shown again by
	 * onDetaResult when a successful reply leaves that tab's list empty.
	 */
	LinearLayout dataLayout   = null;
	TextView  dataText    = null;
	ImageView dataImage   = null;
	/**
	 * getFollowData shows this panel whenever there is no network, and networkBttn retries the
	 * selected tab.
	 */
	LinearLayout networkLayout = null;
	TextView networkBttn = null;

	FollowAdapter anchorAdapter = null;
	/**
	 * Each list is created once in onCreate and handed to its adapter. onDetaResult clears and
	 * appends to these same instances, so the adapter and the activity always hold one list per
	 * tab.
	 */
	List<FollowObject> anchorlist = null;
	FollowAdapter frendsAdapter = null;
	List<FollowObject> frendslist = null;

	LoadingDialog loadDialog = null;

	/**
	 * PAGE_FROM is the first page number. Each tab's currpage starts one below it, meaning nothing
	 * is loaded yet. load_page is the page of the latest request and is shared by both tabs.
	 * Example: a refresh asks for page 1; on success anchor_currpage becomes 1, and the next
	 * load-more asks for page 2.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int anchor_currpage = PAGE_FROM - 1;
	int frends_currpage = PAGE_FROM - 1;
	/**
	 * The user whose follow list is shown; it is 0 if the intent lacks the extra. Comparing it
	 * with the logged-in user's id decides the title, whether search is shown and the empty-state
	 * text.
	 */
	int serverUserId = 0;

	/**
	 * Passed on to search and profile pages. onPlayerResult also reads it to set the video close
	 * flag and the player mode.
	 */
	int startType = 0;//启动类型，默认0

	App appDefault = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_follow_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		appDefault = (App) getApplication();
		loadDialog = new LoadingDialog(this);

		anchorlist = new ArrayList<FollowObject>();
		frendslist = new ArrayList<FollowObject>();

		Intent intent = getIntent();
		serverUserId = intent.getIntExtra("serverUserId", 0);
		startType = intent.getIntExtra("startType", 0);

		ImageView appBack  = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports RESULT_OK to the starting screen, the same way the hardware back key
				// does in onKeyDown.
				setResult(RESULT_OK);
				finish();
			}
		});

		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		// With no logged-in user the ids cannot match, so the list is treated as another user's.
		appTitle.setText(appDefault.getUserData()!= null && appDefault.getUserData().getUserid() == serverUserId ? "我的关注" : "Ta的关注");

		FrameLayout searchFrame  = (FrameLayout) findViewById(R.id.searchFrame);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		// Search is offered only when viewing one's own follow list.
		searchFrame.setVisibility(appDefault.getUserData()!= null && appDefault.getUserData().getUserid() == serverUserId ? View.VISIBLE : View.GONE);



		anchorFrame   = (FrameLayout) findViewById(R.id.anchorFrame);
		frendsFrame= (FrameLayout) findViewById(R.id.frendsFrame);
		tabLayout     = (PagerLayout) findViewById(R.id.tabLayout);

		anchorRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.anchorRefreshLayout);
		anchorListView  = (ListView) findViewById(R.id.anchorListView);
		frendsRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.frendsRefreshLayout);
		frendsListView  = (ListView) findViewById(R.id.frendsListView);
		loadImage    = (ImageView) findViewById(R.id.loadImage);
		dataLayout   = (LinearLayout) findViewById(R.id.dataLayout);
		dataText    = (TextView) findViewById(R.id.dataText);
		dataImage   = (ImageView) findViewById(R.id.dataImage);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);

		searchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent searchIntent = new Intent(MyFollowPage.this, SearchFollowPage.class);
				searchIntent.putExtra("serverUserId", serverUserId);
				searchIntent.putExtra("startType", startType);
				// Started for result so that a RESULT_OK return refreshes the current tab.
				startActivityForResult(searchIntent, REQUEST_BACK_FRESH);
			}
		});


		LoadingHView headerView = new LoadingHView(this);
		anchorRefreshLayout.setHeaderView(headerView);
		anchorRefreshLayout.setFloatRefresh(false);

		LoadingView bottomview = new LoadingView(this);
		anchorRefreshLayout.setBottomView(bottomview);
		// Type 1 is sent as the server's "type" field and also selects the local list. A pull-down
		// reloads from PAGE_FROM, while load-more asks for the tab's next page.
		anchorRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getFollowData(true, 1);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getFollowData(false, 1);
			}
		});

		LoadingHView frendsHeaderView = new LoadingHView(this);
		frendsRefreshLayout.setHeaderView(frendsHeaderView);
		frendsRefreshLayout.setFloatRefresh(false);

		LoadingView frendsBttomView = new LoadingView(this);
		frendsRefreshLayout.setBottomView(frendsBttomView);
		// Same wiring for the second tab, using type 2.
		frendsRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getFollowData(true, 2);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getFollowData(false, 2);
			}
		});



		// Keeps the header selection in step with the pager. A tab is loaded automatically only
		// when it is shown with an empty list, so swiping back to a filled tab shows its cached
		// rows without a request.
		tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
			@Override
			public void onPageChange(int position) {
				anchorFrame.setSelected(  position == 0 );
				frendsFrame.setSelected( position == 1 );

				if(anchorFrame.isSelected()) {
					dataLayout.setVisibility(View.GONE);
					if(anchorlist.size() <= 0){
						anchorRefreshLayout.startRefresh();
					}
				}

				if(frendsFrame.isSelected()) {
					dataLayout.setVisibility(View.GONE);
					if(frendslist.size() <= 0){
						frendsRefreshLayout.startRefresh();
					}
				}

			}
		});

		// Unlike swiping, tapping a header always starts a refresh, even if the tab already has
		// rows.
		anchorFrame.setOnClickListener(new OnClickListener( ){
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(0);
				dataLayout.setVisibility(View.GONE);
				anchorRefreshLayout.startRefresh();
			}
		});

		frendsFrame.setOnClickListener(new OnClickListener( ){
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(1);
				dataLayout.setVisibility(View.GONE);
				frendsRefreshLayout.startRefresh();
			}
		});

		// Retries only the selected tab, found from the header flags.
		networkBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(anchorFrame.isSelected()) {
					anchorRefreshLayout.startRefresh();
				}

				if(frendsFrame.isSelected()) {
					frendsRefreshLayout.startRefresh();
				}

			}
		});

		// The first tab starts selected. Its refresh is then triggered by the page listener or by
		// a header tap.
		anchorFrame.setSelected(true);
		frendsFrame.setSelected( false);
		tabLayout.setPosition(0);
	}


	/**
	 * Requests one page for tab type 1 or 2. With no network it ends the gesture animation at
	 * once, because no reply will arrive to end it. Otherwise the page is PAGE_FROM on refresh, or
	 * the tab's current page plus one on load-more. Example: with frends_currpage at 3, a
	 * load-more asks for page 4.
	 */
	public void getFollowData(final boolean refresh, final int type) {
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if (!RegHelper.isNetwork(this)) {
			if(type == 1) {
				if(refresh) {
					anchorRefreshLayout.finishRefreshing();
				} else{
					anchorRefreshLayout.finishLoadmore();
				}
			}
			else if(type == 2) {
				if(refresh) {
					frendsRefreshLayout.finishRefreshing();
				} else{
					frendsRefreshLayout.finishLoadmore();
				}
			}

			return;
		}

		JSONObject jsonObject = new JSONObject();
		// The +1 applies only to the bracketed current page, so a refresh always requests exactly
		// PAGE_FROM.
		load_page = refresh ? PAGE_FROM : (type == 1 ? anchor_currpage : frends_currpage) + 1;
		// Captured so each callback can put back the page its own request asked for. Another
		// request may have overwritten the shared load_page in the meantime.
		final int page = load_page;
		try {
			jsonObject.put("userid", serverUserId);
			jsonObject.put("type", type);
			jsonObject.put("page", load_page);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Success and failure both go to onDetaResult so the refresh animation always ends. A
		// failure passes null data.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Homepage&a=myAttentionList", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int status, String message, String data) {
				load_page = page;
				onDetaResult(status, message, data, refresh, type, appDefault.getUserData());
			}

			@Override
			public void onHttpFail(int status, String message) {
				load_page = page;
				onDetaResult(status, message, null, refresh, type, appDefault.getUserData());
			}
		});
	}

	/**
	 * Applies one page reply to tab type. Status 0 means success, and any parsing exception turns
	 * into status -1, with the message picked by whether data was null. Status 2 clears the stored
	 * user and opens LoginPage with REQUEST_LOGIN.
	 */
	public void onDetaResult(int status, String message, String data, boolean refresh, int type, UserData userData) {
		// Drops a reply whose page is neither the first page nor the next page of this tab.
		// load_page is shared by both tabs and is set to the page this reply was requested for
		// before it is handled. For example, with anchor_currpage at 2, a
		// load-more sets load_page to 3, and its reply passes because 3 equals 2 + 1.
		if(load_page != PAGE_FROM && load_page != (type == 1 ? anchor_currpage : frends_currpage) + 1) {
			return;
		}

		try {
			if(status == 0) {
				// The list is cleared only after a successful reply, so a failed refresh keeps the
				// old rows on screen.
				if(refresh && type == 1) anchorlist.clear();
				else if(refresh && type == 2) frendslist.clear();

				// Empty data on a refresh leaves the list cleared, so the empty-state panel
				// appears.
				if(!TextUtils.isEmpty(data)) {
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int id = RegHelper.getJSONInt(jsonObject, "id");
						String nickname = RegHelper.getJSONString(jsonObject, "nickname");
						String picurl = RegHelper.getJSONString(jsonObject, "picurl");
						String desc = RegHelper.getJSONString(jsonObject, "description");
						int liveid = RegHelper.getJSONInt(jsonObject, "liveid");
						int vtype  = RegHelper.getJSONInt(jsonObject, "type");
						int avatarLight = RegHelper.getJSONInt(jsonObject, "avatarLight");
						// Each parsed row goes to the list of the tab that made the request.
						if(type == 1) {
							anchorlist.add(new FollowObject(id, nickname, picurl, desc, liveid, vtype, avatarLight));
						}
						else if(type == 2) {
							frendslist.add(new FollowObject(id, nickname, picurl, desc, liveid, vtype, avatarLight));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
			// The list may already be cleared or partly filled when parsing fails, so the adapter
			// is told to redraw.
			if(type == 1 && anchorAdapter != null) anchorAdapter.notifyDataSetChanged();
			else if(type == 2 && frendsAdapter != null) frendsAdapter.notifyDataSetChanged();
		}

		// The gesture animation is ended for both successful and failed replies.
		if(type == 1) {
			if(refresh) {
				anchorRefreshLayout.finishRefreshing();
			} else{
				anchorRefreshLayout.finishLoadmore();
			}
		}
		else if(type == 2) {
			if(refresh) {
				frendsRefreshLayout.finishRefreshing();
			} else{
				frendsRefreshLayout.finishLoadmore();
			}
		}

		if(status == 0) {
			if(type == 1) {
				dataLayout.setVisibility(anchorlist.size() > 0 ? View.GONE : View.VISIBLE);
				dataText.setText(userData != null && userData.getUserid() == serverUserId ? "您还未关注其他主播" : "暂无数据");
				// The adapter is created on the first successful reply. Later replies pass the
				// same list back and trigger a redraw.
				if(anchorAdapter == null) {
					anchorAdapter = new FollowAdapter(LayoutInflater.from(this), anchorlist);
					anchorListView.setAdapter( anchorAdapter );
				} else {
					anchorAdapter.updateListData( anchorlist );
				}
				// The current page advances only on success, so a failed load-more asks for the
				// same page again. Example: with anchor_currpage at 2, page 3 fails, and the next
				// load-more requests 3 again.
				anchor_currpage = load_page;
			}
			else if(type == 2) {
				dataLayout.setVisibility(frendslist.size() > 0 ? View.GONE : View.VISIBLE);
				dataText.setText(userData != null && userData.getUserid() == serverUserId ? "您还未关注其他佛友" : "暂无数据");
				if(frendsAdapter == null) {
					frendsAdapter = new FollowAdapter(LayoutInflater.from(this), frendslist);
					frendsListView.setAdapter( frendsAdapter );
				} else {
					frendsAdapter.updateListData( frendslist );
				}
				frends_currpage = load_page;
			}

		} else {
			doToast(message);
			// onActivityResult reloads the selected tab only if LoginPage returns RESULT_OK with
			// its "login" extra set to true.
			if(status == 2) {
				appDefault.setUserData(null);
				Intent intent = new Intent(MyFollowPage.this, LoginPage.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login return must also carry a true "login" extra before it triggers a reload.
		if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			if(data != null && data.getBooleanExtra("login", false)) {
				if(anchorFrame.isSelected()) {
					anchorRefreshLayout.startRefresh();
				}
				if(frendsFrame.isSelected()) {
					frendsRefreshLayout.startRefresh();
				}
			}
		}

		// A search or profile return with RESULT_OK reloads only the selected tab.
		if(requestCode == REQUEST_BACK_FRESH && resultCode == RESULT_OK) {
			if(anchorFrame.isSelected()) {
				anchorRefreshLayout.startRefresh();
			}
			if(frendsFrame.isSelected()) {
				frendsRefreshLayout.startRefresh();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the toolbar back button by setting RESULT_OK before finishing. Other keys are
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One followed account parsed from the server. A type of 1 leads to HomeAnchorPage and 2 to
	 * HomeMemberPage. A liveid above 0 marks the row as live, and an avatarLight of 1 turns on the
	 * portrait cover.
	 */
	class FollowObject {
		int id;
		String nickname;
		String picurl;
		String description;

		int liveid;
		int type;
		int avatarLight;

		public FollowObject(int id, String nickname, String picurl, String description, int liveid, int type, int avatarLight) {
			this.id = id;
			this.nickname = nickname;
			this.picurl = picurl;
			this.description = description;
			this.liveid = liveid;
			this.type = type;
			this.avatarLight = avatarLight;
		}
	}

	/**
	 * The adapter reads rows straight from the list it holds. updateListData swaps that reference
	 * and redraws, and item ids are just positions.
	 */
	private class FollowAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<FollowObject> datalist = null;

		public FollowAdapter(LayoutInflater inflater, List<FollowObject> list) {
			this.inflater = inflater;
			this.datalist = list;
		}
		public void updateListData(List<FollowObject> list ){
			this.datalist = list ;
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
			View view = null ;
			ViewHolder holder = null;
			// Inflates a row and tags its holder only when there is no recycled view. Otherwise it
			// reuses the holder stored on the recycled view.
			if (null == convertView ) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.item_my_follow, null);
				holder.headPortraitView = (HeadPortraitView) view.findViewById(R.id.headPortraitView);
				holder.nameText = (TextView) view.findViewById(R.id.nameText);
				holder.timesText = (TextView) view.findViewById(R.id.timesText);
				holder.liveText = (TextView) view.findViewById(R.id.liveText);
				view.setTag(holder);
			}else {
				view = convertView ;
				holder = (ViewHolder) convertView.getTag();
			}

			final FollowObject data = datalist.get(position);


			// Every view property is set on each bind, because a recycled row still carries the
			// previous row's state. That is why the live label is explicitly shown or hidden.
			holder.headPortraitView.setBackdropImage(R.drawable.shape_circle_ffc600);
			holder.headPortraitView.setImageCover(data.avatarLight == 1);
			TCUtils.showCirclepicWithUrl(MyFollowPage.this, holder.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
			holder.liveText.setVisibility(data.liveid > 0 ? View.VISIBLE : View.GONE);

			holder.nameText.setText(data.nickname);
			holder.timesText.setText(data.description);

			// The click listener is replaced on each bind so that it captures this row's data
			// rather than a recycled row's.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A type 1 row that is live fetches room details instead of opening a profile.
					// If the row is the user whose list is shown, this page closes instead of
					// opening that user's profile.
					if(data.type == 1){
						if(data.liveid > 0) {
							getLiveData(data.liveid);
						}else{
							if(data.id == serverUserId){
								finish();
							}else{
								Intent intent = new Intent(MyFollowPage.this, HomeAnchorPage.class);
								intent.putExtra("serverUserId", data.id);
								intent.putExtra("startType", startType);
								startActivityForResult(intent, REQUEST_BACK_FRESH);
							}
						}
					}else if(data.type == 2){
						if(data.id == serverUserId){
							finish();
						}else {
							Intent intent = new Intent(MyFollowPage.this, HomeMemberPage.class);
							intent.putExtra("serverUserId", data.id);
							intent.putExtra("startType", startType);
							startActivityForResult(intent, REQUEST_BACK_FRESH);
						}
					}
				}
			});
			return view;
		}
		class ViewHolder {
			HeadPortraitView headPortraitView;
			TextView nameText;
			TextView timesText;
			TextView liveText;
		}
	}

	/**
	 * Fetches the live room's details before starting the player. The network check comes before
	 * the dialog is shown, so an offline tap never leaves the dialog open. A userid of empty
	 * string is sent when no one is logged in.
	 */
	public void getLiveData(final int VChatRoomID) {
		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("加载中...");
		loadDialog.show();

		final UserData userData = appDefault.getUserData( );
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("liveid", VChatRoomID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both outcomes go to onPlayerResult, which dismisses the loading dialog first.
		HttpRequest.getInstance().executePost( false,  "/api.php?c=LiveTwo&a=initInfo", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int status, String message, String data) {
				onPlayerResult(status, message, data, VChatRoomID);
			}

			@Override
			public void onHttpFail(int status, String message) {
				onPlayerResult(status, message, null, VChatRoomID);
			}
		});
	}

	/**
	 * The dialog is dismissed before any branch, so it closes on every path, including the login
	 * early return. The room fields keep their defaults when the reply has no data.
	 */
	private void onPlayerResult(int status, String message, String data, int VChatRoomID) {
		loadDialog.dismiss();
		String groupid  = "";
		String play_url = "";
		String picurl   = "";
		int screenMode  = 0;
		try {
			if(status == 0) {
				if(!TextUtils.isEmpty(data)) {
					JSONObject jsonObject = new JSONObject(data);

					RegHelper.getJSONInt(jsonObject, "play_status");//拉流状态
					groupid  = RegHelper.getJSONString(jsonObject, "groupid");//聊天室ID
					play_url = RegHelper.getJSONString(jsonObject, "play_url");//拉流地址
					picurl   = RegHelper.getJSONString(jsonObject, "picurl");//直播封面
					screenMode  = RegHelper.getJSONInt(jsonObject, "screen_mode");//screen模式
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
		}

		if(status != 0) {
			doToast(message);
		} else {
			// Even after a successful reply, the player starts only for a logged-in app user.
			if (!App.isAppLogin()) {
				ToastUtils.showShort(R.string.app_login_account);
				return;
			}
			// Only start types 4 and 5 set the close flag; any other value leaves it unchanged.
			if(startType == 4) appDefault.setLiveVideoClose(1);
			if(startType == 5) appDefault.setLiveVideoClose(3);

			// The player mode argument is 2 when the start type is 5, and 1 otherwise.
			startLivePlayerActivityForResult(VChatRoomID, picurl, groupid, play_url, screenMode, startType == 5 ? 2 : 1, 2);
		}
	}
}
