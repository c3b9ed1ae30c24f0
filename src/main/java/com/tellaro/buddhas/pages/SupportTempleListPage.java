/*
 * Shows a pageable list of temples fetched by POST, lets the user pick one, and passes the pick
 * with the received size_id on to SupportInputDataPage. Pull-to-refresh and load-more both call
 * getTempleListData, which builds the request from sortby and the next page number and disposes
 * any earlier request first. Each response goes to onListResult, which fills datalist, updates the
 * adapter and advances curr_page. The paging fields, the list and mDisposable are changed under
 * syncObject. Choosing a sort option from the popup menu sets sortby and restarts the refresh.
 * Location results store coordinates in the App object, which requests read when sorting by
 * distance.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.StatuMenu;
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

public class SupportTempleListPage extends BaseActivity
                                 implements TCLocationHelper.OnLocationListener {
	/**
	 * These request codes tell the two child pages apart in onActivityResult.
	 */
	private static final int REQUEST_LOGIN        = 0x01;
	private static final int REQUEST_INPUT        = 0x02;
	
	ImageView  menuImage  = null;
	TwinklingRefreshLayout refreshLayout = null;
	ListView   listView   = null;
	TextView   commitText = null;
	
	ImageView  loadImage    = null;
	LinearLayout dataLayout = null;
	TextView     dataText   = null;
	LinearLayout networkLayout = null;
	TextView     networkBttn   = null;
	
	/**
	 * load_page is the page being requested and curr_page the last page applied. Both start at
	 * PAGE_FROM - 1 = 0, so the first successful load makes curr_page 1.
	 */
	int PAGE_FROM     = 1;
	int load_page     = PAGE_FROM - 1;
	int curr_page     = PAGE_FROM - 1;
	int PAGE_SIZE   = 10;
	List<StatuMenu> statulist = null;
	Disposable mDisposable;
	/**
	 * This lock is shared by request start, both HTTP callbacks and onDestroy.
	 */
	Object syncObject;
	List<ItemData> datalist = null;
	ItemAdapter mAdapter = null;

	App appDefault = null;
	/**
	 * sortby stays 0 until a menu item is chosen and is sent with every request. A value of 1 also
	 * sends longitude and latitude.
	 */
	int sortby = 0;
	/**
	 * size_id is read from the launching intent, sent with every request and forwarded on submit.
	 */
	int size_id = 0;
	
	PopWinMenu popWinShare = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_temple_list_page);
		RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
		// The lock object is created before startRefresh further down, which leads into
		// getTempleListData.
		syncObject = new Object();
		datalist = new ArrayList<>();
		appDefault = (App) getApplication();
        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the key is absent.
        size_id = bundle.getInt("size_id");
		
		ImageView backImage = (ImageView)findViewById(R.id.appBack);
		backImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("选择供养寺院");
		
		menuImage = (ImageView)findViewById(R.id.shareImage);
		menuImage.setImageResource(R.drawable.image_temple_screen);
		menuImage.setVisibility(View.VISIBLE);
		
		refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
		listView   = (ListView)findViewById(R.id.listView);
		commitText = (TextView)findViewById(R.id.commitText);
		
		loadImage  = (ImageView)findViewById(R.id.loadImage);
		dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
		dataText   = (TextView)findViewById(R.id.dataText);
		networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
		networkBttn   = (TextView)findViewById(R.id.networkBttn);
		
		// Each entry's id becomes sortby when it is picked from the popup.
		statulist = new ArrayList<>();
		statulist.add(new StatuMenu(1,"按距离"));
		statulist.add(new StatuMenu(2,"按关注人数"));
		statulist.add(new StatuMenu(3,"按供养记录"));
		statulist.add(new StatuMenu(4,"按价格高低"));
		
		menuImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AppUtils.onUmengEvent(SupportTempleListPage.this, "select_temples_options");
				setPopuWindow(menuImage);
			}
		});
		
		commitText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AppUtils.onUmengEvent(SupportTempleListPage.this, "select_temples_submit");
				// Every item is scanned, so if several are selected the last one in list order is
				// submitted.
				ItemData checkObj = null;
				for(ItemData obj : datalist){
					if(obj.selected)
						checkObj = obj;
				}
				if(checkObj==null){
					doToast("请选择供养寺院");
					return;
				}
				Intent intent = new Intent(SupportTempleListPage.this,SupportInputDataPage.class);
				intent.putExtra("temple_id", checkObj.id);
				intent.putExtra("size_id", size_id);
				intent.putExtra("isBackSupport", true);
				// The result comes back in onActivityResult under REQUEST_INPUT.
				startActivityForResult(intent, REQUEST_INPUT);
			}
		});
		
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getTempleListData(true);
			}
			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getTempleListData(false);
			}
		});
		LoadingHView headView = new LoadingHView(this);
		refreshLayout.setHeaderView(headView);
		refreshLayout.setFloatRefresh(false);
		// Starting the refresh fires onRefresh, which loads the first page.
		refreshLayout.startRefresh();
		LoadingView footView = new LoadingView(this);
        refreshLayout.setBottomView(footView);
        
        networkBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Retrying from the no-network view takes the same refresh path as a pull.
				refreshLayout.startRefresh();
			}
		});
        // A location is requested only when the permission check passes.
        setAreaLocation();
	}
	
	private void setPopuWindow(View v){
		// The popup is built once and reused on later taps.
		if(popWinShare== null){
			AdapterView.OnItemClickListener onClick = new OnItemClickListener();
		    popWinShare = new PopWinMenu(this,statulist,onClick);
			// The menu is dismissed when its content loses focus.
			popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener(){
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus)
						popWinShare.dismiss();
				}
			});
		}
		popWinShare.setFocusable(true);
		popWinShare.showAsDropDown(v,0,0);
		popWinShare.update();
	}
	
	class OnItemClickListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			StatuMenu obj = statulist.get(position);
			AppUtils.onUmengEvent(SupportTempleListPage.this, "select_temples_funnel_options","title",obj.title);
			popWinShare.dismiss();
			sortby = obj.id;
			// With no stored latitude (<= 0), location is requested again. The reload starts at
			// once and does not wait for it, so a distance sort may be sent with the old
			// coordinates.
			if(appDefault.getLatitudeData()<=0.0)
				setAreaLocation();
			refreshLayout.startRefresh();
		}
	}
	
	private void setAreaLocation(){
		if(TCLocationHelper.checkLocationPermission(this)){
			TCLocationHelper.getMyLocation(this,"开启定位\n可获得更精确的附近寺院",this);
		}
	}
	
	private void getTempleListData(final boolean refresh){
		// The full-screen network view is shown only while the list is empty. With items on
		// screen, a toast is shown instead.
		if(datalist.size()<=0)
			networkLayout.setVisibility(RegHelper.isNetwork(SupportTempleListPage.this) ? View.GONE : View.VISIBLE);
		if(!RegHelper.isNetwork(SupportTempleListPage.this)) {
			// The header or footer animation that matches the trigger must be ended, or the
			// indicator keeps spinning.
			if (refresh) refreshLayout.finishRefreshing();
			else refreshLayout.finishLoadmore();
			if(datalist.size()>0)
				doToast(R.string.no_network);
			return;
		}
		synchronized(syncObject) {
			// The earlier request is disposed so that its late callback cannot overwrite this
			// load.
			if(mDisposable!=null)
				mDisposable.dispose();
			// For example, a refresh requests page 1, and a load-more after curr_page 3 requests
			// page 4.
			load_page   = refresh ? PAGE_FROM : curr_page+1;
			JSONObject params = new JSONObject();
			try {
				params.put("size_id",  size_id);
				params.put("sortby",  sortby);
				if(sortby==1){
					params.put("longitude", appDefault.getLongitudeData());
					params.put("latitude",  appDefault.getLatitudeData());
				}
				params.put("page",  load_page);
			}catch(Exception e){ e.printStackTrace();}
			
			// Both callbacks take the same lock before they touch the list and the paging fields.
			mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangTwo",params,new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int stateCode, String message, String szbuffer) {
					synchronized(syncObject) {
						onListResult(stateCode,message,szbuffer,refresh);
					}
				}
				@Override
				public void onHttpFail(int stateCode, String message) {
					synchronized(syncObject) {
						onListResult(stateCode,message,null,refresh);
					}
				}
			});
		}
	}
	
	/**
	 * Applies one page response. A refresh replaces the list and a load-more appends to it. Errors
	 * leave the list untouched, except a body that fails to parse, which can leave it cleared or
	 * part filled.
	 */
	private void onListResult(int stateCode,String message,String szbuffer,boolean isRefresh){
		// Ignore responses for a page that is no longer the expected one
		if(load_page!=PAGE_FROM && load_page!=curr_page+1) {
			return;
		}
		// A stateCode of 0 means success. Any other code skips parsing and goes to the error
		// branch below.
		if(stateCode==0){
			try {
				if(isRefresh)
					datalist.clear();
				// An empty body still counts as success with no new items. On a refresh this
				// empties the list, so the empty view shows.
				if(!TextUtils.isEmpty(szbuffer)) {
					JSONArray jsList = new JSONArray(szbuffer);
					for(int i = 0; i < jsList.length(); i++){
						JSONObject jsItem = jsList.getJSONObject(i);
						int  id         = RegHelper.getJSONInt(jsItem, "id");
				        String name     = RegHelper.getJSONString(jsItem,"name");
						String cover = RegHelper.getJSONString(jsItem,"cover_url");
						String introduction = RegHelper.getJSONString(jsItem,"introduction");
						int  followers = RegHelper.getJSONInt(jsItem, "followers");
						int is_recommend = RegHelper.getJSONInt(jsItem, "is_recommend");
						String followers_desc = RegHelper.getJSONString(jsItem,"followers_desc");
						String distance = RegHelper.getJSONString(jsItem,"distance");
						String city     = RegHelper.getJSONString(jsItem,"city");
						ItemData item = new ItemData(id,name,cover,introduction,followers,is_recommend,followers_desc,distance,city);
						// The first item of each parsed page is preselected, so submitting works
						// without a tap.
						if(i==0)
							item.selected = true;
						datalist.add(item);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
				// A parse failure is turned into an error. Its message is network_exception when
				// there was no body and json_exception otherwise.
				stateCode = -1;
				message = szbuffer==null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
			}
		}
		if(isRefresh)
			refreshLayout.finishRefreshing();
		else
			refreshLayout.finishLoadmore();
		if(stateCode==0){
			// The empty-data view appears only when the list is still empty after a successful
			// load.
			dataLayout.setVisibility(datalist.size()>0 ? View.GONE : View.VISIBLE);
			dataText.setText("当前供品暂无可供寺院");
			// The adapter is created once and holds the same datalist reference, so later loads
			// only need to notify it.
			if(mAdapter==null){
				mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
				listView.setAdapter(mAdapter);
			}else
				mAdapter.updateAdapter(datalist);
			// Only a successful load advances curr_page, so a failed load-more asks for the same
			// page next time.
			curr_page = load_page;
		} else {
			// Code 2 clears the stored user and opens the login page. A successful login comes
			// back in onActivityResult and reloads the list.
			if(stateCode==2){
				appDefault.setUserData(null);
				startActivityForResult(new Intent(SupportTempleListPage.this, LoginPage.class),REQUEST_LOGIN);
			}
			// The toast shows the server or parse message for every non-success code, including
			// code 2.
			doToast(message);
		}
	}
	/**
	 * The adapter renders the activity's list and changes no item data itself. Selection changes
	 * go through onItemClick.
	 */
	class ItemAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		List<ItemData> datalist;

		public ItemAdapter(LayoutInflater pInflater, List<ItemData> pList) {
			mInflater = pInflater;
			datalist = pList;
		}

		public void updateAdapter(List<ItemData> pList) {
			datalist = pList;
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
			// Row ids are just positions, not temple ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// Rows are recycled, so every view below is reset from the current item to avoid
			// showing stale content.
			if(convertView == null)
				convertView = mInflater.inflate(R.layout.item_support_temple_list, null);
			final ItemData item = datalist.get(position);

			ImageView  itemImage  = (ImageView)convertView.findViewById(R.id.itemImage);
			ImageView  recommendImage  = (ImageView)convertView.findViewById(R.id.recommendImage);
			TextView   numberText = (TextView)convertView.findViewById(R.id.numberText);
			FrameLayout  bottomFrame = (FrameLayout)convertView.findViewById(R.id.bottomFrame);
			TextView   nameText   = (TextView)convertView.findViewById(R.id.nameText);
			TextView   areaText   = (TextView)convertView.findViewById(R.id.areaText);
			TextView   contentText   = (TextView)convertView.findViewById(R.id.contentText);
			View viewCover  = convertView.findViewById(R.id.viewCover);
			
			TCUtils.showSquarepicWithUrl(SupportTempleListPage.this, itemImage, item.cover_url, R.drawable.image_default_video);
			// Recommended rows show the badge instead of the followers text.
			recommendImage.setVisibility(item.is_recommend==1 ? View.VISIBLE : View.GONE);
			numberText.setVisibility(item.is_recommend==1 ? View.GONE : View.VISIBLE);
			numberText.setText(item.followers_desc);
			nameText.setText(item.name);
			areaText.setText(item.distance);
			contentText.setText(item.introduction);
			// Unselected rows get a cover overlay, and the bottom frame mirrors the selected
			// state.
			viewCover.setVisibility(item.selected ? View.GONE : View.VISIBLE);
			bottomFrame.setSelected(item.selected);
			
			// The listener is replaced on every bind so that it refers to the item now in this
			// row.
			convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					onItemClick(item);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Selection is single by temple id: each matching item is selected and all others are cleared.
	 * Duplicate ids would all become selected.
	 */
	private void onItemClick(ItemData item){
		for(ItemData obj : datalist)
			obj.selected = obj.id==item.id ? true : false;
		mAdapter.updateAdapter(datalist);
	}
	
	/**
	 * ItemData holds one parsed temple row plus the selected flag that onItemClick and submit use.
	 */
	class ItemData {
		int  id;
		String cover_url;
		String name;
		String introduction;
		int    followers;
		int    is_recommend;
		String followers_desc;
		String city;
		String distance;
		boolean selected;
		
		public ItemData(int id,String name,String cover_url,String introduction,int followers,int is_recommend,String followers_desc,String distance,String city){
			this.id    = id;
			this.name  = name;
			this.cover_url  = cover_url;
			this.introduction = introduction;
			this.followers= followers;
			this.is_recommend = is_recommend;
			this.followers_desc = followers_desc;
			this.distance = distance;
			this.city  = city;
			// New items start unselected. onListResult selects the first item of each page.
			this.selected = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a login that reports success, the list is reloaded.
		if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data!=null && data.getBooleanExtra("login", false)) {
			refreshLayout.startRefresh();
		}
		// When the input page reports a finished request, its data is passed back to this page's
		// caller and this page closes.
		if(requestCode == REQUEST_INPUT && resultCode == RESULT_OK && data!=null && data.getBooleanExtra("request_ok", false)){
			setResult(RESULT_OK,data);
			finish();
		}
		// When the input page reports changed data, the list is reloaded.
		if(requestCode == REQUEST_INPUT && resultCode == RESULT_OK && data!=null && data.getBooleanExtra("changeData", false)){
			refreshLayout.startRefresh();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Once location permission is granted, the location request is repeated.
		if (requestCode == TCLocationHelper.REQUEST_LOCATION){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				TCLocationHelper.getMyLocation(this,"开启定位\n可获得更精确的地理位置",this);
			}
		}
	}
	
	@Override
	public void onLocationChanged(int code, double latitude, double longitude, String address) {
		// Only code 0 stores coordinates. Other codes keep whatever location the App object
		// already had.
		if(code==0){
			appDefault.setLocationData(latitude, longitude);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The pending request is disposed under the same lock its callbacks use, so a reply is not
		// applied to views that are being destroyed.
		synchronized(syncObject) {
			if(mDisposable!=null)
				mDisposable.dispose();
		}
		super.onDestroy();
	}
}
