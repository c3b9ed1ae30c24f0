/*
 * Shows an account log in two paged tabs: index 0 (outFrame, "流出") fills detaList through
 * DetailedAdapter, and index 1 (inFrame, "流入") fills earnList through EarnAdapter, each list
 * inside its own TwinklingRefreshLayout. Switching tabs marks the matching frame selected and
 * starts that tab's refresh. Each layout's listener calls getDetailedList, with true for pull-down
 * and false for load-more. getDetailedList stores the requested page in load_page and posts it
 * with userid, token and tabfrom. onDetaResult parses the JSON array into the tab's list, ends the
 * spinner, updates the adapter and copies load_page into curr_page only on success. One load_page
 * and curr_page pair is shared by both tabs.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 善金记录detailed
 */
public class RecordDetailedPage extends BaseActivity {
	
	FrameLayout outFrame = null;//流出
	ImageView outImage = null;
	FrameLayout inFrame = null;//流入
	ImageView inIamge = null;
	
	/**
	 * Tab switcher; its page index is the tabfrom value used throughout, 0 for out and 1 for in.
	 */
	PagerLayout tabLayout = null;
	
	TwinklingRefreshLayout refreshOLayout = null; 
	ListView listOView = null;
	
	TwinklingRefreshLayout refreshILayout = null; 
	ListView listIView = null;
	
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * The adapters hold the same list instances that onDetaResult fills, so changes to these lists
	 * are what the rows show.
	 */
	DetailedAdapter detailedAdapter = null;
	List<DetailedObject> detaList = null;
	
	EarnAdapter earnAdapter = null;
	List<EarnObject> earnList = null;
	
	/**
	 * PAGE_FROM is the first page number. load_page is the page most recently requested, and
	 * curr_page is the last page loaded successfully; both start at 0, meaning nothing has loaded
	 * yet. After page 1 loads, curr_page is 1 and a load-more asks for 2.
	 */
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	
	private static final int REQUEST_LOGIN = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list_detailed);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		detaList = new ArrayList<>();
		earnList = new ArrayList<>();
		
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.appTitle)).setText("善金明细");
		
		outFrame = (FrameLayout) findViewById(R.id.outFrame);
		outImage = (ImageView) findViewById(R.id.outImage);
		inFrame = (FrameLayout) findViewById(R.id.inFrame);
		inIamge = (ImageView) findViewById(R.id.inIamge);
		tabLayout = (PagerLayout) findViewById(R.id.tabLayout);
		
		refreshOLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshOLayout);
		listOView = (ListView) findViewById(R.id.listOView);
		
		refreshILayout = (TwinklingRefreshLayout) findViewById(R.id.refreshILayout);
		listIView = (ListView) findViewById(R.id.listIView);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		// Each refresh layout gets its own header and footer view instances.
		LoadingHView headerView = new LoadingHView(this);
		refreshOLayout.setHeaderView(headerView);
		refreshOLayout.setFloatRefresh(false);
		LoadingView bottomView = new LoadingView(this);
		refreshOLayout.setBottomView(bottomView);
		refreshOLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				// Pull-down restarts the out list from page 1, while load-more asks for the next
				// page.
				getDetailedList(true, 0);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getDetailedList(false, 0);
			}
		});
		
		LoadingHView headerView1 = new LoadingHView(this);
		refreshILayout.setHeaderView(headerView1);
		refreshILayout.setFloatRefresh(false);
		LoadingView bottomView1 = new LoadingView(this);
		refreshILayout.setBottomView(bottomView1);
		refreshILayout.setOnRefreshListener(new RefreshListenerAdapter() {
			
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getDetailedList(true, 1);
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getDetailedList(false, 1);
			}
		});
		
		tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
			@Override
			public void onPageChange(int index) {
				// The selected state set here is what the retry button and the post-login reload
				// read to pick a tab.
				outFrame.setSelected(index == 0);
				inFrame.setSelected(index == 1);
				
				if(outFrame.isSelected()) {
					refreshOLayout.startRefresh();
				}
				if(inFrame.isSelected()) {
					refreshILayout.startRefresh();
				}
			}
		});
		// Set after the listener is registered, so the page-change callback from this call can
		// select the out tab and start its first refresh.
		tabLayout.setPosition(0);
		
		outFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(0);
			}
		});
		
		inFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(1);
			}
		});
		
		// Retry refreshes the selected tab.
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDetailedList(true, inFrame.isSelected() ? 1 : 0);
			}
		});
	}
	
	public void getDetailedList(boolean refresh, int tabfrom) {
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		// Offline: the tab's refresh or load-more indicator is ended so the gesture does not stay
		// pending, and its list is left as it was.
		if(!RegHelper.isNetwork(this)) {
			if(tabfrom == 0) {
				if(refresh) refreshOLayout.finishRefreshing();
				else refreshOLayout.finishLoadmore();
			} else if(tabfrom == 1) {
				if(refresh) refreshILayout.finishRefreshing();
				else refreshILayout.finishLoadmore();
			}
			return;
		}
		
		JSONObject jsonObject = new JSONObject();
		
		UserData userData = ((App) getApplication()).getUserData();
		
		// Refresh always asks for PAGE_FROM; load-more asks for curr_page + 1, so with curr_page 3
		// it asks for 4. Because load_page is overwritten before sending, a newer call changes
		// what onDetaResult accepts for replies still in flight.
		load_page = refresh ? PAGE_FROM : curr_page + 1;
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("tabfrom", tabfrom);//0流出 1流入
			jsonObject.put("pageno", load_page);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, "/api.php?c=Invite&a=accountLog", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int resultCode, String message, String data) {
				// refresh and tabfrom are captured per request, so each reply updates the tab and
				// gesture that asked for it.
				onDetaResult(resultCode, message, data, refresh, tabfrom);
			}
			
			@Override
			public void onHttpFail(int resultCode, String message) {
				onDetaResult(resultCode, message, null, refresh, tabfrom);
			}
		});
	}
	
	public void onDetaResult(int resultCode, String message, String data, boolean refresh, int tabfrom) {
		// ignore responses for a page that is no longer expected
		if(load_page != PAGE_FROM && load_page != curr_page + 1) return;
		
		// 0: success, 2: login required, -1: parse failure
		if(resultCode == 0) {
			try {
				if(tabfrom == 0) {
					// Refresh empties the list before parsing so page 1 replaces it; load-more
					// appends to it.
					if(refresh) detaList.clear();
					if (!TextUtils.isEmpty(data)) {
						JSONArray jsonArray = new JSONArray(data);
						for(int c = 0 ; c < jsonArray.length() ; c++) {
							JSONObject jsonObject = jsonArray.getJSONObject(c);
							detaList.add(new DetailedObject(RegHelper.getJSONString(jsonObject, "date"), RegHelper.getJSONString(jsonObject, "title")));
						}
					}
				} else if(tabfrom == 1) {
					if(refresh) earnList.clear();
					if (!TextUtils.isEmpty(data)) {
						JSONArray jsonArray = new JSONArray(data);
						for(int c = 0 ; c < jsonArray.length() ; c++) {
							JSONObject jsonObject = jsonArray.getJSONObject(c);
							earnList.add(new EarnObject(RegHelper.getJSONString(jsonObject, "phone"), 
									RegHelper.getJSONString(jsonObject, "usertype"), 
									RegHelper.getJSONString(jsonObject, "title"), 
									RegHelper.getJSONString(jsonObject, "title_tc"),
									RegHelper.getJSONString(jsonObject, "date")));
						}
					}
				}
				
			} catch (Exception e) {
				resultCode = -1;
				e.printStackTrace();
				// Null data gives the network_exception text and a parse failure gives
				// json_exception; resultCode -1 sends the flow to the toast branch.
				message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		// The indicator is ended for both success and failure, matching the gesture that made the
		// request.
		if(tabfrom == 0) {
			if(refresh) refreshOLayout.finishRefreshing();
			else refreshOLayout.finishLoadmore();
		} else if(tabfrom == 1) {
			if(refresh) refreshILayout.finishRefreshing();
			else refreshILayout.finishLoadmore();
		}
		
		if(resultCode == 0) {
			if(tabfrom == 0) {
				// One empty-state layout is shared by both tabs and reflects only the tab that
				// just loaded.
				dataLayout.setVisibility(detaList.size() > 0 ? View.GONE : View.VISIBLE);
				dataText.setText("暂无内容哦");
				// The adapter is created on the first success and reused afterwards;
				// updateListData receives the same list instance, so it mainly triggers
				// notifyDataSetChanged.
				if(detailedAdapter == null) {
					detailedAdapter = new DetailedAdapter(this, detaList);
					listOView.setAdapter(detailedAdapter);
				} else {
					detailedAdapter.updateListData(detaList);
				}
			} else if(tabfrom == 1) {
				dataLayout.setVisibility(earnList.size() > 0 ? View.GONE : View.VISIBLE);
				dataText.setText("暂无内容哦");
				if(earnAdapter == null) {
					earnAdapter = new EarnAdapter(this, earnList);
					listIView.setAdapter(earnAdapter);
				} else {
					earnAdapter.updateListData(earnList);
				}
			}
			// The page is committed only on success, so a failed load-more leaves curr_page as it
			// was and the next load-more asks for the same page again.
			curr_page = load_page;
		} else {
			if(resultCode == 2) {
				((App) getApplication()).setUserData(null);
				Intent page = new Intent(this, LoginPage.class);
				startActivityForResult(page, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a login flagged with "login", the selected tab reloads, from page 1.
		if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
			if(data.getBooleanExtra("login", false)) {
				getDetailedList(true, inFrame.isSelected() ? 1 : 0);
			}
		}
	}
	
	/**
	 * Row adapter for the in tab; the list is passed in by the page, not owned here.
	 */
	class EarnAdapter extends BaseAdapter {
		Context context = null;
		List<EarnObject> datalist = null;
		
		public EarnAdapter(Context context, List<EarnObject> datalist) {
			this.context = context;
			this.datalist = datalist;
		}
		
		public void updateListData(List<EarnObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return this.datalist.size();
		}
		
		@Override
		public Object getItem(int position) {
			return this.datalist.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycled rows keep their view lookups in a ViewHolder stored as the tag, so findViewById
		 * runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_earn_list, null);
				holder.phoneText = (TextView) convertView.findViewById(R.id.phoneText);
				holder.userText = (TextView) convertView.findViewById(R.id.userText);
				holder.contextText = (TextView) convertView.findViewById(R.id.contextText);
				holder.messText = (TextView) convertView.findViewById(R.id.messText);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			EarnObject earnObject = datalist.get(position);
			holder.phoneText.setText(earnObject.phone);
			holder.userText.setText(earnObject.usertype);
			holder.contextText.setText(earnObject.title);
			holder.messText.setText(earnObject.title_tc);
			return convertView;
		}
		
		class ViewHolder {
			TextView phoneText;
			TextView userText;
			TextView contextText;
			TextView messText;
		}
	}
	
	/**
	 * One in-tab row, filled from the JSON keys phone, usertype, title, title_tc and date.
	 */
	class EarnObject {
		String phone;
		String usertype;
		String title;
		String title_tc;
		String date;
		
		public EarnObject(String phone, String usertype, String title, String title_tc, String date) {
			this.phone = phone;
			this.usertype = usertype;
			this.title = title;
			this.title_tc = title_tc;
			this.date = date;
		}
	}
	
	/**
	 * Row adapter for the out tab, showing date and title with the same view-holder reuse as
	 * EarnAdapter.
	 */
	class DetailedAdapter extends BaseAdapter {
		Context context = null;
		List<DetailedObject> datalist = null;
		
		public DetailedAdapter(Context context, List<DetailedObject> datalist) {
			this.context = context;
			this.datalist = datalist;
		}
		
		public void updateListData(List<DetailedObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return this.datalist.size();
		}
		
		@Override
		public Object getItem(int position) {
			return this.datalist.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_detail_list, null);
				holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
				holder.contextText = (TextView) convertView.findViewById(R.id.contextText);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DetailedObject dobject = datalist.get(position);
			holder.timeText.setText(dobject.date);
			holder.contextText.setText(dobject.title);
			return convertView;
		}
		
		class ViewHolder {
			TextView timeText;
			TextView contextText;
		}
	}
	
	/**
	 * One out-tab row, filled from the JSON keys date and title.
	 */
	class DetailedObject {
		String date;
		String title;
		
		public DetailedObject(String date, String title) {
			this.date = date;
			this.title = title;
		}
	}
	
}
