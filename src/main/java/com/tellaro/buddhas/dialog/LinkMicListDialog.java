/*
 * Shows a full-screen list of users for the live session given by setLinkMicData, fetched from the
 * linkMicList endpoint, and lets the host accept one of them through OnLickMicAgreeListener.
 * show() starts a default load whose rows (isSearch 1) replace datalist. The search button or the
 * keyboard's search action sends the same request with a keyword, and its rows (isSearch 0) are
 * merged ahead of the default rows. The result handlers and the adapter share datalist, searchlist
 * and isForbid, using them to draw group headers and to block acceptance while someone is already
 * linked. Call setLinkMicData and set the listener before show(), because show() sends the request
 * right away.
 */
package com.tellaro.buddhas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 连麦名单对话框
 */

public class LinkMicListDialog extends Dialog {
	
	EditText 		inputEdit  = null;
	Button 			searchBttn = null;
	ListView 		listView   = null;
	
	/**
	 * Rows currently shown. Each default load replaces the whole list, while search rows are
	 * appended to it and also kept in searchlist so the next search can remove them again.
	 */
	List<ControlObject> datalist   = null;
	List<ControlObject> searchlist = null;
	ControlAdapter 		conAdapter = null;

	ImageView 		loadImage    = null;
	LinearLayout 	dataLayout   = null;
	ImageView 		dataImage    = null;
	TextView 		dataText     = null;
	LinearLayout 	networkLayout= null;
	TextView 		networkBttn  = null;
	
	/**
	 * Sent as liveid in every request. userId is compared with each row's uid to mark the current
	 * link partner, and any non-empty value blocks accepting another user.
	 */
	int 	liveid  = 0;
	String 	userId	= "";
	
	/**
	 * onViewDismiss receives false when the dialog is shown and true when it is dismissed.
	 * onLinkMicAgree carries the chosen row's fields and is followed by dismissal.
	 */
	public interface OnLickMicAgreeListener{
		void onViewDismiss(boolean close);
		void onLinkMicAgree(String uid,String username,String guanchanNumber,String nickName,String headImg,int mixtype);
	}
	
	App appDefault 		= null;
	Activity baseActivity = null;
	LoadingDialog loadDialog = null;

	public LinkMicListDialog(Activity activity) {
		this(activity, 0);
	}

	protected LinkMicListDialog(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(activity, R.style.dialogStyle);
		intialize(activity);
	}

	/**
	 * Sets the layout and a MATCH_PARENT window before intialize, because intialize looks up its
	 * views in that layout.
	 */
	public LinkMicListDialog(Activity activity, int theme) {
		super(activity, R.style.dialog);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_linkmic_list);
		
		WindowManager.LayoutParams param = getWindow().getAttributes();
				param.width 	= WindowManager.LayoutParams.MATCH_PARENT;
		        param.height 	= WindowManager.LayoutParams.MATCH_PARENT;
				getWindow().setAttributes(param);
		
		intialize(activity);
		
	}
	
	public void setLinkMicData(int liveid , String userId){
		this.liveid = liveid;
		this.userId = userId;
	}
	
	public OnLickMicAgreeListener mListener = null;
	public void setOnLickMicAgreeListener(OnLickMicAgreeListener listener){
		mListener=listener;
	}

	/**
	 * Uses inputEdit's window token, so intialize must have run first. It is called before every
	 * search and on dismissal.
	 */
	public void hideKeyboard(){
		InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		   manager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}
	
	/**
	 * Binds views and click handlers. The search button and the keyboard's search action both
	 * reject an empty nickname with a toast before calling getControlList(true), and networkBttn
	 * retries the default load.
	 */
	public void intialize(Activity activity){
		
		appDefault 	= (App) activity.getApplication();
		loadDialog 	= new LoadingDialog(getContext());
		
		ImageView appBack  = (ImageView) findViewById(R.id.appBack);
				  appBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LinkMicListDialog.this.dismiss();
					}
				});
			
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
				 appTitle.setText("连线名单");
		
		inputEdit 	 = (EditText) findViewById(R.id.inputEdit);
		searchBttn 	 = (Button) findViewById(R.id.searchBttn);
		listView	 = (ListView) findViewById(R.id.listView);
		loadImage    = (ImageView) findViewById(R.id.loadImage);
		dataLayout 	 = (LinearLayout) findViewById(R.id.dataLayout);
		dataImage    = (ImageView) findViewById(R.id.dataImage);
		dataText   	 = (TextView) findViewById(R.id.dataText);
		networkLayout= (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn	 = (TextView) findViewById(R.id.networkBttn);
		
		searchlist = new ArrayList<ControlObject>();
		
		searchBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					hideKeyboard();
				if(TextUtils.isEmpty(inputEdit.getText().toString())){
					Toast.makeText(getContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
					return;
				}
					getControlList(true);
			}
		});
		
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH ){
					hideKeyboard();
					if(TextUtils.isEmpty(inputEdit.getText().toString())){
						Toast.makeText(getContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
						// Returning false on either path leaves the event to the editor's default
						// handling.
						return false;
					}
			 		getControlList(true);
			 	}
				return false;
			}
		});
		
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					getControlList(false);
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
		// Reset before reloading so a linked state from an earlier showing does not linger;
		// onControlResult sets it again if any row is still linked.
		isForbid = false;
				getControlList(false);
		
		if (mListener != null) {
			mListener.onViewDismiss(false);
		}
	}
	
	@Override
	public void dismiss() {
		
		// The back key and the header back icon both end here, so every close reports
		// onViewDismiss(true).
		hideKeyboard();
		super.dismiss();
		
		if (mListener != null) {
			mListener.onViewDismiss(true);
		}
		
	}
	
	/**移除连麦名单*/
	public void deleteUserInfo(String liveuid){
		// Removes every row whose username (not uid) equals liveuid, and only while the dialog is
		// visible. The adapter is refreshed and the empty view toggled only when something was
		// removed.
		boolean isDelete = false;
		if(!TextUtils.isEmpty(liveuid) && isShowing()){
			if(datalist!=null){
				for(Iterator<ControlObject> it=datalist.iterator();it.hasNext();){
					ControlObject roomInfo = it.next();
					if(liveuid.equals(roomInfo.username)){
						it.remove();
						isDelete = true;
					}
				}
			}
			if(isDelete){
				conAdapter.notifyDataSetChanged();
				dataLayout.setVisibility(datalist.size()>0?View.GONE :View.VISIBLE );
				dataText.setText("暂无数据");
			}
		}
	}
	
	/**
	 * When offline, shows networkLayout and returns with no request and no loading animation.
	 * Otherwise it starts the animation and posts userid, token (empty strings if there is no
	 * user), liveid and, for a search, the keyword. Success and failure both go to the handler
	 * that matches isSearch, and a failure passes a null result.
	 */
	public void getControlList(final boolean isSearch){
		
		networkLayout.setVisibility(RegHelper.isNetwork(getContext())?View.GONE :View.VISIBLE );
		networkLayout.setBackgroundColor(getContext().getResources().getColor(R.color.font_base_white));
		
		if(!RegHelper.isNetwork(getContext())){
			return;
		}
		
		AnimationDrawable drawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_loading);
	    				  loadImage.setImageDrawable(drawable);
	    				  loadImage.setVisibility(View.VISIBLE);
	    				  drawable.start();

		JSONObject json = new JSONObject();
		
		UserData user = appDefault.getUserData();
		try {
			json.put("userid", user==null?"":user.getUserid());
			json.put("token" , user==null?"":user.getToken());
			json.put("liveid", liveid);
			
			if(isSearch){
				  json.put("keyword", inputEdit.getText().toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=linkMicList", json, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String result) {
				if(isSearch){
					onSearchResult(code, msg, result);
				}else{
					onControlResult(code, msg, result);
				}
			}
			
			@Override
			public void onHttpFail(int code, String msg) {
				if(isSearch){
					onSearchResult(code, msg, null);
				}else{
					onControlResult(code, msg, null);
				}
					 
			}
		});
		
	}
	
	private void onControlResult(int code, String msg, String result){

		// Runs only while the dialog is visible, so replies that arrive after dismissal are
		// dropped.
		if(getContext()!=null && isShowing()){
			
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			
			List<ControlObject> loadlist = new ArrayList<ControlObject>();
			
			if(code == 0){
				try {
					// A code 0 reply with an empty or null result yields an empty list, which
					// shows the 暂无数据 view.
					if (!TextUtils.isEmpty(result)) {
						JSONArray arrays = new JSONArray(result);
						
						for(int i=0; i<arrays.length(); i++){
							
							JSONObject jso = arrays.getJSONObject(i);
							int linkmic_status = RegHelper.getJSONInt(jso,"linkmic_status");
							
							if(linkmic_status ==1){//连麦中
								isForbid = true;
							}
							
							int grade  	   = RegHelper.getJSONInt(jso,"grade");
							int gradeicon  = RegHelper.getJSONInt(jso,"gradeicon");
							
							ControlObject controlObject = new ControlObject(
									RegHelper.getJSONString(jso,"uid"),
									RegHelper.getJSONString(jso,"guanchan_number"),
									RegHelper.getJSONString(jso,"nickname"),
									RegHelper.getJSONString(jso,"username"),
									RegHelper.getJSONString(jso,"picurl"),
									RegHelper.getJSONString(jso,"anchorid"),
									RegHelper.getJSONString(jso,"userlevel"), 
									grade, 
									gradeicon,
									RegHelper.getJSONString(jso,"amount_total"),
									RegHelper.getJSONInt(jso,"linkmic_status"),
									RegHelper.getJSONInt(jso,"mixtype"),
									1);
							loadlist.add(controlObject);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Turning the code into -1 with an error message sends control to the toast
					// branch below, so the previous list stays on screen.
					code = -1;
					if(getContext()!=null){
						msg  = getContext().getString(result==null?R.string.network_exception:R.string.json_exception);
					}
				}
			}
			
			if(code == 0){
				// A successful default load replaces datalist and drops any earlier search rows,
				// since the new list does not contain them.
				datalist = loadlist;
				searchlist.clear();
				dataLayout.setVisibility(datalist.size()>0?View.GONE :View.VISIBLE );
				dataText.setText("暂无数据");
				// The adapter is created once, by whichever handler succeeds first, and after that
				// it only receives new lists.
				if(conAdapter == null){
					conAdapter = new ControlAdapter(getContext(),datalist);
					listView.setAdapter(conAdapter);
				}else{
					conAdapter.updateListData(datalist);
				}

			}else{
				if(getContext()!=null){
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Orders rows by isSearch ascending, so search rows (0) come before default rows (1).
	 * Collections.sort is stable, so each group keeps its server order.
	 */
	private class SortComparator implements Comparator<LinkMicListDialog.ControlObject> {
		@Override
		public int compare(LinkMicListDialog.ControlObject o1, LinkMicListDialog.ControlObject o2) {
			return Integer.valueOf(o1.isSearch).compareTo(Integer.valueOf(o2.isSearch));
		}
	}
	
	
	/**
	 * Creates datalist and conAdapter when no default load has set them yet.
	 */
	public void onSearchResult(int code, String msg, String result){
			
		// Like onControlResult, ignores replies once the dialog is hidden.
		if(getContext()!=null && isShowing()){
			
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			
			// Earlier search rows are removed before the reply is parsed, even if this request
			// failed, so a failed search leaves only the default rows. For example, 5 default rows
			// plus 2 old search rows become 5 rows here.
			if(datalist == null){
				datalist = new ArrayList<ControlObject>();
			}
			for(ControlObject object: searchlist){
				datalist.remove(object);
			}
			
			if(conAdapter != null){
				conAdapter.updateListData(datalist);
			}
			searchlist.clear();
			
			if(code == 0){
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONArray arrays = new JSONArray(result);
						
						for(int i=0; i<arrays.length(); i++){
							
							JSONObject jso = arrays.getJSONObject(i);
							
							int grade  	   = RegHelper.getJSONInt(jso,"grade");
							int gradeicon  = RegHelper.getJSONInt(jso,"gradeicon");
							
							ControlObject controlObject = new ControlObject(
									RegHelper.getJSONString(jso,"uid"),
									RegHelper.getJSONString(jso,"guanchan_number"),
									RegHelper.getJSONString(jso,"nickname"),
									RegHelper.getJSONString(jso,"username"),
									RegHelper.getJSONString(jso,"picurl"),
									RegHelper.getJSONString(jso,"anchorid"),
									RegHelper.getJSONString(jso,"userlevel"),
									grade, 
									gradeicon,
									RegHelper.getJSONString(jso,"amount_total"),
									RegHelper.getJSONInt(jso,"linkmic_status"),
									RegHelper.getJSONInt(jso,"mixtype"),
									0);
							// New rows are tagged isSearch 0 and kept in searchlist so the next
							// search can take them out of datalist.
							searchlist.add(controlObject);

						}
					}
						
				} catch (Exception e) {
					e.printStackTrace();
					code = -1;
					if(getContext()!=null){
						msg  = getContext().getString(result==null?R.string.network_exception:R.string.json_exception);
					}
				}
				
			}
			
			if(code == 0){
				
				// An empty search result adds nothing and shows no message, so only the default
				// rows remain.
				if(searchlist.size() > 0){
					datalist.addAll(searchlist);
					// For example, default rows A, B and search rows X, Y end up as X, Y, A, B.
					Collections.sort(datalist, new SortComparator());
					
					dataLayout.setVisibility(datalist.size()>0?View.GONE :View.VISIBLE );
					dataText.setText("暂无数据");
					if(conAdapter == null){
						conAdapter = new ControlAdapter(getContext(),datalist);
						listView.setAdapter(conAdapter);
					}else{
						conAdapter.updateListData(datalist);
					}
				}
				
			}else{
				Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
			}
				
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always dismisses, which also notifies the listener.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Set by onControlResult when any row has linkmic_status 1 and cleared in show(). While it is
	 * true, the agree button only shows a toast.
	 */
	boolean isForbid = false;
	
	/**
	 * Keeps its own reference to the list, replaced by updateListData. It reads the outer
	 * searchlist and userId to label headers and buttons.
	 */
	class ControlAdapter extends BaseAdapter{
		
		Context mContext = null;
		List<ControlObject> datalist = null;
		
		public ControlAdapter(Context context,List<ControlObject> datalist){
			mContext = context;
			this.datalist = datalist;
		}
		
		public void updateListData(List<ControlObject> datalist){
			this.datalist = datalist;
			
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return datalist == null ? 0 :datalist.size();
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
			View  itemView = null;
			if(convertView == null){
				itemView = LayoutInflater.from(mContext).inflate(R.layout.item_linkmic_list, null);
			}else{
				itemView = convertView;
			}
				
			View lineView     	 = itemView.findViewById(R.id.lineView);
			
			TextView   statuText = (TextView) itemView.findViewById(R.id.statuText);
			ImageView  userImage = (ImageView) itemView.findViewById(R.id.userImage);
			TextView   nameText  = (TextView) itemView.findViewById(R.id.nameText);
			TextView   messageText = (TextView) itemView.findViewById(R.id.messageText);
			final Button statusBttn = (Button) itemView.findViewById(R.id.statusBttn);
			
			final ControlObject data = datalist.get(position);
			
			// The 申请人数 header sits above the first default row: at position 0 only when there are
			// no search rows, otherwise where isSearch changes from the previous row. The count is
			// getCount() minus searchlist size, which is the number of default rows; 2 search rows
			// and 5 default rows show 5. The divider line appears only between rows of the same
			// group.
			if(position==0){
				statuText.setVisibility(data.isSearch==0?View.GONE :View.VISIBLE);
				lineView.setVisibility(View.GONE);
				if(data.isSearch != 0){
					statuText.setText("申请人数:" + (getCount() - searchlist.size()) + "人");
				}
			}else{
				ControlObject objects = datalist.get(position-1);
				statuText.setVisibility(data.isSearch == objects.isSearch ? View.GONE :View.VISIBLE);
				lineView.setVisibility(data.isSearch == objects.isSearch ? View.VISIBLE: View.GONE);
			
				if(data.isSearch != objects.isSearch){
					statuText.setText("申请人数:" + (getCount() - searchlist.size()) + "人");
				}
			}
			
			
			TCUtils.showCirclepicWithUrl(mContext,userImage, data.picurl, R.drawable.head_photo_default);
			nameText.setText(data.nickname);
			messageText.setText("观禅号:  "+data.guanchan_number+"    供养:"+data.amount_total);
			// Rows already linked, or whose uid equals userId, show 连麦中 in the selected state, and
			// taps on selected buttons are ignored.
			statusBttn.setSelected(false);
			statusBttn.setText(data.linkmic_status==1||data.uid.equals(userId)?"连麦中":"同意");
			statusBttn.setSelected(data.linkmic_status==1||data.uid.equals(userId) ?true:false);
			statusBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(statusBttn.isSelected()){
						return ;
					}
					// Acceptance is refused while anyone is linked: either this dialog was given a
					// userId, or the last default load reported a linked row.
					if(!TextUtils.isEmpty(userId) || isForbid ){
						Toast.makeText(getContext(), "正在连麦中...", Toast.LENGTH_SHORT).show();
						return;
					}
					// With no listener set, nothing is reported and the dialog stays open.
					if(mListener != null){
			    		   mListener.onLinkMicAgree("" + data.uid, data.username, data.guanchan_number, data.nickname, data.picurl, data.mixtype);
			    		   dismiss();
			    	}
				}
			});
			return itemView;
		}

	}
	
	/**
	 * Row record filled from one JSON element of the linkMicList reply.
	 */
	class ControlObject {
		
		String uid;
		String guanchan_number;
		String nickname;	//昵称
		String username;
		String picurl;		//头像
		String anchorid;
		String userlevel;
		int 	  grade;
		int 	  gradeicon;
		String amount_total;
		int 	  linkmic_status;//连麦状态 1连麦中
		int 	   mixtype;
		int       isSearch; //是否是搜索内容  0表示搜索内容 1为默认数据

		public ControlObject(String uid,String guanchan_number,String nickname,String username,String picurl,
				String anchorid,String userlevel,int  grade,int  gradeicon,String amount_total,int linkmic_status,int mixtype,int isSearch) {
			
			this.uid    	= uid;
			this.guanchan_number = guanchan_number;
			this.nickname 	= nickname;
			this.username  	= username;
			this.picurl  	= picurl;
			this.anchorid  	= anchorid;
			this.userlevel 	= userlevel;
			this.grade  	= grade;
			this.gradeicon  = gradeicon;
			this.amount_total  	= amount_total;
			this.linkmic_status = linkmic_status;
			this.mixtype  	= mixtype;
			this.isSearch   = isSearch;
			
		}
	}
	
}
