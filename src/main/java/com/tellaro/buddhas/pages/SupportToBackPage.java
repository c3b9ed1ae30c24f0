/*
 * Shows a pending list filtered by category tabs. onCreate calls initView to wire the views and
 * listeners, then getCategoryData fetches the categories and onCategoryResult hands them to the
 * tab strip as menulist. A tab change stores that tab's cateid and calls getReceiveData, whose
 * reply is parsed by onConcernResult into datalist, a list the adapter also holds. Tapping a row
 * opens the detail page for a result, and the list reloads only when that page reports a change.
 * The in-flight list request sits in mDisposable, guarded by syncObject, so a new request or
 * onDestroy can dispose it first.
 */
package com.tellaro.buddhas.pages;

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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesTabStrip;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportToBackPage extends BaseActivity {

	/**
	 * Request code for the detail page; onActivityResult reacts only to results carrying this
	 * code.
	 */
	public final int SET_SUPPORT_TO_BACK = 1100;
	
	PagesTabStrip menuTabstrip = null;
	TwinklingRefreshLayout refreshLayout = null;
	ListView listView = null;
	
	ReceiveAdapter receiveAdapter = null;
	List<SupportObject> datalist = null;
	
	List<TabPagesMenu> menulist = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Holds the gongpin_id of the selected tab and is sent as the list filter; it stays 0 until a
	 * tab change sets it.
	 */
	public int cateid  = 0; //栏目ID
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;

    /**
     * Replaced by each getReceiveData call and disposed by the next call or by onDestroy; every
     * access happens under syncObject.
     */
    Disposable mDisposable;
    Object syncObject;
	/**
	 * Only the first category load shows the frame animation; onCategoryResult clears it and
	 * resets this flag, so retries through networkBttn run without it.
	 */
	boolean isFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_to_back_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		initView();
		// Must follow initView, because getCategoryData uses networkLayout and loadImage, which
		// initView looks up.
		getCategoryData(); 
	}
	
	public void initView(){
		// datalist, loadDialog and syncObject must exist before any request; getReceiveData and
		// onDestroy lock on syncObject, and onConcernResult fills datalist.
		datalist = new ArrayList<SupportObject>();
		loadDialog = new LoadingDialog(this);
		syncObject = new Object();
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("待处理");
		TextView appRightText = (TextView)findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("已完成");
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SupportToBackPage.this, SupportAlreadyBackPage.class));
            }
        });
		menuTabstrip = (PagesTabStrip)findViewById(R.id.menuTabstrip);
		refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
		dataText = (TextView)findViewById(R.id.dataText);
		networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
		networkBttn = (TextView)findViewById(R.id.networkBttn);

		LoadingHView headerView = new LoadingHView(this);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.setFloatRefresh(false);
		
		LoadingView bottomView = new LoadingView(this);
		refreshLayout.setBottomView(bottomView);
		// With load-more off, each pull-down calls getReceiveData for the current cateid and
		// replaces the whole list.
		refreshLayout.setEnableLoadmore(false);
		
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
				getReceiveData();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into datalist, because the adapter shows that same
				// list.
				SupportObject concern = datalist.get(position);
				Intent intent = new Intent(SupportToBackPage.this, SupportToBackDetailPage.class);
				intent.putExtra("id", concern.id);
				intent.putExtra("is_huixiang", concern.is_huixiang);
				// The detail page's answer arrives in onActivityResult under SET_SUPPORT_TO_BACK.
				startActivityForResult(intent, SET_SUPPORT_TO_BACK);
			}
		});
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry restarts from the categories, and the list loads again only after a tab
				// change.
				getCategoryData();
			}
		});
		menuTabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
			@Override
			public void onPageTabChanged(int position) {
				// Tabs can fire before the categories arrive. Ignore them until menulist exists, and
				// ignore tabs that menulist no longer holds.
				if( menulist==null || position<0 || position>=menulist.size() ) return;
				cateid = menulist.get(position).cateid;
				getReceiveData();
			}
		});
	}


	/**
	 * 获取供品分类
	 */
	public void getCategoryData(){
		// When offline, the network layout is shown and the method returns without a request, so
		// onCategoryResult never runs for that attempt.
		networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if( !RegHelper.isNetwork(this) )return;

		if( isFirst ){
			AnimationDrawable frameAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
			loadImage.setImageDrawable(frameAnim);
			loadImage.setVisibility(View.VISIBLE);
			frameAnim.start();
		}

		JSONObject postData = new JSONObject();
		UserData userData  = ((App)getApplication()).getUserData();
		try{
			// With no signed-in user, an empty userid is sent.
			postData.put("userid", userData==null?"":userData.getUserid());
			postData.put("temple_id", "");
		}catch (Exception e){
			e.printStackTrace();
		}
		//列表
		HttpRequest.getInstance().executePost(true,"/api.php?c=Faxian&a=gongpinCategory", postData, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String data) {
				onCategoryResult(code, msg, data);
			}
			@Override
			public void onHttpFail(int code, String msg) {
				onCategoryResult(code, msg, null);
			}
		});
	}

	public void onCategoryResult(int code, String msg, String data){
		if( isFirst ){
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			isFirst = false;
		}
		// menulist is rebuilt on every result, even a failed one, so after a failure it is empty
		// and the tab listener's bounds check ignores every tab.
		menulist = new ArrayList<TabPagesMenu>();
		if (code == 0) {
			try{
				//JSON数据解析
				if (!TextUtils.isEmpty(data)) {
					JSONArray jarray = new JSONArray(data);
					for( int i=0;i<jarray.length();i++ ){
						JSONObject jobj = jarray.getJSONObject(i);
						// Only the first category gets 1 as the third argument; three categories
						// give 1, 0, 0.
						menulist.add(new TabPagesMenu(jobj.optInt("gongpin_id"), jobj.optString("name"), ((i==0)?1:0)));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// A parse error turns into code -1, and the toast text depends on whether data was
				// null.
				code = -1;
				msg = getResources().getString((data==null)?R.string.network_exception:R.string.json_exception);
			}
		}
		if (code == 0) {
			// The tab strip is updated only on success; any other code just shows msg as a toast.
			menuTabstrip.setTabMenuData(menulist);
		}else{
			doToast(msg);
		}
	}

	/**
	 * 获取待处理功德
	 */
	public void getReceiveData(){
		networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if( !RegHelper.isNetwork(this) ) {
			// No callback will come in the offline case, so the pull-down indicator is stopped
			// here.
			refreshLayout.finishRefreshing();
			return;
		}
		if( loadDialog != null ){
			loadDialog.setLoadingMsg("加载中,请稍等...");
			// onConcernResult dismisses the dialog at its start, on both the success and the
			// failure path.
			loadDialog.show();
		}
		synchronized(syncObject){
			if( mDisposable != null ) {
				// The previous request is disposed before mDisposable is overwritten, all under
				// one lock.
				mDisposable.dispose();
			}
			//接口参数
			JSONObject postData = new JSONObject();
			UserData userData  = ((App)getApplication()).getUserData();
			try{
				postData.put("userid", userData==null?"":userData.getUserid());
				postData.put("token", userData==null?"":userData.getToken());
				// Page 1 is always requested; load-more is disabled, so no other page is ever
				// asked for.
				postData.put("pagetab",1);
				postData.put("gongpin_id", cateid);
			}catch (Exception e){
				e.printStackTrace();
			}
			//列表
			mDisposable = HttpRequest.getInstance().executePost(true,"/api.php?c=Faxian&a=gongyangList", postData, new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int code, String msg, String data) {
					// The callbacks take the same lock, so onConcernResult cannot run while
					// getReceiveData is swapping mDisposable.
					synchronized(syncObject){
						onConcernResult(code, msg, data);
					}
				}
				@Override
				public void onHttpFail(int code, String msg) {
					synchronized(syncObject){
						onConcernResult(code, msg, null);
					}
				}
			});
		}
	}
	
	public void onConcernResult(int code, String msg, String data){
		if( loadDialog != null )loadDialog.dismiss();
		if (code == 0) {
			try{
				// The list is cleared only for code 0. If parsing then fails, datalist keeps the
				// rows added before the failure, and the else branch refreshes the adapter with
				// them.
				datalist.clear();
				//JSON数据解析
				if (!TextUtils.isEmpty(data)) {
					JSONArray jarray = new JSONArray(data);
					for( int i=0;i<jarray.length();i++ ){
						JSONObject jobj = jarray.getJSONObject(i);
						SupportObject concern = new SupportObject(RegHelper.getJSONInt(jobj, "id"), 
								RegHelper.getJSONString(jobj, "title"), 
								RegHelper.getJSONString(jobj, "addtime"), 
								RegHelper.getJSONString(jobj, "nickname"), 
								RegHelper.getJSONString(jobj, "picurl"), 
								RegHelper.getJSONString(jobj, "danwei"), 
								RegHelper.getJSONInt(jobj, "is_huixiang"));
						datalist.add(concern);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				code = -1;
				msg = getResources().getString((data==null)?R.string.network_exception:R.string.json_exception);
			}
		}
		// The refresh indicator stops on every path, whether the request succeeded or failed.
		refreshLayout.finishRefreshing();
		if (code == 0) {
			// The empty-state layout shows when no rows came back; for example, a reply of "[]"
			// gives size 0 and makes it visible.
			dataLayout.setVisibility((datalist.size()<=0)?View.VISIBLE:View.GONE);
			dataText.setText("暂无内容");
			// The adapter is created once; later calls hand it the same datalist and only trigger
			// a redraw.
			if( receiveAdapter == null ){
				receiveAdapter = new ReceiveAdapter(this, datalist);
				listView.setAdapter(receiveAdapter);
			}else{
				receiveAdapter.updateListData(datalist);
			}
		}else{
			// On failure a non-parse error leaves datalist untouched, so the previous rows stay on
			// screen beside the toast.
			if( receiveAdapter != null ) receiveAdapter.notifyDataSetChanged();
			doToast(msg);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list reloads only for RESULT_OK with an isChange extra of true; a null intent counts
		// as no change.
		if( resultCode==RESULT_OK && requestCode==SET_SUPPORT_TO_BACK ){
			boolean ischange = false;
			if( data!=null ) ischange = data.getBooleanExtra("isChange", false);
			if( ischange ) getReceiveData();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Disposing under the lock stops a callback that is already running from overlapping this
		// teardown.
		synchronized(syncObject){
			if( mDisposable != null ) {
				mDisposable.dispose();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Shares its list reference with the activity, so changes to datalist show up after
	 * notifyDataSetChanged without being copied.
	 */
	class ReceiveAdapter extends BaseAdapter {
		
		Context context = null;
		List<SupportObject> datalist = null;
		
		public ReceiveAdapter(Context context, List<SupportObject> datalist){
			this.context = context;
			this.datalist = datalist;
		}
		
		public void updateListData(List<SupportObject> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return (datalist==null)?0:datalist.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows store their views in a ViewHolder tag, and recycled rows read it back
			// instead of looking the views up again.
			if (convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_support_to_back, null);
				holder.vContent = convertView.findViewById(R.id.vContent);
				holder.imgUserAvatar = (ImageView)convertView.findViewById(R.id.imgUserAvatar);
				holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
				holder.txtTributeName = (TextView)convertView.findViewById(R.id.txtTributeName);
				holder.txtSupportTime = (TextView)convertView.findViewById(R.id.txtSupportTime);
                holder.txtTributeDate = (TextView)convertView.findViewById(R.id.txtTributeDate);
				holder.btnReceive = (TextView)convertView.findViewById(R.id.btnReceive);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final SupportObject concern = datalist.get(position);
			// 加载头像
			TCUtils.showCirclepicWithUrl(getApplication(),  holder.imgUserAvatar, concern.picurl, R.drawable.head_photo_default);
			holder.txtUserName.setText(concern.nickname);
			holder.txtTributeName.setText(concern.title);
			holder.txtSupportTime.setText(concern.addtime);
			holder.txtTributeDate.setText(concern.danwei);
			// INVISIBLE keeps the button's space in the layout, so rows line up whether or not
			// is_huixiang is 1.
			holder.btnReceive.setVisibility((concern.is_huixiang==1)?View.VISIBLE:View.INVISIBLE);
			
			// The listener is set again on every bind, so a recycled row opens the item it now
			// shows and not the one it was first inflated for.
			holder.vContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SupportToBackPage.this, SupportToBackDetailPage.class);
					intent.putExtra("id", concern.id);
					intent.putExtra("is_huixiang", concern.is_huixiang);
					startActivityForResult(intent, SET_SUPPORT_TO_BACK);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			//头像
			ImageView imgUserAvatar;
			//名字
			TextView txtUserName;
			//供养名
			TextView txtTributeName;
			//供养时间
			TextView txtSupportTime;
            //功德时间
            TextView txtTributeDate;
			//回向状态
			TextView btnReceive;
			View vContent;
		};
	};
	
	
	/**
	 * One row of the gongyangList reply; id and is_huixiang are forwarded to the detail page, and
	 * is_huixiang 1 also shows the row's button.
	 */
	class SupportObject{
		int id;
		String title; //供养名
		String addtime; //供养时间
		String nickname; //名字
		String picurl; //头像
		String danwei; //功德时间
		int is_huixiang; //回向状态
		
		public SupportObject(int id, String title, String addtime, String nickname, String picurl, String danwei, int is_huixiang){
			this.id = id;
			this.title = title;
			this.addtime = addtime;
			this.nickname = nickname;
			this.picurl = picurl;
			this.danwei = danwei;
			this.is_huixiang = is_huixiang;
		}
	};
	
}
