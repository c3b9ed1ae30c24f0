/*
 * Runs a full-screen dialog for a live session's controllers (managers) and mutes: it posts JSON
 * bodies through the HttpRequest singleton, parses the JSON arrays that come back into
 * ControlObject or RecordObject lists, and shows them through ControlAdapter and RecordAdapter.
 * The appTitle text doubles as the view state, and both the back button and the retry button
 * branch on it. Callers should call setPushFieldGagData or setLiveFieldGagData first, because
 * every request sends serverUserId as anchorid and some also send liveid. Each result handler
 * reports status 2 to the listener as type 3, and reports successful toggles as type 1 (manager)
 * or type 2 (mute).
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.common.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that owns every view and request; onClick handles its own header, tab, search and retry
 * views by id.
 */
public class LiveFieldGagDialog extends Dialog implements View.OnClickListener{

	/**
	 * Receives toggle results, status-2 notices, and show/dismiss events; every call site checks
	 * it for null, so it may stay unset.
	 */
	OnLiveFieldGagListener mListener = null;
	Context mContext = null;
	AnimationDrawable loadDrawable = null;
	App appDefault = null;
	
	TextView appTitle = null;
	TextView managerText = null;
	PagesLayout tabGroup = null;
	
	EditText inputFEdit = null;
	TextView searchFText = null;
	WrapListView searchListView = null;
	TextView managerTitleText = null;
	WrapListView managerListView = null;
	LinearLayout dataFLayout = null;
	TextView dataFText = null;
	
	/**
	 * Created once in intialize and never replaced, only cleared or refilled in place;
	 * managerAdapter is built on this same instance, so in-place edits followed by updateListData
	 * refresh the manager list.
	 */
	List<ControlObject> managerdatalist = null;
	ControlAdapter managerAdapter = null;
	/**
	 * Created on the first successful search result and reused afterwards, each later result
	 * handing it the new searchdatalist.
	 */
	ControlAdapter searchAdapter = null;
	/**
	 * Null until the first search result arrives, then replaced by a new list on every result,
	 * which is why readers check it for null.
	 */
	List<ControlObject> searchdatalist = null;
	
	FrameLayout jinFrame = null;
	FrameLayout yijinFrame = null;
	PagesLayout tabLayout = null;
	TextView managTitleText = null;
	
	EditText inputGEdit = null;
	TextView searchGText = null;
	ListView listGView = null;
	LinearLayout dataGLayout = null;
	TextView dataGText = null;
	
	ListView listRView = null;
	LinearLayout dataRLayout = null;
	TextView dataRText = null;
	
	/**
	 * Search results of the second page, replaced by a new list on each onSearchGResult call.
	 */
	List<RecordObject> dataGlist = null;
	/**
	 * Records list of the second page, replaced by a new list on each onRecordResult call.
	 */
	List<RecordObject> dataRlist = null;
	
	RecordAdapter gAdapter = null;
	RecordAdapter rAdapter = null;
	
	LinearLayout loadLayout = null;
	ImageView loadImage = null;
	TextView loadText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * Set by both data setters; liveid and serverUserId are copied into request bodies as liveid
	 * and anchorid.
	 */
	int comeType = 0;
	int liveid = 0;
	int serverUserId = 0;
	
	/**
	 * Android requires requestWindowFeature before setContentView, so the order here cannot be
	 * swapped; the window is then stretched to full screen and outside touches do not close it.
	 */
	public LiveFieldGagDialog(Context context) {
		super(context, R.style.dialog);
		this.setCanceledOnTouchOutside(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_live_field_gag);
		
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p);
		
		mContext = context;
		appDefault = App.getApplication();
		loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
		
		intialize(context);
	}
	
	/**
	 * Uses R.style.dialogStyle and leaves window size and outside-touch behaviour at their
	 * defaults, unlike the public constructor.
	 */
	protected LiveFieldGagDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, R.style.dialogStyle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_live_field_gag);
		mContext = context;
		appDefault = App.getApplication();
		loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
		intialize(context);
	}
	
	/**
	 * Binds every view once and wires listeners; must run after setContentView so findViewById can
	 * find the layout's views.
	 */
	private void intialize(Context context){
		ImageView backView = (ImageView) findViewById(R.id.appBack);
		appTitle = (TextView) findViewById(R.id.appTitle);
		managerText = (TextView) findViewById(R.id.appRightText);
		appTitle.setText("场控设置");
		managerText.setText("禁言管理");
		backView.setOnClickListener(this);
		managerText.setOnClickListener(this);
		
		tabGroup = (PagesLayout) findViewById(R.id.tabGroup);
		inputFEdit = (EditText) findViewById(R.id.inputFEdit);
		searchFText = (TextView) findViewById(R.id.searchFText);
		searchListView = (WrapListView) findViewById(R.id.searchListView);
		managerTitleText = (TextView) findViewById(R.id.managerTitleText);
		managerListView = (WrapListView) findViewById(R.id.managerListView);
		dataFLayout = (LinearLayout) findViewById(R.id.dataFLayout);
		dataFText = (TextView) findViewById(R.id.dataFText);
		
		jinFrame = (FrameLayout) findViewById(R.id.jinFrame);
		yijinFrame = (FrameLayout) findViewById(R.id.yijinFrame);
		tabLayout = (PagesLayout) findViewById(R.id.tabLayout);
		managTitleText = (TextView) findViewById(R.id.managTitleText);
		
		inputGEdit = (EditText) findViewById(R.id.inputGEdit);
		searchGText = (TextView) findViewById(R.id.searchGText);
		listGView = (ListView) findViewById(R.id.listGView);
		dataGLayout = (LinearLayout) findViewById(R.id.dataGLayout);
		dataGText = (TextView) findViewById(R.id.dataGText);
		
		listRView = (ListView) findViewById(R.id.listRView);
		dataRLayout = (LinearLayout) findViewById(R.id.dataRLayout);
		dataRText = (TextView) findViewById(R.id.dataRText);
		
		loadLayout = (LinearLayout) findViewById(R.id.loadLayout);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		loadText = (TextView) findViewById(R.id.loadText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		tabGroup.setOnPagesListener(new PagesLayout.OnPagesListener() {
			
			@Override
			public void onPageChange(int position) {
				// The right-hand header action is only offered on the first outer page, so
				// switching pages by any route hides or shows it.
				managerText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			}
		});
		
		managerdatalist = new ArrayList<LiveFieldGagDialog.ControlObject>();
		
		searchFText.setOnClickListener(this);
		inputFEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action triggers a query; returning false lets the
				// editor keep its default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard();
					getSearchFData();
				}
				return false;
			}
		});
		
		tabLayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
			
			@Override
			public void onPageChange(int position) {
				// Selection state of the two tab frames mirrors the inner page, and opening page 1
				// is what loads the records list.
				jinFrame.setSelected(position == 0);
				yijinFrame.setSelected(position == 1);
				if(yijinFrame.isSelected()){
					getRecordList();
				}
			}
		});
		
		jinFrame.setOnClickListener(this);
		yijinFrame.setOnClickListener(this);
		// Starts the inner tabs on page 0; records are only fetched when page 1 is chosen.
		tabLayout.setPosition(0);
		
		searchGText.setOnClickListener(this);
		inputGEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard();
					getSearchGData();
				}
				return false;
			}
		});
		
		networkBttn.setOnClickListener(this);
	}
	
	/**
	 * Resets the settings view (clears both lists and the search box, restores the title, shows
	 * the header action, goes to page 0) and then loads the current managers from the server.
	 */
	public void setPushFieldGagData(int type,int userid,int liveid){
		this.liveid = liveid;
		this.comeType = type;
		this.serverUserId = userid;
		this.managerdatalist.clear();
		if(searchdatalist != null){
			this.searchdatalist.clear();
		}
		if(inputFEdit != null){
			inputFEdit.setText("");
		}
		
		appTitle.setText("场控设置");
		managerText.setVisibility(View.VISIBLE);
		tabGroup.setPosition(0);
		
		getControlFieldList();
	}
	
	/**
	 * Opens the management view on outer page 1. With appStep 1 it first clears old data and hides
	 * tabGroup on page 0, then after 500 ms shows it and moves to page 1; any other appStep moves
	 * there at once.
	 */
	public void setLiveFieldGagData(int type,int userid,int liveid,int appStep){
		this.liveid = liveid;
		this.comeType = type;
		this.serverUserId = userid;
		
		appTitle.setText("场控管理");
		managerText.setVisibility(View.GONE);
		
		if(appStep == 1){
			managerdatalist.clear();
			if(searchdatalist != null){
				this.searchdatalist.clear();
			}
			if(inputFEdit != null){
				inputFEdit.setText("");
			}
			tabGroup.setVisibility(View.GONE);
			tabGroup.setPosition(0);
			// The no-argument Handler binds to the calling thread's looper, so this method must be
			// called from a thread that has one, normally the main thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					tabGroup.setVisibility(View.VISIBLE);
					tabGroup.setPosition(1);
				}
			}, 500);
		}else{
			tabGroup.setPosition(1);
		}
	}
	
	public void setOnLiveFieldGagListener(OnLiveFieldGagListener listener){
		this.mListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// Header, tab, retry and search views all route here by view id.
		switch (v.getId()) {
		case R.id.appBack:
			LogUtils.e("aaaaa", appTitle.getText().toString());
			// Back closes the dialog from either top-level title, but from the mute title it only
			// returns to page 0 with the settings title.
			if(appTitle.getText().toString().equals("场控设置")){
				this.dismiss();
			} else if(appTitle.getText().toString().equals("场控管理")){
				this.dismiss();
			} else if(appTitle.getText().toString().equals("禁言管理")){
				appTitle.setText("场控设置");
				tabGroup.setPosition(0);
			}
			break;
		// Switching to page 1 also renames the title, which later decides what back and retry do.
		case R.id.appRightText:
			appTitle.setText("禁言管理");
			tabGroup.setPosition(1);
			break;
		case R.id.jinFrame:
			tabLayout.setPosition(0);
			break;
		case R.id.yijinFrame:
			tabLayout.setPosition(1);
			break;
		// Retry repeats the request that matches the current title: the manager list for settings,
		// or the records list for the other two titles when the second inner tab is selected.
		case R.id.networkBttn:
			if(appTitle.getText().toString().equals("场控设置")){
				getControlFieldList();
			}else if(appTitle.getText().toString().equals("场控管理")){
				if(yijinFrame.isSelected()){
					getRecordList();
				}
			}else if(appTitle.getText().toString().equals("禁言管理")){
				if(yijinFrame.isSelected()){
					getRecordList();
				}
			}
			break;
		case R.id.searchFText:
			hideKeyboard();
			getSearchFData();
			break;
		case R.id.searchGText:
			hideKeyboard();
			getSearchGData();
			break;
		}
	}
	
	/**
	 * Tells the listener the dialog is visible by passing false.
	 */
	@Override
	public void show() {
		super.show();
		if(mListener != null){
			mListener.onViewDismiss(false);
		}
	}
	
	/**
	 * Hides the keyboard before super.dismiss, while inputFEdit still belongs to an attached
	 * window, then reports true to the listener.
	 */
	@Override
	public void dismiss() {
		hideKeyboard();
		super.dismiss();
		if(mListener != null){
			mListener.onViewDismiss(true);
		}
	}
	
	/**
	 * Uses inputFEdit's window token for both search boxes; they share the dialog's window, so
	 * either keyboard is hidden.
	 */
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputFEdit.getWindowToken(), 0);
	}
	
	/**
	 * An empty loadString hides the caption; the drawable is set again on each call because
	 * stopLoading clears it.
	 */
	private void startLoading(String loadString){
		loadImage.setImageDrawable(loadDrawable);
		loadLayout.setVisibility(View.VISIBLE);
		loadText.setVisibility(TextUtils.isEmpty(loadString) ? View.GONE : View.VISIBLE);
		loadText.setText(loadString);
		loadDrawable.start();
	}
	
	private void stopLoading(){
		loadImage.setImageDrawable(null);
		loadLayout.setVisibility(View.GONE);
		loadText.setVisibility(View.GONE);
	}
	
	/**
	 * Offline, it shows the retry layout and returns without a request; online, it hides that
	 * layout, and a null UserData sends empty userid and token.
	 */
	public void getControlFieldList(){
		networkLayout.setVisibility(RegHelper.isNetwork(mContext) ? View.GONE : View.VISIBLE);
		if(!RegHelper.isNetwork(mContext)){
			return;
		}
		
		startLoading("");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("anchorid", serverUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=managerSet", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onFieldResult(statusCode, message, result);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onFieldResult(responseCode, message, null);
			}
		});
	}
	
	/**
	 * Status 0 is success. A JSON error turns it into -1, with a network message if result was
	 * null and a parse message otherwise. On any failure managerdatalist keeps its previous rows.
	 * Status 2 also reports type 3 with zero and empty fields to
	 * the listener.
	 */
	private void onFieldResult(int statusCode,String message,String result){
		stopLoading();
		
		List<ControlObject> parsedlist = new ArrayList<LiveFieldGagDialog.ControlObject>();
		
		String msgString = message;
		if(statusCode == 0){
			try {
				if(!TextUtils.isEmpty(result)){
					JSONArray jsonArray = new JSONArray(result);
					for(int i =0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Rows from this list are marked isManager 1 and isSearch 1, so their
						// button offers to remove the controller.
						parsedlist.add(new ControlObject(
								RegHelper.getJSONInt(jsonObject, "uid"), 
								RegHelper.getJSONString(jsonObject, "guanchan_number"), 
								RegHelper.getJSONString(jsonObject, "nickname"), 
								RegHelper.getJSONString(jsonObject, "username"),
								RegHelper.getJSONString(jsonObject, "picurl"), 
								0, 
								1,
								1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msgString = result == null ? mContext.getResources().getString(R.string.network_exception) : mContext.getResources().getString(R.string.json_exception);
				statusCode = -1;
			}
		}
		
		if(statusCode == 0){
			// Clear and addAll keep the shared list instance that managerAdapter and
			// onMemberControlResult rely on.
			managerdatalist.clear();
			managerdatalist.addAll(parsedlist);
			this.dataFLayout.setVisibility(managerdatalist.size() > 0 ? View.GONE : View.VISIBLE);
			this.dataFText.setText("暂无设置信息");
			this.managerTitleText.setVisibility(managerdatalist.size() > 0 ? View.VISIBLE : View.GONE);
			// The adapter is created on the first successful load and reused afterwards.
			if(managerAdapter == null){
				managerAdapter = new ControlAdapter(LayoutInflater.from(mContext), managerdatalist);
				managerListView.setAdapter(managerAdapter);
			}else{
				managerAdapter.updateListData(managerdatalist);
			}
		}else{
			Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	/**
	 * Offline shows a toast instead of the retry layout. Unlike getSearchGData, an empty trimmed
	 * key is still sent as skey.
	 */
	public void getSearchFData(){
		if(!RegHelper.isNetwork(mContext)){
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String searchKey = inputFEdit.getText().toString().trim();
		
		startLoading("搜索中...");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("skey", searchKey);
			jsonObject.put("anchorid", serverUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=searchPerson", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onSearchFResult(statusCode, message, result);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onSearchFResult(responseCode, message, null);
			}
		});
	}
	
	public void onSearchFResult(int statusCode,String message,String result){
		stopLoading();
		// A new list is assigned before parsing; searchAdapter keeps its previous list until a
		// successful result passes the new one to updateListData.
		searchdatalist = new ArrayList<LiveFieldGagDialog.ControlObject>();
		
		String msgString = message;
		if(statusCode == 0){
			try {
				if(!TextUtils.isEmpty(result)){
					JSONArray jsonArray = new JSONArray(result);
					for(int i =0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// isShutup and isManager come from the server, and isSearch is 0 to mark
						// search rows.
						searchdatalist.add(new ControlObject(
								RegHelper.getJSONInt(jsonObject, "uid"), 
								RegHelper.getJSONString(jsonObject, "guanchan_number"), 
								RegHelper.getJSONString(jsonObject, "nickname"), 
								RegHelper.getJSONString(jsonObject, "username"),
								RegHelper.getJSONString(jsonObject, "picurl"), 
								RegHelper.getJSONInt(jsonObject, "isShutup"), 
								RegHelper.getJSONInt(jsonObject, "isManager"),
								0));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msgString = result == null ? mContext.getResources().getString(R.string.network_exception) : mContext.getResources().getString(R.string.json_exception);
				statusCode = -1;
			}
		}
		
		if(statusCode == 0){
			// The empty message is shown only when both the search results and the manager list
			// are empty, since both lists share this section.
			this.dataFLayout.setVisibility(searchdatalist.size() > 0 ||managerdatalist.size() > 0 ? View.GONE : View.VISIBLE);
			this.dataFText.setText("暂无设置信息");
			if(searchAdapter == null){
				searchAdapter = new ControlAdapter(LayoutInflater.from(mContext), searchdatalist);
				searchListView.setAdapter(searchAdapter);
			}else{
				searchAdapter.updateListData(searchdatalist);
			}
		}else{
			Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	
	/**
	 * Sends flag 1 to make a non-manager a controller and flag 0 to remove one; for example,
	 * isManager 0 gives flag 1.
	 */
	public void setMemberControlData(final ControlObject controlObject){
		if(!RegHelper.isNetwork(mContext)){
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		startLoading("提交中...");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("uid", controlObject.uid);
			jsonObject.put("flag", controlObject.isManager == 0 ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=managerModify", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onMemberControlResult(statusCode, message, result, controlObject);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onMemberControlResult(responseCode, message, null, controlObject);
			}
		});
	}
	
	/**
	 * On success the listener gets type 1 with isActive set to the new state, then the local lists
	 * are patched instead of reloaded. The listener call and the add/remove branch read
	 * object.isManager before the loop below flips matching search rows, which may include object
	 * itself, so this order must be kept.
	 */
	private void onMemberControlResult(int statusCode,String message,String result,ControlObject object){
		stopLoading();
		
		if(statusCode == 0){
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			if(mListener != null){
				mListener.onLiveFieldGag(1, object.uid, object.nickname, object.username, object.isManager == 0 ? 1 : 0);
			}
			
			if(object.isManager == 0){
				// A new manager-list copy is inserted at the top with isManager 1 and isSearch 1.
				managerdatalist.add(0, new ControlObject(object.uid, object.guanchan_number, object.nickname, object.username
						, object.picurl, 0,1 ,1));
			}else{
				// Walks backwards so that removing an entry does not skip the next one; every
				// entry with the same uid is removed.
				for(int i = managerdatalist.size() -1;i>=0;i--){
					ControlObject controlObject = managerdatalist.get(i);
					if(controlObject.uid == object.uid){
						managerdatalist.remove(controlObject);
					}
				}
			}
			
			// Flips isManager on every search row with this uid, so the row's button label changes
			// after the refresh below.
			for (int i = 0; searchdatalist != null && i < searchdatalist.size(); i++) {
				ControlObject controlObject = searchdatalist.get(i);
				if(controlObject.uid == object.uid){
					controlObject.isManager = controlObject.isManager == 0 ? 1 : 0;
				}
			}
			if(this.managerTitleText != null){
				this.managerTitleText.setVisibility(managerdatalist.size() > 0 ? View.VISIBLE : View.GONE);
			}
			if(searchdatalist != null && searchAdapter != null){
				searchAdapter.updateListData(searchdatalist);
			}
			// If the manager list was never loaded, the adapter is null and the patched list
			// appears only after a later load builds it.
			if(managerAdapter != null){
				managerAdapter.updateListData(managerdatalist);
			}
		}else{
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	
	/**
	 * Same offline handling as getControlFieldList, but it also sets the retry layout's background
	 * to font_base_white and sends liveid along with anchorid.
	 */
	public void getRecordList(){
		networkLayout.setVisibility(RegHelper.isNetwork(mContext) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(mContext.getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(mContext)){
			return;
		}
		
		startLoading("");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("anchorid", serverUserId);
			jsonObject.put("liveid", liveid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupSet", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onRecordResult(statusCode, message, result);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onRecordResult(responseCode, message, null);
			}
		});
	}
	
	private void onRecordResult(int statusCode,String message,String result){
		stopLoading();
		dataRlist = new ArrayList<LiveFieldGagDialog.RecordObject>();
		
		String msgString = message;
		if(statusCode == 0){
			try {
				if(!TextUtils.isEmpty(result)){
					JSONArray jsonArray = new JSONArray(result);
					for(int i =0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Every record row is given isShutup 1 and isManager 1, so its button
						// offers to lift the mute.
						dataRlist.add(new RecordObject(
								RegHelper.getJSONInt(jsonObject, "uid"), 
								RegHelper.getJSONString(jsonObject, "guanchan_number"), 
								RegHelper.getJSONString(jsonObject, "nickname"), 
								RegHelper.getJSONString(jsonObject, "username"),
								RegHelper.getJSONString(jsonObject, "picurl"), 
								1, 
								1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msgString = result == null ? mContext.getResources().getString(R.string.network_exception) : mContext.getResources().getString(R.string.json_exception);
				statusCode = -1;
			}
		}
		
		if(statusCode == 0){
			this.dataRLayout.setVisibility(dataRlist.size() > 0 ? View.GONE : View.VISIBLE);
			this.dataRText.setText("暂无禁言信息");
			if(rAdapter == null){
				rAdapter = new RecordAdapter(LayoutInflater.from(mContext), dataRlist);
				listRView.setAdapter(rAdapter);
			}else{
				rAdapter.updateListData(dataRlist);
			}
		}else{
			Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	/**
	 * An empty trimmed key returns silently, with no toast and no loading indicator; onGagResult
	 * depends on this when the search box is empty.
	 */
	public void getSearchGData(){
		if(!RegHelper.isNetwork(mContext)){
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String searchKey = inputGEdit.getText().toString().trim();
		if(TextUtils.isEmpty(searchKey))return;
		
		startLoading("搜索中...");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("skey", searchKey);
			jsonObject.put("liveid", liveid);
			jsonObject.put("anchorid", serverUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=searchPerson", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onSearchGResult(statusCode, message, result);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onSearchGResult(responseCode, message, null);
			}
		});
	}
	
	public void onSearchGResult(int statusCode,String message,String result){
		stopLoading();
		dataGlist = new ArrayList<LiveFieldGagDialog.RecordObject>();
		
		String msgString = message;
		if(statusCode == 0){
			try {
				if(!TextUtils.isEmpty(result)){
					JSONArray jsonArray = new JSONArray(result);
					for(int i =0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Unlike the records list, these rows keep the server's isShutup and
						// isManager values.
						dataGlist.add(new RecordObject(
								RegHelper.getJSONInt(jsonObject, "uid"), 
								RegHelper.getJSONString(jsonObject, "guanchan_number"), 
								RegHelper.getJSONString(jsonObject, "nickname"), 
								RegHelper.getJSONString(jsonObject, "username"),
								RegHelper.getJSONString(jsonObject, "picurl"), 
								RegHelper.getJSONInt(jsonObject, "isShutup"), 
								RegHelper.getJSONInt(jsonObject, "isManager")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msgString = result == null ? mContext.getResources().getString(R.string.network_exception) : mContext.getResources().getString(R.string.json_exception);
				statusCode = -1;
			}
		}
		
		if(statusCode == 0){
			this.dataGLayout.setVisibility(dataGlist.size() > 0 ? View.GONE : View.VISIBLE);
			this.dataGText.setText("暂无搜索信息");
			// The section title shows only when there are results.
			this.managTitleText.setVisibility(dataGlist.size() > 0 ? View.VISIBLE : View.GONE);
			if(gAdapter == null){
				gAdapter = new RecordAdapter(LayoutInflater.from(mContext), dataGlist);
				listGView.setAdapter(gAdapter);
			}else{
				gAdapter.updateListData(dataGlist);
			}
		}else{
			Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	/**
	 * second is 1 when the member is not muted and 0 when muted, so each click toggles; tag is
	 * always sent as 0.
	 */
	public void setMemberGag(final RecordObject object){
		if(!RegHelper.isNetwork(mContext)){
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		startLoading("提交中...");
		
		UserData userData = appDefault.getUserData();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("anchorid", serverUserId);
			jsonObject.put("uid", object.uid);
			jsonObject.put("liveid", liveid);
			jsonObject.put("second", object.isShutup == 0 ? 1 : 0);
			jsonObject.put("tag", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupModify", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int statusCode, String message, String result) {
				onGagResult(statusCode, message, result, object);
			}
			
			@Override
			public void onHttpFail(int responseCode, String message) {
				onGagResult(responseCode, message, null, object);
			}
		});
	}
	
	/**
	 * On success the listener gets type 2 with the new mute state, then both lists are fetched
	 * again instead of patched. The two requests run at the same time, and each calls startLoading
	 * and stopLoading, so whichever finishes first hides the indicator.
	 */
	private void onGagResult(int statusCode,String message,String result,RecordObject object){
		stopLoading();
		
		if(statusCode == 0){
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			if(mListener != null){
				mListener.onLiveFieldGag(2, object.uid, object.nickname, object.username, object.isShutup == 0 ? 1 : 0);
			}
			getSearchGData();
			getRecordList();
		}else{
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			if(statusCode == 2){
				if(mListener != null){
					mListener.onLiveFieldGag(3, 0, "", "", 0);
				}
			}
		}
	}
	
	
	/**
	 * Binds ControlObject rows for both the manager list and the search list; it keeps the given
	 * list by reference, so callers' changes become visible after updateListData.
	 */
	class ControlAdapter extends BaseAdapter{
		
		LayoutInflater inflater = null;
		List<ControlObject> datalist = null;
		
		public ControlAdapter(LayoutInflater inflater,List<ControlObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Swaps in the list and asks the ListView to redraw; the same instance can be passed again
		 * after in-place edits.
		 */
		public void updateListData(List<ControlObject> datalist){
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
			// Ids are row positions, so they change whenever the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused; every field is set again below, so no state from an
			// earlier row carries over.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_field_control, null);
			}
			View lineView = convertView.findViewById(R.id.lineView);
			TextView statuText = (TextView) convertView.findViewById(R.id.statuText);
			ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
			Button button = (Button) convertView.findViewById(R.id.statusBttn);
			
			final ControlObject object = datalist.get(position);
			// The divider is hidden only above the first row.
			lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			statuText.setVisibility(View.GONE);
			TCUtils.showCirclepicWithUrl(mContext, userImage, object.picurl, R.drawable.head_photo_default);
			nameText.setText(object.nickname);
			messageText.setText("观禅号:  "+object.guanchan_number);
			// The label follows isManager, and the click sends the opposite flag through
			// setMemberControlData.
			button.setText(object.isManager == 1 ? "取消场控" : "设为场控");
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setMemberControlData(object);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Same binding pattern as ControlAdapter, for the mute search and records lists; its button
	 * toggles the mute through setMemberGag.
	 */
	class RecordAdapter extends BaseAdapter{

		LayoutInflater inflater = null;
		List<RecordObject> datalist = null;
		
		public RecordAdapter(LayoutInflater inflater,List<RecordObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateListData(List<RecordObject> datalist){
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_operation_record, null);
			}
			View lineView = convertView.findViewById(R.id.lineView);
			ImageView userImage = (ImageView) convertView.findViewById(R.id.userImage);
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
			Button button = (Button) convertView.findViewById(R.id.statusBttn);
			
			lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			
			final RecordObject object = datalist.get(position);
			TCUtils.showCirclepicWithUrl(mContext, userImage, object.picurl, R.drawable.head_photo_default);
			nameText.setText(object.nickname);
			messageText.setText("观禅号:  "+object.guanchan_number);
			// The label follows isShutup: 1 offers to lift the mute, anything else offers to mute.
			button.setText(object.isShutup == 1 ? "取消禁言" : "禁言");
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setMemberGag(object);
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Row model for controller lists; isSearch is 1 for rows from the manager list and 0 for rows
	 * from a search.
	 */
	class ControlObject{
		
		int uid = 0;
		String guanchan_number = "";
		String nickname = "";
		String username = "";
		String picurl = "";
		int isShutup = 0;
		int isManager = 0;
		int isSearch = 0;
		
		public ControlObject(int uid,String guanchan_number,String nickname,String username,
				String picurl,int isShutup,int isManager,int isSearch) {
			this.uid = uid;
			this.guanchan_number = guanchan_number;
			this.nickname = nickname;
			this.username = username;
			this.picurl = picurl;
			this.isShutup = isShutup;
			this.isManager = isManager;
			this.isSearch = isSearch;
		}
	}
	
	/**
	 * Row model for mute lists; isShutup drives both the button label and the value sent as
	 * second.
	 */
	class RecordObject{
		
		int uid = 0;
		String guanchan_number = "";
		String nickname = "";
		String username = "";
		String picurl = "";
		int isShutup = 0;
		int isManager = 0;
		
		public RecordObject(int uid,String guanchan_number,String nickname,String username,
				String picurl,int isShutup,int isManager) {
			this.uid = uid;
			this.guanchan_number = guanchan_number;
			this.nickname = nickname;
			this.username = username;
			this.picurl = picurl;
			this.isShutup = isShutup;
			this.isManager = isManager;
		}
	}
	
	/**
	 * Orders rows by ascending isSearch, which puts search rows (0) before manager-list rows (1).
	 */
	private class SortComparator implements Comparator<ControlObject>{

		@Override
		public int compare(ControlObject lhs, ControlObject rhs) {
			return Integer.valueOf(lhs.isSearch).compareTo(Integer.valueOf(rhs.isSearch));
		}
	}
	
	/**
	 * Callback for the host. In onLiveFieldGag, type 1 reports a manager toggle and type 2 a mute
	 * toggle, with isActive as the new 0/1 state; type 3 reports server status 2 with uid 0 and
	 * empty names. onViewDismiss gets false on show and true on dismiss.
	 */
	public interface OnLiveFieldGagListener{
		
		public void onLiveFieldGag(int type,int uid,String nickname,String username,int isActive);
		
		public void onViewDismiss(boolean isDismiss);
	}
}
