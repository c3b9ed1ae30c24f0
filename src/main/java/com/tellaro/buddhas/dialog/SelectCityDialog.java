/*
 * Lets the user pick a province and then a city from a two-level list fetched from the server, and
 * hands the pair to an OnSelectCityListener. Construction builds the views and immediately calls
 * getCityList, which posts the cached area version. onCityResult then either caches the fresh list
 * the server returns or parses the stored copy, building the City tree in totallist. One ListView
 * and its CityAdapter show either that top level or one province's children, switched by item
 * clicks and the two tab labels, while the province and city fields hold the current choice. The
 * pending request lives in mDisposable under syncObject; onStop cancels it and onStart reissues
 * it.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.RegHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择城市组件
 */
public class SelectCityDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives the chosen pair on save; while it is null the save button does nothing and the
	 * dialog stays open.
	 */
	OnSelectCityListener mListener=null;		
	ListView provinceListView;				
	Context mContext=null;																	
	/**
	 * Top-level entries parsed from the area list; an entry with a son list acts as a province,
	 * one without is picked directly as a city.
	 */
	List<City>totallist=null;												  
	CityAdapter provinceAdapter=null;			
	TextView txtSelectProvince=null;					
	TextView txtSelectCity=null;
	View vSelectCityFlag=null;
	
	/**
	 * Current selection; city is reset to "" whenever a province row is tapped, so save is refused
	 * until a child row is picked.
	 */
	private String province;
	private String city;
	

	ImageView loadImage=null;																		  
	LinearLayout dataLayout=null;																	 
	ImageView dataImage=null;																			
	TextView dataText=null;																				
	
	LinearLayout networkLayout=null;																  
	TextView networkBttn=null;																			
	
	/**
	 * Lock held by getCityList, onStop and both result callbacks, so starting, cancelling and
	 * handling a request never overlap.
	 */
	Object syncObject=null;																		
	Disposable mDisposable=null;													  
	/**
	 * Set when onStop cancels an unfinished request, so the next onStart fetches the list again.
	 */
	private boolean mRequestCancelled=false;
	private List<TabPagesMenu>  menulist; 											 
	public SelectCityDialog(Context context) {
		super(context, R.style.dialog);

		setCanceledOnTouchOutside(false);  
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_city);		
		// Stretches the dialog window over the whole screen.
		WindowManager.LayoutParams p = getWindow().getAttributes();  
		p.width=WindowManager.LayoutParams.MATCH_PARENT;														  
		p.height=WindowManager.LayoutParams.MATCH_PARENT;									
		getWindow().setAttributes(p);  
		
		mContext=context;
		syncObject = new Object();
		totallist=new ArrayList<City>();		
		
		// Runs after totallist and syncObject exist, because intialize starts the request whose
		// callbacks lock syncObject and fill totallist.
		intialize(context);
	}
	
	private void intialize(Context context){			
		
		View vMark=(View)findViewById(R.id.vMark);
		View closeImage=(View)findViewById(R.id.closeImage);
		View saveImage=(View)findViewById(R.id.saveImage);
				
		provinceListView=(ListView)findViewById(R.id.provinceListView);
		
		loadImage=(ImageView)findViewById(R.id.loadImage);
		dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
		dataImage=(ImageView)findViewById(R.id.dataImage);
		
		dataText=(TextView)findViewById(R.id.dataText);
		networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
		
		networkBttn=(TextView)findViewById(R.id.networkBttn);	
		txtSelectProvince=(TextView)findViewById(R.id.txtSelectProvince);
		txtSelectCity=(TextView)findViewById(R.id.txtSelectCity);
		vSelectCityFlag=(View)findViewById(R.id.vSelectCityFlag);				 
		
		provinceAdapter=new CityAdapter(LayoutInflater.from(getContext()));
		provinceListView.setAdapter(provinceAdapter);
		//选择城市
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row with no son list is a city; a row with children is a province, so the list
				// drills into its cities and the city tab appears showing the prompt text.
				List<SelectCityDialog.City> sonlist=provinceAdapter.getItem(position).son;
				if(sonlist==null) {
					city=provinceAdapter.getItem(position).name;
					txtSelectCity.setText(city);
				}else {
					province=provinceAdapter.getItem(position).name;
					provinceAdapter.updateListData(sonlist);
					// Clearing city makes save refuse until a city row is tapped, even if one was
					// chosen under a previous province.
					city="";
					txtSelectProvince.setText(province);
					vSelectCityFlag.setVisibility(View.VISIBLE);
					txtSelectCity.setVisibility(View.VISIBLE);
					txtSelectCity.setText("请选择");
					txtSelectCity.setSelected(true);
					txtSelectProvince.setSelected(false);
				}
			}
		});	
		
		vMark.setOnClickListener(this);	
		closeImage.setOnClickListener(this);
		saveImage.setOnClickListener(this);
		txtSelectProvince.setOnClickListener(this);
		txtSelectCity.setOnClickListener(this);
		vSelectCityFlag.setOnClickListener(this);

		networkBttn.setOnClickListener(this);				
		getCityList();
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// vMark and the close icon both dismiss without notifying the listener.
			case R.id.vMark:	
			case R.id.closeImage:
				dismiss();
				break;			
			case R.id.networkBttn://重新加载
				getCityList();
				break;
			case R.id.saveImage:
				if(mListener!=null){	
					//如果改过,选择好了两级保存
					if(TextUtils.isEmpty(province) || "请选择".equals(txtSelectProvince.getText())) {
						Toast.makeText(getContext(),"请选择所在地",Toast.LENGTH_SHORT).show();
						return;
					}
					if(TextUtils.isEmpty(city) || "请选择".equals(txtSelectCity.getText())) {
						Toast.makeText(getContext(),"请选择城市",Toast.LENGTH_SHORT).show();
						return;
					}
					mListener.onSubmit(province, city);
					dismiss();
				}
				break;
			case R.id.txtSelectProvince:
				// Returns to the top-level list unless no province has been chosen yet.
				if(!"请选择".equals(txtSelectProvince.getText().toString())) {
					provinceAdapter.updateListData(totallist);
					txtSelectCity.setSelected(false);
					txtSelectProvince.setSelected(true);
				}
				
				break;
			case R.id.txtSelectCity:
				// updataListData only finds the province while the adapter holds the top-level
				// list; otherwise the list stays as it is.
				if(!"请选择".equals(txtSelectCity) && !TextUtils.isEmpty(province)) {
					provinceAdapter.updataListData(province);
					txtSelectCity.setSelected(true);
					txtSelectProvince.setSelected(false);
				}
				break;
		}		
	}
	
	  /**
	   * 设置选中城市 
	   */
	public void setDedaultCity(String province_,String city_) {
		// An empty province resets to the prompt state: both fields cleared, city tab hidden,
		// top-level list shown.
		if (TextUtils.isEmpty(province_)) {
			txtSelectProvince.setText("请选择");
			city="";
			province="";
			vSelectCityFlag.setVisibility(View.GONE);
			txtSelectCity.setVisibility(View.GONE);
			txtSelectCity.setSelected(true);
			txtSelectProvince.setSelected(false);
			provinceAdapter.updateListData(totallist);
			return;
		} else {
			// The fields are stored even if no entry matches, so onCityResult can re-apply them
			// later. Example: setDedaultCity("A","B") before loading finds an empty totallist;
			// after loading, A's cities are shown with B on the city tab.
			province=province_;
			city=city_;
			// The loop does not stop at a match, so with duplicate names the last match decides
			// which list is shown.
			for (int i = 0; i < totallist.size(); i++) {
				//选择省份
				if(province_.equals(totallist.get(i).name)) {
					txtSelectProvince.setText(province_);
					txtSelectProvince.setSelected(false);
					//更新城市的listview(listview会清空，可以用item的选中来判断是否该加载到哪个界面)
					List<City> sonlist=totallist.get(i).son;
					//选择城市
					if(sonlist!=null) {
						provinceAdapter.updateListData(sonlist);
						txtSelectCity.setSelected(true);
						txtSelectCity.setText(city_);
						vSelectCityFlag.setVisibility(View.VISIBLE);
						txtSelectCity.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
	}
		
	/**
	 * 保存地址
	 */
	public interface OnSelectCityListener{
		
		public void onSubmit(String p,String c);
	}	
	public void setOnSelectCityListener(OnSelectCityListener listener){
		mListener=listener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads only if onStop interrupted a request; a finished load is kept across stop and
		// start.
		if(mRequestCancelled){
			mRequestCancelled=false;
			getCityList();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		synchronized (syncObject) {
			if(mDisposable!=null && !mDisposable.isDisposed()){
				mDisposable.dispose();
				mDisposable=null;
				mRequestCancelled=true;
			}
		}
	}
	
	public void getCityList() {
		// The retry panel is visible only without a network, and its button calls back into this
		// method.
		networkLayout.setVisibility((RegHelper.isNetwork(getContext()))?View.GONE:View.VISIBLE);
		networkLayout.setBackgroundColor(getContext().getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(getContext())){ 
			return;
		}
		App application=	App.getApplication();	
		UserData userData = application.getUserData();	 
		synchronized (syncObject) {
			// Drops any earlier request so only the latest one delivers a result.
			if(mDisposable!=null){
				mDisposable.dispose();   
			}	
			JSONObject request=new JSONObject();
			try { 
				// Missing user data sends empty strings. A non-numeric user id throws inside the
				// try and is caught, so the request goes out without the fields not yet put.
				request.put("userid", userData==null?"":Integer.valueOf(userData.getUserid()));
				request.put("token",userData==null?"":userData.getToken());
				// Sends the version of the cached area list, so the server can answer with
				// isUpdate other than 1 and the stored copy is used.
				request.put("areav",application.getProvinceVersion());
				
			} catch (Exception e) { 
				e.printStackTrace();
			}
			mDisposable= HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=areaList", request, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int status, String message,
					  String content) {
				synchronized (syncObject) {   
					onCityResult(status, message, content);		 
				}			
			}			
			@Override
			public void onHttpFail(int error, String message) {
				synchronized (syncObject) {    
					// A failure has no body, so onCityResult skips parsing and toasts message.
					onCityResult(error, message, null); 
				}			
			}
			});
		}		 
	}
	/**
	 * 解析城市
	 */
	private void onCityResult(int status,String message,String content){				
		if (status==0) { 
			try { 	
				// Cleared before parsing, so a success with null content leaves the list empty and
				// shows the empty-data layout.
				totallist.clear();
				if(content!=null){
					
					JSONObject response=new JSONObject(content);
					JSONArray  jsonArray=null;
					String    version=null;
				 //返回
					version=response.optString("areav") ;					 
					//是否更新
					if(response.optInt("isUpdate")==1){
						App application=	App.getApplication();	
						application.saveProvinceData( response.optString("city"),version);
						jsonArray=response.optJSONArray("city");	
					}else{
						App application=	App.getApplication();	
						String provinceData=application.getProvinceData();
						jsonArray=new JSONArray(provinceData);
					}
					
					//拼装
					for (int i = 0; jsonArray!=null &&  i < jsonArray.length(); i++) {
					 
						JSONArray sonObject=null; 
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						if(jsonObject.optJSONArray("son")!=null){
							sonObject=jsonObject.optJSONArray("son");
							List<City> soncitylist=new ArrayList<SelectCityDialog.City>();
							for (int j = 0; j < sonObject.length(); j++) {
								JSONObject object=sonObject.getJSONObject(j);							
								City city=new City(RegHelper.getJSONString(object,"cid"), RegHelper.getJSONString(object, "name"),RegHelper.getJSONString(object, "level"));
								soncitylist.add(city);
							}
							City cityson=new City(RegHelper.getJSONString(jsonObject,"cid"), RegHelper.getJSONString(jsonObject,"name"),RegHelper.getJSONString(jsonObject,"level"), soncitylist);
						 	totallist.add(cityson);
						}else{ 
							City city=new City(RegHelper.getJSONString(jsonObject,"cid"), RegHelper.getJSONString(jsonObject,"name"),RegHelper.getJSONString(jsonObject,"level"));
							totallist.add(city);
							
						}						
					}	
						
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Turns a parse failure into an error so the toast path runs; the message names
				// the network when there was no body and the JSON otherwise.
				status=-1;  
				message=getContext().getResources().getString(content==null ?R.string.network_exception:R.string.json_exception);
			}
		}	
		if (status==0) { 
			dataLayout.setVisibility((totallist.size()>0)?View.GONE:View.VISIBLE);
			provinceAdapter.updateListData(totallist);
			txtSelectCity.setSelected(false);
			txtSelectProvince.setSelected(true);
				//填写默认值
			setDedaultCity(province,city);				
			
		} else {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			// Status 2 adds a second toast about the expired login.
			if(status == 2) {
				Toast.makeText(getContext(),"登录失效",Toast.LENGTH_SHORT).show();
			}
		} 
		
	}	

	
	/**
	 * 省份
	 */		
	class CityAdapter extends BaseAdapter{		
		
		/**
		 * datalist is whichever level is shown; it starts empty until onCityResult supplies
		 * totallist.
		 */
		LayoutInflater inflater=null;				
		List<City> datalist=null;
		
		public CityAdapter(LayoutInflater inflater) {
			this.inflater=inflater;
			datalist=new ArrayList<SelectCityDialog.City>();
		}
		
		/**
		 * Switches to the children of the entry named province in the current list; no match, or a
		 * match that is a leaf, leaves the list unchanged.
		 */
		public void updataListData(String province) {
			for (int i = 0; i < datalist.size(); i++) {
				if(province.equals(datalist.get(i).name)) {
					 List<City> sonlist= datalist.get(i).son;
					 if(sonlist!=null) {
						 datalist=sonlist;
						 notifyDataSetChanged();
					 }
				}
			}
		}
		
		public void updateListData(List<City> list) {
			// Keeps the given list itself, not a copy, so it shares the object with totallist or
			// with a province's son list.
			datalist=list;
			notifyDataSetChanged();
		}
		

		@Override
		public int getCount() {			
			return datalist.size();
		}

		@Override
		public SelectCityDialog.City getItem(int position) {			
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Recycles row views; the holder stored as the tag saves the findViewById call on
			// reuse.
			if (convertView == null) {
				mHolder =new ViewHolder();
				convertView = inflater.inflate(R.layout.item_select_city, null);
				mHolder.txtCityName=(TextView)convertView.findViewById(R.id.txtCityName);				
				
				convertView.setTag(mHolder); 
			}else {
				mHolder = (ViewHolder)convertView.getTag();
			}			
				
			mHolder.txtCityName.setText(datalist.get(position).name);				
			return convertView;
		}
		
		class ViewHolder{
			TextView txtCityName;
		}
	}

	/**
	 * 城市数据
	 */
	class City{
		String cid;
		String name;
		String level;
		/**
		 * Set only by the four-argument constructor and null for leaves, which is how clicks and
		 * setDedaultCity tell a city from a province.
		 */
		List<City>son;
		public City(String cid, String name,String level, List<City> son) {
			super();
			this.cid = cid;
			this.name = name;
			this.level=level;
			this.son = son;
		}
		public City(String cid, String name,String level) {
			super();
			this.cid = cid;
			this.name = name;
			this.level=level;
		}
		
	}
	
			 
}
