/*
 * Shows two server-backed, paged lists behind two tabs: chant titles and recitation records. Tab
 * selection (the selected state of japaFrame or recordFrame) decides which endpoint getJapaData
 * posts to, which list onEnshrineResult fills and which refresh layout it stops. load_page,
 * curr_page_japa and curr_page_record track paging, and syncObject serializes starting a request
 * against handling its result. Adding and deleting titles post separately and patch japalist in
 * place. A login-required reply, a finished start page or the repair-data broadcast either reloads
 * the current tab or closes the page.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.JapaAddDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairJapaPage extends BaseActivity {
	
	/**
	 * onActivityResult reloads the current tab when the login page returns RESULT_OK with a
	 * non-null Intent.
	 */
	private static final int REQUEST_LOGIN = 1;	//开启登录界面
	/**
	 * Used both for a title row and for an unfinished record row; a RESULT_OK return reloads the
	 * current tab from the first page.
	 */
	private static final int REQUEST_START = 2;	//进入背诵页面
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; its only effect is to finish this
	 * activity.
	 */
	BaseBroadcastReceiver mReceiver = null;		//广播接收
		
	FrameLayout japaFrame = null;		//持经的子页面
	FrameLayout recordFrame = null;		//记录的子页面
	PagesLayout tabLayout = null;		//选项卡的容器
	
	TwinklingRefreshLayout japaRefreshLayout = null;//刷新的容器（持经）
	ListView japaListView = null;		//列表（持经）
	TwinklingRefreshLayout recordRefreshLayout = null;//刷新的容器（记录）
	ListView recordListView = null;		//列表（记录）
	
	ImageView loadImage = null;			//加载图
	LinearLayout dataLayout = null;		//数据为空的页面
	ImageView dataImage = null;			//数据为空的图
	TextView dataText = null;			//数据为空的说明
	LinearLayout networkLayout = null;	//无网络时页面
	TextView networkBttn = null;		//重试的按钮
	
	/**
	 * Paging state: a refresh always requests PAGE_FROM, and a load-more requests the tab's
	 * current page plus one. For example, after a refresh curr_page_japa is 1, so the next
	 * load-more sends page 2. The counters start at 0 until the first success.
	 */
	int PAGE_FROM = 1;					//页数初始值
	int load_page = PAGE_FROM-1;		//正在加载页数
	int PAGE_SIZE = 10;					//分页加载条数
	int curr_page_japa = PAGE_FROM-1;	//当前标签页数（持经）
	int curr_page_record = PAGE_FROM-1;	//当前标签页数（记录）
	List<JapaObject> japalist = null;	//列表数据源（持经）
	List<RecordObject> recordlist = null;//列表数据源（记录）
	JapaAdapter japaAdapter = null;		//列表适配器（持经）
	RecordAdapter recordAdapter = null;	//列表适配器（记录）

	LoadingDialog loadDialog = null;	//请求对话框
	JapaAddDialog addDialog = null;		//持经列表添加对话框
	/**
	 * Holds only the latest list request. It is disposed before a new list request starts and in
	 * onDestroy. Add and delete requests are not stored here.
	 */
	Disposable mDisposable; 			//请求线程
	/**
	 * Locked both when a list request is set up and when its result is handled, so load_page and
	 * the lists are not changed by both at once.
	 */
	Object syncObject;					//同步区域线程
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_japa_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		loadDialog = new LoadingDialog(this);
		addDialog = new JapaAddDialog(this);
		syncObject = new Object();
		japalist = new ArrayList<>();
		recordlist = new ArrayList<>();
		
		//注册广播
		mReceiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_UPDATE_REPAIR_DATA);
		// Unregistered in onDestroy; registering again without unregistering would leak the
		// receiver.
		registerReceiver(mReceiver, filter);
		
		ImageView appBack = (ImageView) findViewById(R.id.appBack);	//返回按钮
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView appTitle = (TextView) findViewById(R.id.appTitle);	//标题
		appTitle.setText("持诵");
		TextView appRightText = (TextView) findViewById(R.id.appRightText);
		appRightText.setVisibility(View.VISIBLE);
		appRightText.setText("添加");
		
		japaFrame = (FrameLayout) findViewById(R.id.japaFrame);		//持经的子页面
		recordFrame = (FrameLayout) findViewById(R.id.recordFrame);	//记录的子页面
		tabLayout = (PagesLayout) findViewById(R.id.tabLayout);		//选项卡的容器
		
		japaRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.japaRefreshLayout);//刷新的容器（持经）
		japaListView = (ListView) findViewById(R.id.japaListView);	//列表（持经）
		recordRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.recordRefreshLayout);//刷新的容器（记录）
		recordListView = (ListView) findViewById(R.id.recordListView);	//列表（记录）
		
		loadImage = (ImageView) findViewById(R.id.loadImage);		//加载图
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);	//数据为空的页面
		dataImage = (ImageView) findViewById(R.id.dataImage);		//数据为空的图
		dataText = (TextView) findViewById(R.id.dataText);			//数据为空的说明
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);//无网络时页面
		networkBttn = (TextView) findViewById(R.id.networkBttn);	//重试的按钮
		
		//刷新头部视图
		LoadingHView headerView1 = new LoadingHView(this);
		LoadingHView headerView2 = new LoadingHView(this);
		japaRefreshLayout.setHeaderView(headerView1);
		recordRefreshLayout.setHeaderView(headerView2);
		//刷新底部视图
		LoadingView bottomView1 = new LoadingView(this);
		LoadingView bottomView2 = new LoadingView(this);
		japaRefreshLayout.setBottomView(bottomView1);
		recordRefreshLayout.setBottomView(bottomView2);

		// Both lists allow pull-to-refresh and load-more.
		japaRefreshLayout.setEnableLoadmore(true);
		recordRefreshLayout.setEnableLoadmore(true);
		
		//选项卡的页面切换
		tabLayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
			@Override
			public void onPageChange(int pos) {
				japaFrame.setSelected(pos == 0);
				recordFrame.setSelected(pos == 1);
				dataLayout.setVisibility(View.GONE);
				if(japaFrame.isSelected())
					getJapaData(true, "/api.php?c=Xiu&a=songTitleList");
				if(recordFrame.isSelected())
					getJapaData(true, "/api.php?c=Xiu&a=songList");
			}
		});
		//点击持经的子页面
		japaFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(0);
			}
		});
		//点击记录的子页面
		recordFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(1);
			}
		});
		// Called after the page listener is installed, so any page-change callback it triggers can
		// already load the title list.
		tabLayout.setPosition(0);

        //持经列表完成刷新监听
        japaRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getJapaData(true, "/api.php?c=Xiu&a=songTitleList");
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getJapaData(false, "/api.php?c=Xiu&a=songTitleList");
			}
		});
		//记录列表完成刷新监听
        recordRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				getJapaData(true, "/api.php?c=Xiu&a=songList");
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
				getJapaData(false, "/api.php?c=Xiu&a=songList");
			}
		});
        //记录项目点击事件
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Status 1 opens a result page: htype 2 selects the scripting page and any other
				// value selects the image page. Any other status opens the start page for a
				// result, so finishing there reloads this tab.
				final RecordObject data = recordlist.get(position);
				if(data.status==1){	//已完成跳转结果界面
					Intent intent = new Intent(RepairJapaPage.this, 
			    			data.htype==2?RepairBackScriptingPage.class:RepairBackImagePage.class);
					intent.putExtra("rid", data.rid);
			    	intent.putExtra("htype", data.htype);
			    	intent.putExtra("backWords", data.rstring);
			    	startActivity(intent);
				}else{	//未完成跳转开始界面
			    	Intent intent = new Intent(RepairJapaPage.this, RepairJapaStartPage.class);
			    	intent.putExtra("rid", data.rid);
			    	intent.putExtra("rtype", data.rtype);
			    	intent.putExtra("rname", data.rname);
			    	intent.putExtra("total_satt", data.total_satt);
			    	startActivityForResult(intent, REQUEST_START);
				}
			}
        });
        //添加一个持经项目
        addDialog.setOnAddJapaListener(new JapaAddDialog.OnAddJapaListener() {
			@Override
			public void onJapaListener(String japaTitle) {
				setJapaAdd(japaTitle);
			}
		});
        //点击进行添加操作事件
        appRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDialog.show();
			}
		});
        //点击重试按键事件
        networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(japaFrame.isSelected())
					getJapaData(true, "/api.php?c=Xiu&a=songTitleList");
				if(recordFrame.isSelected())
					getJapaData(true, "/api.php?c=Xiu&a=songList");
			}
		});
    }    
    
    /**
     * 请求列表数据
     * @param isRefresh  是否重置列表
     * @param url      向服务器请求地址
     */
    private void getJapaData(boolean isRefresh, String url){
    	// The no-network page appears only when the selected list is empty and there is no
    	// network, so rows already loaded stay visible offline.
    	if(japaFrame.isSelected())
    		networkLayout.setVisibility(japalist.size()<=0&&!RegHelper.isNetwork(this)?View.VISIBLE:View.GONE);
    	if(recordFrame.isSelected())
    		networkLayout.setVisibility(recordlist.size()<=0&&!RegHelper.isNetwork(RepairJapaPage.this)?View.VISIBLE:View.GONE);
    	// With no network, the spinner started by the matching gesture must be stopped here.
    	// Otherwise the refresh layout stays in its loading state, because no result will arrive
    	// to stop it.
    	if(!RegHelper.isNetwork(RepairJapaPage.this)) {
    		if(japaFrame.isSelected()) {
    			if(isRefresh)
    				japaRefreshLayout.finishRefreshing();
    			else
    				japaRefreshLayout.finishLoadmore();
    		}
    		if(recordFrame.isSelected()) {
    			if(isRefresh)
    				recordRefreshLayout.finishRefreshing();
    			else
    				recordRefreshLayout.finishLoadmore();
    		}
    		doToast(R.string.no_network);
    		return;
    	}
    	synchronized (syncObject) {
    		// Cancels an earlier list request, for example one started on the other tab, so its
    		// result cannot be applied to the list that is now selected.
    		if(mDisposable!=null)
    			mDisposable.dispose();
    		if(japaFrame.isSelected())
    			load_page = isRefresh?PAGE_FROM:(curr_page_japa+1);
    		if(recordFrame.isSelected())
    			load_page = isRefresh?PAGE_FROM:(curr_page_record+1);
    		
    		JSONObject object = new JSONObject();
        	App app = (App) getApplication();
        	UserData userData = app.getUserData();
        	try {
        		// When no user is stored, empty strings are sent for userid and token.
        		object.put("userid", userData==null?"":userData.getUserid());
    			object.put("token", userData==null?"":userData.getToken());
    		    object.put("page", load_page);
    		    object.put("flag", -1);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		mDisposable = HttpRequest.getInstance().executePost(false, url, object, new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int type, String msg, String data) {
					// Same lock as the setup block, so a result is never handled while another
					// request is being prepared.
					synchronized (syncObject) {
						onEnshrineResult(type, msg, data, isRefresh);
					}
				}
				@Override
				public void onHttpFail(int type, String msg) {
					synchronized (syncObject) {
						onEnshrineResult(type, msg, null, isRefresh);
					}
				}
			});
    	}
    }
    
    /**
     * 获取列表数据结果
     * @param type  结果代码
     * @param msg   结果信息
     * @param data  后台返回的结果内容
     * @param isRefresh	是否重置列表
     */
    private void onEnshrineResult(int type, String msg, String data, boolean isRefresh) {
    	if(isFinishing()) return;
    	// Discards stale results. Only page 1 or the page right after the selected tab's current
    	// page is accepted. Example: curr_page_japa is 2 and load_page is 3, so the result is
    	// kept; once curr_page_japa becomes 3, another result for page 3 is dropped rather than
    	// appended twice. The check uses the tab selected now, not the tab that sent the request.
    	if(japaFrame.isSelected()&&load_page!=PAGE_FROM&&load_page!=curr_page_japa+1) return;
    	if(recordFrame.isSelected()&&load_page!=PAGE_FROM&&load_page!=curr_page_record+1) return;
    	
    	if(type == 0) {
    		try {
    			//确定重置列表
    			if(japaFrame.isSelected()&&isRefresh) japalist.clear();
    			if(recordFrame.isSelected()&&isRefresh) recordlist.clear();
    			//JSON数据解析
    			if(!TextUtils.isEmpty(data)) {
    				JSONArray array = new JSONArray(data);
    				for(int i=0; i<array.length(); i++) {
    					JSONObject itemObject = array.getJSONObject(i);
    					//持经
    					if(japaFrame.isSelected()) {
    						int stid = RegHelper.getJSONInt(itemObject, "stid");
    						int uid = RegHelper.getJSONInt(itemObject, "uid");
    						String name = RegHelper.getJSONString(itemObject, "name");
    						japalist.add(new JapaObject(stid, uid, name));
    					}
    					//记录
    					if(recordFrame.isSelected()) {
    						int rid = RegHelper.getJSONInt(itemObject, "rid");
    						int uid = RegHelper.getJSONInt(itemObject, "uid");
    						int htype = RegHelper.getJSONInt(itemObject, "htype");
    						int rtype = RegHelper.getJSONInt(itemObject, "rtype");
    						String rname = RegHelper.getJSONString(itemObject, "rname");
    						int status = RegHelper.getJSONInt(itemObject, "status");
    						// The server key total_stat is stored as total_satt and later passed
    						// to the start page under that extra name.
    						int total_satt = RegHelper.getJSONInt(itemObject, "total_stat");
    						String rstring = RegHelper.getJSONString(itemObject, "rstring");
    						recordlist.add(new RecordObject(rid, uid, htype, rtype, rname, status, total_satt, rstring));
    					}
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			// A parse failure is turned into a failure code so the error branch shows a toast.
    			// The message is json_exception when a body was present and network_exception when
    			// it was null. Rows added before the failure stay in the list.
    			type = -1;
    			msg = getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
    		}
    	}
    	//关闭刷新
    	if(japaFrame.isSelected()) {
    		if(isRefresh)
        		japaRefreshLayout.finishRefreshing();
        	else
        		japaRefreshLayout.finishLoadmore();
    	}
    	if(recordFrame.isSelected()) {
    		if(isRefresh)
        		recordRefreshLayout.finishRefreshing();
        	else
        		recordRefreshLayout.finishLoadmore();
    	}
    	//请求结果处理
    	if(type==0) {
    		//持经列表
    		if(japaFrame.isSelected()) {
    			// The empty placeholder is shown only when the list is still empty after a
    			// successful load.
    			dataLayout.setVisibility(japalist.size()<=0?View.VISIBLE:View.GONE);
        		dataText.setText("还没有的内容~");
    			
    			// The adapter is created on the first success and then reused. updateAdapterData
    			// passes it the same list object and notifies the view.
    			if(japaAdapter==null) {
    				japaAdapter = new JapaAdapter(LayoutInflater.from(this), japalist);
    				japaListView.setAdapter(japaAdapter);
    			}else {
    				japaAdapter.updateAdapterData(japalist);
    			}
    			
    			// The page counter advances only on success, so a failed load-more asks for the
    			// same page again next time.
    			curr_page_japa = load_page;
    		}
    		//记录列表
    		if(recordFrame.isSelected()) {
    			dataLayout.setVisibility(recordlist.size()<=0?View.VISIBLE:View.GONE);
        		dataText.setText("还没有的内容~");
    			
    			if(recordAdapter==null) {
    				recordAdapter = new RecordAdapter(LayoutInflater.from(this), recordlist);
        			recordListView.setAdapter(recordAdapter);
    			}else {
    				recordAdapter.updateListData(recordlist);
    			}
    			
    			curr_page_record = load_page;
    		}
    	} else {
			if(type==2) {	//重新登录
    			// A result code of 2 clears the stored user and opens login for a result; on
    			// return, onActivityResult reloads. The server message is still shown as a toast.
    			App app = (App) getApplication();
    			app.setUserData(null);
    			Intent intent = new Intent(this, LoginPage.class);
    			startActivityForResult(intent, REQUEST_LOGIN);
    		}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//登陆或持经页面返回刷新列表
    	if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data!=null) {
    		// Both the login and start results reload only the tab that is currently selected,
    		// from page 1.
    		if(japaFrame.isSelected())
    			getJapaData(true, "/api.php?c=Xiu&a=songTitleList");
			if(recordFrame.isSelected())
				getJapaData(true, "/api.php?c=Xiu&a=songList");
    	}else if(requestCode == REQUEST_START && resultCode == RESULT_OK){
    		if(japaFrame.isSelected())
    			getJapaData(true, "/api.php?c=Xiu&a=songTitleList");
			if(recordFrame.isSelected())
				getJapaData(true, "/api.php?c=Xiu&a=songList");
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The receiver is unregistered and the pending list request disposed so neither acts on a
    	// destroyed activity; onEnshrineResult also returns early while finishing.
    	if(mReceiver!=null)
    		unregisterReceiver(mReceiver);
    	if(mDisposable!=null)
    		mDisposable.dispose();
	}
    
    /**
	 * 自定义持经列表添加请求线程
	 * @param japaTitle  添加持经项目标题
	 */
	public void setJapaAdd(final String japaTitle) {
		// The network is checked before the dialog is shown, so an offline tap shows only a toast.
		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
    	loadDialog.show();
    	
    	JSONObject object = new JSONObject();
    	App app = (App) getApplication();
    	UserData userData = app.getUserData();
    	try {
    		object.put("userid", userData==null?"":userData.getUserid());
    		object.put("token", userData==null?"":userData.getToken());
    		object.put("name", japaTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// The returned Disposable is not kept, so disposing list requests does not affect an add
    	// in progress.
    	HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=songTitleAdd", object, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int type, String msg, String data) {
				onAddResult(type, msg, data, japaTitle);
			}
			@Override
			public void onHttpFail(int type, String msg) {
				onAddResult(type, msg, null, japaTitle);
			}
		});
    }
	
	/**
	 * 自定义持经列表添加结果
	 * @param type  结果代码
	 * @param msg   结果信息
	 * @param data  后台返回的结果内容
	 * @param japaTitle  持经项目标题
	 */
    public void onAddResult(int type, String msg, String data, String japaTitle) {
    	// The dialog is dismissed first so it closes whatever the outcome.
    	loadDialog.dismiss();
    	
    	// If a successful reply has an empty body, the new row keeps stid and uid at 0.
    	int stid = 0, uid = 0;
    	if(type == 0) {
    		try {
    			if(!TextUtils.isEmpty(data)) {
    				JSONObject object = new JSONObject(data);
    				stid = RegHelper.getJSONInt(object, "stid");
    				uid = RegHelper.getJSONInt(object, "uid");
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			type = -1;
    			msg = getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
    		}
    	}
    	
    	if(type == 0) {
    		// The row is inserted only once the title adapter exists, that is, after the title
    		// list has loaded at least once. It goes to the top; the record list is not touched.
    		if(japalist!=null&&japaAdapter!=null) {
    			japalist.add(0, new JapaObject(stid, uid, japaTitle));
        		japaAdapter.updateAdapterData(japalist);
    		}
    		doToast(msg);
    	} else {
    		if(type==2) {	//重新登录
    			App app = (App) getApplication();
    			app.setUserData(null);
    			Intent intent = new Intent(this, LoginPage.class);
    			// Unlike the list path, login is started without a request code, so returning from
    			// it does not reload the list.
    			startActivity(intent);
    		}
    		doToast(msg);
    	}
    }
    
    /**
	 * 自定义持经列表删除请求线程
	 * @param stid  删除项目的id
	 */
	public void setJapaDel(final int stid) {
		// Same flow as setJapaAdd, but it sends the stid of the row whose delete button was
		// tapped.
		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
    	loadDialog.show();
    	
    	JSONObject object = new JSONObject();
    	App app = (App) getApplication();
    	UserData userData = app.getUserData();
    	try {
    		object.put("userid", userData==null?"":userData.getUserid());
    		object.put("token", userData==null?"":userData.getToken());
    		object.put("stid", stid);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=songTitleDel", object, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int type, String msg, String data) {
				onDelResult(type, msg, data, stid);
			}
			@Override
			public void onHttpFail(int type, String msg) {
				onDelResult(type, msg, null, stid);
			}
		});
    }
	
    /**
     * On success, removes the first title whose stid matches. The break stops the index loop right
     * after removal, so it never continues over a shifted list. The server message is shown in
     * every case.
     */
    public void onDelResult(int type, String msg, String data, int stid) {
    	loadDialog.dismiss();
    	
    	if(type == 0) {
    		if(japalist!=null&&japaAdapter!=null) {
    			for(int i=0; i<japalist.size(); i++) {
        			JapaObject object = japalist.get(i);
        			if(stid==object.stid) {
        				japalist.remove(object);
        				japaAdapter.updateAdapterData(japalist);
        				break;
        			}
        		}
    		}
    		doToast(msg);
    	} else {
    		if(type==2) {	//重新登录
    			App app = (App) getApplication();
    			app.setUserData(null);
    			Intent intent = new Intent(this, LoginPage.class);
    			startActivity(intent);
    		}
    		doToast(msg);
    	}
    }
	
    /**
     * Title rows: each row has a swipe menu holding a delete action, and tapping the content opens
     * the start page.
     */
    class JapaAdapter extends BaseAdapter {

	    LayoutInflater inflater = null;
	    List<JapaObject> datalist = null;
	    
	    public JapaAdapter (LayoutInflater inflater, List<JapaObject> datalist) {
	    	this.inflater = inflater;
	    	this.datalist = datalist;
	    }
	    
	    public void updateAdapterData(List<JapaObject> datalist) {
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
			if(convertView==null) {
				// No holder is cached, so the child views are looked up again on every bind.
				convertView = inflater.inflate(R.layout.item_repair_japa, null);
			}
			TextView titleText = convertView.findViewById(R.id.titleText);
			TextView timesText = convertView.findViewById(R.id.timesText);
			TextView deleteText = convertView.findViewById(R.id.deleteText);
			View vContent = convertView.findViewById(R.id.vContent);
			
			SwipeMenuLayout swipeMenuLayout = convertView.findViewById(R.id.mSwipeMenuLayout);
			// Recycled rows may still be swiped open from a previous item, so each bind closes the
			// menu first.
			swipeMenuLayout.quickClose();
			
			final JapaObject data = datalist.get(position);
			titleText.setText(data.name);
			timesText.setVisibility(View.GONE);
			// The delete action is offered only for titles whose uid is not 0.
			deleteText.setVisibility(data.uid!=0?View.VISIBLE:View.GONE);
			
			// Listeners are set again on every bind so that they use this position's data rather
			// than a recycled row's data.
			deleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setJapaDel(data.stid);
				}
			});
			vContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Sends name and stid for the start page; the request code makes a RESULT_OK
			    	// return reload the current tab.
			    	Intent intent = new Intent(RepairJapaPage.this, RepairJapaStartPage.class);
			    	intent.putExtra("name", data.name);
			    	intent.putExtra("stid", data.stid);
			    	startActivityForResult(intent, REQUEST_START);
				}
			});
			
			return convertView;
		}
		
	}
    
    /**
     * 背诵持经记录适配器
     */
	class RecordAdapter extends BaseAdapter {
		
		LayoutInflater inflater = null;
		List<RecordObject> datalist = null;

		public RecordAdapter(LayoutInflater inflater, List<RecordObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateListData(List<RecordObject> datalist) {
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
			// Child views are cached in the row's tag, so a recycled row skips findViewById.
			ViewHolder viewHolder = null;
			if(convertView==null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_repair_japa_list, null);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
				viewHolder.timesText = (TextView) convertView.findViewById(R.id.timesText);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			RecordObject data = datalist.get(position);
			viewHolder.nameText.setText(data.rname);
			// rstring is shown as the row's second text and is also passed as backWords when a
			// finished record is opened.
			viewHolder.timesText.setText(data.rstring);
			return convertView;
		}
		
		class ViewHolder {
			TextView nameText;
			TextView timesText;
		}
		
	}
	
    /**
     * 持经对象
     */
    private class JapaObject{
    	/**
    	 * stid is sent when deleting and matched in onDelResult; uid controls whether the delete
    	 * action is shown.
    	 */
    	int stid, uid;
    	String name;
    	public JapaObject(int stid, int uid, String name){
    		this.stid = stid;
    		this.uid = uid;
    		this.name = name;
    	}
    }
    
    /**
     * 记录持经对象
     */
    class RecordObject{
    	/**
    	 * status 1 sends a tap to a result page, and htype then chooses which one. rid, rtype,
    	 * rname and total_satt go to the start page otherwise.
    	 */
    	int rid, uid, htype, rtype, status, total_satt;
    	String rname, rstring;
    	public RecordObject(int rid, int uid, int htype, int rtype, 
    			String rname, int status, int total_satt, String rstring){
    		this.rid = rid;
    		this.uid = uid;
    		this.htype = htype;
    		this.rtype = rtype;
    		this.rname = rname;
    		this.status = status;
    		this.total_satt = total_satt;
    		this.rstring = rstring;
    	}
    }
    
    /**
     * 监听修行数据更新广播，收到后关闭页面
     */
	class BaseBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the one registered action reaches here; it closes the page instead of reloading
			// it.
			if(intent.getAction().equals(App.MESSAGE_UPDATE_REPAIR_DATA)){
				finish();
			}
		}
	}
}
