/*
 * Shows the offerings for a temple whose id comes in the launching intent, lets the user pick an
 * offering size, and sends them on to enter personal details or to choose a temple. onCreate reads
 * the intent extras, wires the listeners and calls getTributeData, which posts a request;
 * onTributeResult parses the reply into ItemObject rows with SelectObject sizes and binds them
 * through ItemAdapter. Tapping a row opens offerDialog, whose submit callback checks login and
 * starts the next page for a result, which onActivityResult then acts on. When comeType is 1, the
 * title's right-hand text becomes a follow toggle driven by setTempleAttentionData.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.OfferingsUnitDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportSamboPage extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_TEMPLE_LIST = 2;
	private static final int REQUEST_INPUT_DATA = 3;
	
	TextView appRightText = null;
	ListView listView = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * Created lazily and never reset, so the intro message appears at most once per activity
	 * instance, even when the data is reloaded after login or after returning from input.
	 */
	CurrencyDialog currencyDialog = null;//通用弹窗
	OfferingsUnitDialog offerDialog = null;
	LoadingDialog loadDialog = null;
	
	ItemAdapter mAdapter = null;
	List<ItemObject> tributelist = null;
	
	/**
	 * Read from the intent with a default of 0. A value of 0 or less means no temple is chosen
	 * yet, which changes the dialog's button text and where submit leads.
	 */
	int temple_id = 0;
	/**
	 * A value of 1 turns appRightText into a follow button for the temple. Any other value makes
	 * it open the "my offerings" page.
	 */
	int comeType = 0;
	
	/**
	 * Reuses the single offerDialog: it is given this row's popup title and size list plus the
	 * page's temple_id, and that temple_id is later handed back to onSubmit as templeId.
	 */
	private void onItemClick(ItemObject obj) {
	    AppUtils.onUmengEvent(this, "three_treasures_name", "title", obj.name);
	    
		offerDialog.setOfferingsTitle(obj.popup);
		offerDialog.setOfferingsButton(temple_id>0 ? "去填写个人信息" : "去选择供养寺院");
		offerDialog.setDataList(temple_id, obj.gongpin_id, obj.sizes);
		offerDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_sambo_page);
		
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        
		offerDialog = new OfferingsUnitDialog(this);
		loadDialog = new LoadingDialog(this);
		
		// Both extras are read before the listeners that depend on them are installed.
		temple_id = getIntent().getIntExtra("temple_id",0);
		comeType = getIntent().getIntExtra("comeType", 0);
		
		//返回键
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        finish();
		    }
		});
		
		//title
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("选择供品");
		
		appRightText = (TextView)findViewById(R.id.appRightText);
        //控件
        listView = (ListView)findViewById(R.id.listView);
        //异常布局
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        
        //网络异常
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        
        appRightText.setVisibility(View.VISIBLE);
        // In follow mode the label stays empty until onTributeResult sets it from the server's
        // is_temple_attention.
        appRightText.setText(comeType==1 ? "" : "我的供养");
        
        //从寺院进入时为关注按钮，否则进入我的供养
        appRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.onUmengEvent(SupportSamboPage.this, "three_treasures_my_support");
				// A guest is sent to LoginPage with plain startActivity, so there is no result and
				// no automatic reload after logging in from here.
				if(((App)getApplication()).getUserData()==null){
					Intent intent = new Intent(SupportSamboPage.this,LoginPage.class);
					startActivity(intent);
					return;
				}
		        if(comeType==1){
		        	// Sends 1 when the button currently shows as followed and 0 otherwise. The
		        	// selected state is only flipped in onTempleAttentionResult after the server
		        	// reports success.
		        	setTempleAttentionData(temple_id,appRightText.isSelected() ? 1 : 0);
		        }
		        else{
		        	Intent intent = new Intent(SupportSamboPage.this,SupportMyselftPage.class);
					startActivity(intent);
		        }
			}
		});
        
        //对话框回调
        offerDialog.setOnSubmitListener(new OfferingsUnitDialog.OnSubmitListener() {
			@Override
			public void onSubmit(int templeId,int gongpin_id,SelectObject obj) {
				if(((App)getApplication()).getUserData()==null){
					Intent intent = new Intent(SupportSamboPage.this,LoginPage.class);
					startActivity(intent);
					return;
				}
				// With a known temple the user goes straight to the info page with the chosen
				// size. Otherwise they pick a temple first, and only the size id is passed on.
				if(templeId > 0){
					Intent intent = new Intent(SupportSamboPage.this,SupportInputDataPage.class);
					intent.putExtra("temple_id", templeId);
					intent.putExtra("size_id", obj.id);
					intent.putExtra("isBackSupport", false);
					startActivityForResult(intent,REQUEST_INPUT_DATA);
				}
				else{
					Intent intent = new Intent(SupportSamboPage.this,SupportTempleListPage.class);
					intent.putExtra("size_id", obj.id);
					startActivityForResult(intent,REQUEST_TEMPLE_LIST);
				}
			}
		});
        //重新加载数据
        networkBttn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getTributeData();
			}
        	
        });
        // First load. The retry button above calls the same method after a network failure.
        getTributeData();
	}
	
	//=========================tribute=======================
	
	private void getTributeData(){
		// Without a network connection the error layout is shown and no request is sent. Otherwise
		// the layout is hidden and loading continues.
		networkLayout.setVisibility(RegHelper.isNetwork(SupportSamboPage.this)?View.GONE:View.VISIBLE);
		if(!RegHelper.isNetwork(SupportSamboPage.this)){
			return;
		}
		// The animation is cleared again in onTributeResult, whether the request succeeds or
		// fails.
		AnimationDrawable animation = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animation);
        loadImage.setVisibility(View.VISIBLE);
        animation.start();
        
		JSONObject params = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try{
			// Guests send empty strings for userid and token. Any exception while filling params
			// is only logged, and the request still goes out with whatever was put.
			params.put("userid", userData==null ? "" : Integer.valueOf(userData.getUserid()));
			params.put("token", userData==null ? "" : userData.getToken());
			params.put("temple_id", temple_id);
		}
		catch(Exception e){
			e.printStackTrace();
		}
        //url
		HttpRequest.getInstance().executePost(true,"/api.php?c=Faxian&a=gongyangOne", params,
				new OnHttpResultListener(){
					@Override
					public void onHttpSuccess(int code,String msg, String data) {
						onTributeResult(code,msg,data);
					}

					@Override
					public void onHttpFail(int code,String msg) {
						// Success and failure both end in onTributeResult. Failure passes null
						// data, so the code value decides which branch runs.
						onTributeResult(code,msg,null);
					}
				}
		);
	}
	
	/**
	 * Returns early when the activity is finishing so that views are not touched. Every call
	 * builds a new tributelist, so old rows are replaced rather than appended.
	 */
	public void onTributeResult(int code, String msg, final String result) {
		if(isFinishing()){
			return;
		}
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		tributelist = new ArrayList<ItemObject>();
		String content = "";
		String warning = "";
		int is_temple_attention = 0;
		// Any parse exception changes code to -1, so the list is not rebound. The toast says
		// network exception when result was null and JSON exception otherwise.
		if (code == 0) {
			try {
				JSONObject jobj = new JSONObject(result);
				content = RegHelper.getJSONString(jobj, "content");
				warning = RegHelper.getJSONString(jobj, "warning");
				is_temple_attention = RegHelper.getJSONInt(jobj, "is_temple_attention");
				
				// Each element of gongpin becomes one ItemObject, and each element of its sizes
				// array becomes a SelectObject(size_id, numsdays, price). If the second of two
				// entries has malformed sizes, one item is already in tributelist, but code
				// becomes -1, so nothing is shown.
				String gongpin = RegHelper.getJSONArrayText(jobj, "gongpin");
				JSONArray array = new JSONArray(gongpin);
				for(int i=0;i<array.length();i++){
					JSONObject obj = array.getJSONObject(i);
					int gongpin_id = RegHelper.getJSONInt(obj, "gongpin_id");
					String name = RegHelper.getJSONString(obj, "name");
					
					String linkurl= RegHelper.getJSONString(obj, "linkurl");
					String popup = RegHelper.getJSONString(obj, "popup");
					
					String sizes = RegHelper.getJSONArrayText(obj, "sizes");
					JSONArray sizeArray = new JSONArray(sizes);
					List<SelectObject> sizelist = new ArrayList<SelectObject>();
					for(int j=0;j<sizeArray.length();j++){
						JSONObject sizeObj = sizeArray.optJSONObject(j);
						int id = RegHelper.getJSONInt(sizeObj, "size_id");
						String numsdays = RegHelper.getJSONString(sizeObj, "numsdays");
						int price = RegHelper.getJSONInt(sizeObj, "price");
						sizelist.add(new SelectObject(id,numsdays,price));
					}
					tributelist.add(new ItemObject(gongpin_id,name,linkurl,popup,sizelist));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				msg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		if (code == 0) {
			if(comeType==1){
				// An is_temple_attention of 1 marks the button selected, and the label follows
				// that state.
				appRightText.setSelected(is_temple_attention==1 ? true : false);
		        appRightText.setText(appRightText.isSelected() ? "已关注" : "关注师父寺院");
			}
			// Shown only when the server sends non-empty content and no dialog has been created
			// before.
			if(!TextUtils.isEmpty(content) && currencyDialog==null){
				currencyDialog = new CurrencyDialog(this);
				currencyDialog.setMessage(content);
				currencyDialog.setMessageServeGravity(Gravity.CENTER);
				currencyDialog.setMessageServe(warning);
				currencyDialog.setPositiveClick("开始供养", null);
				currencyDialog.show();
			}
			// The empty-state layout appears when no offerings parsed, yet the adapter is still
			// given the empty list.
			dataLayout.setVisibility(tributelist.size()>0 ? View.GONE : View.VISIBLE);
	        dataText.setText("暂无供品");
	        
			// The first success creates and attaches the adapter. Later loads swap in the new list
			// via updateListData.
			if(mAdapter==null){
				mAdapter = new ItemAdapter(LayoutInflater.from(SupportSamboPage.this),tributelist);
				listView.setAdapter(mAdapter);
			}
			else{
				mAdapter.updateListData(tributelist);
			}
		}
		else {
			// Code 2 clears the stored user and opens login for a result. A result carrying
			// login=true then reloads through onActivityResult.
			if(code == 2){
				((App)getApplication()).setUserData(null);
				Intent intent = new Intent(SupportSamboPage.this,LoginPage.class);
				startActivityForResult(intent,REQUEST_LOGIN);
			}
			doToast(msg);
		}
	}
	
	//==========================templeAttention=======================
	
	public void setTempleAttentionData(int temple_id,int flag){
		if(!RegHelper.isNetwork(SupportSamboPage.this)){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.show();
		JSONObject params = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try{
			params.put("userid", userData==null ? "" : Integer.valueOf(userData.getUserid()));
			params.put("token", userData==null ? "" : userData.getToken());
			params.put("tid", temple_id);
			params.put("flag", flag);
		}
		catch(Exception e){
			e.printStackTrace();
		}
        //url
		HttpRequest.getInstance().executePost(false,"/api.php?c=Faxian&a=templeAttention", params,
				new OnHttpResultListener(){
					@Override
					public void onHttpSuccess(int code,String msg, String data) {
						onTempleAttentionResult(code,msg,data);
					}

					@Override
					public void onHttpFail(int code,String msg) {
						onTempleAttentionResult(code,msg,null);
					}
				}
		);
	}
	
	/**
	 * On success the follow state is toggled locally rather than read from the reply. Code 2
	 * clears the user and opens login without asking for a result.
	 */
	public void onTempleAttentionResult(int code, String msg, final String result) {
		loadDialog.dismiss();
		if (code == 0) {
			appRightText.setSelected(!appRightText.isSelected());
	        appRightText.setText(appRightText.isSelected() ? "已关注" : "关注师父寺院");
	        doToast(msg);
		}
		else {
			if(code == 2){
				((App)getApplication()).setUserData(null);
				Intent intent = new Intent(SupportSamboPage.this,LoginPage.class);
				startActivity(intent);
			}
			doToast(msg);
		}
	}

	/**
	 * The checks are independent if-blocks, not else-ifs. For REQUEST_INPUT_DATA, both changeData
	 * and request_ok are read from the same intent, so the page can reload and then finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK
				&& null != data) {
			boolean login = data.getBooleanExtra("login", false);
			if(login){
				getTributeData();
			}
			
		}
		// When a temple was chosen and the follow-up succeeded, this page closes itself.
		if (requestCode == REQUEST_TEMPLE_LIST && resultCode == RESULT_OK
				&& null != data) {
			boolean request_ok = data.getBooleanExtra("request_ok", false);
			if(request_ok){
				finish();
			}
			
		}
		if (requestCode == REQUEST_INPUT_DATA && resultCode == RESULT_OK
				&& null != data) {
			boolean changeData = data.getBooleanExtra("changeData", false);
			if(changeData){
				getTributeData();
			}
		}
		
		if (requestCode == REQUEST_INPUT_DATA && resultCode == RESULT_OK
				&& null != data) {
			boolean request_ok = data.getBooleanExtra("request_ok", false);
			if(request_ok){
				finish();
			}
		}
	}
	
	/**
	 * One offering row. sizes goes to offerDialog, and linkurl is opened by the row's tableText.
	 */
	class ItemObject {
		int gongpin_id;
		String name;

		String linkurl;
		String popup;
		List<SelectObject> sizes;
		
		public ItemObject(int gongpin_id,String name,String linkurl,String popup,List<SelectObject> sizes) {
			this.gongpin_id = gongpin_id;
			this.name = name;
			
			this.linkurl=linkurl;
			this.popup=popup;
			this.sizes = sizes;
		}
	}
	
	/**
	 * Holds a reference to the list it is given, not a copy. updateListData replaces that
	 * reference and refreshes the ListView.
	 */
	class ItemAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<ItemObject> datalist = null;
		
		public ItemAdapter(LayoutInflater inflater,List<ItemObject> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateListData(List<ItemObject> datalist) {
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
			// The row position doubles as the item id, because the offerings have no stable id
			// used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when none is recycled. Its child views are cached in
			// a ViewHolder stored as the tag.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_support_sambo, null);
				
				holder.tributeLayout = (LinearLayout)convertView.findViewById(R.id.tributeLayout);
				holder.nameText = (TextView)convertView.findViewById(R.id.nameText);
				holder.tableText = (TextView)convertView.findViewById(R.id.tableText);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			final ItemObject data = datalist.get(position);
			holder.nameText.setText(data.name);
			// Both listeners are set again on every call, so a recycled row always acts on the
			// item now at this position.
			holder.tributeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(data);
				}
			});
			holder.tableText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the offering's linkurl in WebViewPage under the fixed title "表法",
					// passing gongpin_id as id.
					Intent intent = new Intent(SupportSamboPage.this, WebViewPage.class);
					intent.putExtra("id", data.gongpin_id);
					intent.putExtra("title", "表法");
					intent.putExtra("url", data.linkurl);
					SupportSamboPage.this.startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			LinearLayout tributeLayout;
			TextView nameText;
			TextView tableText;
		}
	}
}
