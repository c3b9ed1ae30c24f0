/*
 * Shows one message thread with another user and lets the signed-in user post into it or toggle a
 * mute flag on that user. onCreate reads the thread id, nickname and partner uid from the
 * launching Intent, wires the views, then calls getMsgData, which posts to the messageDetail
 * endpoint. onDataResult then rebuilds datalist and either creates or refreshes MessConAdapter.
 * Sending runs sendMsgData, setInputMsgData, then onInputResult, which reloads the thread on
 * success; the mute toggle runs setShutupData, then onShutupResult. Each result handler treats
 * code 0 as success and code 2 as a lost session, clearing the stored user and opening LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.InvalidSettingsProblem;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageContext extends BaseActivity{
	/**
	 * Request code for the LoginPage started from onDataResult; onActivityResult reloads the
	 * thread only when that login comes back with RESULT_OK.
	 */
	private static final int REQUEST_LOGIN = 1;
	
	TextView shutupText = null;
	ListView listView = null;
	
	LinearLayout inputMsgLayout = null;
	EditText inputMsgEdit = null;
	Button sendBttn = null;
	
	ImageView loadImage = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;

	MessConAdapter contextAdapter = null;
	List<MessConObject> datalist = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * Thread id from the launching Intent, sent as messageid when loading or deleting the thread.
	 */
	int id = -1;
	/**
	 * Partner uid, seeded from the serverUserId extra and overwritten by the touid each successful
	 * load returns, so later sends and mute requests use the server's value.
	 */
	int touid = 0;
	String nickname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_RESIZE shrinks the layout so the input bar stays above the keyboard, and
		// STATE_ALWAYS_HIDDEN keeps the keyboard closed when the page opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.message_list_context);
		
		InvalidSettingsProblem.assistActivity(this);
	    RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		loadDialog = new LoadingDialog(this);
		
		// getExtras() is dereferenced directly, so the launcher must supply extras; an absent int
		// key reads as 0.
		id = getIntent().getExtras().getInt("id");
		nickname = getIntent().getExtras().getString("nickname");
		touid = getIntent().getExtras().getInt("serverUserId");
		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same result as the Back key in onKeyDown, so the caller sees a reply result
				// whichever way the user leaves.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("reply", true);
				setResult(RESULT_OK, resultIntent);
				hideKeyboard();
				finish();
			}
		});
		
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText(nickname+"留言");
		
		shutupText = (TextView) findViewById(R.id.appRightText);
		listView = (ListView) findViewById(R.id.listView);
		
		inputMsgLayout = (LinearLayout) findViewById(R.id.inputMsgLayout);
		inputMsgEdit = (EditText) findViewById(R.id.inputMsgEdit);
		sendBttn = (Button) findViewById(R.id.sendBttn);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		shutupText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setShutupData();
			}
		});
		
		networkBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getMsgData();
			}
		});
		inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the IME Done action or a hardware Enter key-down only, so one Enter
				// press sends once; returning false leaves the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMsgData();
				}
                return false;
			}
		});
		inputMsgEdit.addTextChangedListener(new TextWatcher() {			
			String inputMsg = inputMsgEdit.getText().toString();
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(inputMsg)){
					inputMsgEdit.setHint("点击说点什么...");
				}
			}
		});
		// Tapping the field clears the hint and asks for the keyboard, which the window otherwise
		// keeps hidden.
		inputMsgEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMsgInput();
			}
		});
		
		sendBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Debounce: a tap sends only if it is the first or comes more than 1000 ms after
				// the previous tap. lastClick is updated on every tap, so taps 400 ms apart keep
				// extending the window and only the first of them sends.
				if(0 == lastClick || (System.currentTimeMillis()-lastClick) > 1000){
					sendMsgData();
				}
				
				lastClick = System.currentTimeMillis();
			}
		});
		
		// Initial load of the thread.
		getMsgData();
	}
	
	public void getMsgData(){
		// The retry panel is visible only when offline; in that case no request is made, and the
		// panel's networkBttn calls this method again.
		networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(this)){
			return;
		}
		
		// The spinner is an AnimationDrawable that must be started explicitly; onDataResult clears
		// and hides it on every outcome.
		AnimationDrawable animationDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(animationDrawable);
		loadImage.setVisibility(View.VISIBLE);
		animationDrawable.start();
		
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try {
			// With no stored user, empty userid and token are sent instead of failing here; if the
			// server answers with code 2, onDataResult routes to login.
			jsonObject.put("userid", (null==userData) ? "" : userData.getUserid());
			jsonObject.put("token", (null==userData) ? "" : userData.getToken());
			jsonObject.put("messageid", id);
			jsonObject.put("touid", touid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both callbacks funnel into onDataResult; a failure passes null data so the same handler
		// reports it.
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageDetail", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultCode, String resultMsg, String dataString) {
				onDataResult(resultCode, resultMsg, dataString);
			}

			@Override
			public void onHttpFail(int resultCode, String resultMsg) {
				onDataResult(resultCode, resultMsg, null);
			}
		});
	}
	/**
	 * A fresh datalist is built on every call, but the adapter only receives it on success, so a
	 * failed load leaves the previous rows on screen.
	 */
	public void onDataResult(int resultCode, String resultMsg, String dataString){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		datalist = new ArrayList<MessConObject>();
		int isShutup = 0;
		if( resultCode == 0 ){
			try {
				// An empty payload with code 0 still counts as success: it shows an empty list and
				// leaves the mute label unselected.
				if( !TextUtils.isEmpty(dataString) ){
					JSONObject dataObject = new JSONObject(dataString);
					touid = RegHelper.getJSONInt(dataObject, "touid");
					isShutup = RegHelper.getJSONInt(dataObject, "isShutup");
					
					// messageList is read as text and reparsed, and each element becomes one
					// MessConObject in server order.
					JSONArray array = new JSONArray(RegHelper.getJSONArrayText(dataObject, "messageList"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = array.getJSONObject(i);
						datalist.add(new MessConObject(RegHelper.getJSONInt(jsonObj, "mid"),RegHelper.getJSONInt(jsonObj, "replyid"), 
									 RegHelper.getJSONInt(jsonObj, "uid"), RegHelper.getJSONString(jsonObj, "fromNickname"), 
									 RegHelper.getJSONString(jsonObj, "picurl"), RegHelper.getJSONString(jsonObj, "content"), 
									 RegHelper.getJSONString(jsonObj, "addtime")));
					}
					
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse error turns the success into a failure so the toast branch below runs;
				// the message is the network one when data was null, otherwise the JSON one.
				resultCode = -1;
				resultMsg = getResources().getString(null==dataString ? R.string.network_exception : R.string.json_exception);
			}
			
		}
		
		if( resultCode == 0 ){
			shutupText.setVisibility(View.VISIBLE);
			// isShutup 1 marks the label selected. That selected state is what setShutupData later
			// sends as flag, and the label text is derived from it.
			shutupText.setSelected(isShutup == 1 ? true : false);
			shutupText.setText(shutupText.isSelected() ? "取消禁言" : "禁言");
			
			// The adapter is created once and afterwards handed each new list, so reloads keep the
			// same ListView adapter.
			if( null == contextAdapter ){
				contextAdapter = new MessConAdapter(this, datalist);
				listView.setAdapter(contextAdapter);
			}else{
				contextAdapter.updateListData(datalist);
			}
		}else{
			// Code 2 clears the stored user and opens LoginPage for a result, so a successful
			// login reloads this thread.
			if( resultCode == 2 ){
				((App)getApplication()).setUserData(null);
				Intent toIntent = new Intent(this, LoginPage.class);
	    		startActivityForResult(toIntent, REQUEST_LOGIN);
			}
			
			doToast(resultMsg);
		}
	}

	/**
	 * Deletes the thread by id; on success onDeleteResult returns RESULT_OK to the caller and
	 * closes the page. userData is dereferenced without a null check, so a signed-in user is
	 * required.
	 */
	private void setDeleteRead() {
		if( !RegHelper.isNetwork(getApplication()) ){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("删除中...");
		loadDialog.show();
		
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try {
			jsonObject.put("userid", userData.getUserid());
			jsonObject.put("token", userData.getToken());
			jsonObject.put("messageid", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageDelete", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultCode, String resultMsg, String dataString) {
				onDeleteResult(resultCode, resultMsg, dataString);
			}

			@Override
			public void onHttpFail(int resultCode, String resultMsg) {
				onDeleteResult(resultCode, resultMsg, null);
			}
		});
	}
	/**
	 * Code 2 here opens LoginPage without requesting a result, so nothing reloads after that
	 * login.
	 */
	private void onDeleteResult(int resultCode, String resultMsg, String dataString) {
		loadDialog.dismiss();
		if( resultCode == 0 ){
			doToast(resultMsg);
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("reply", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}else{
			if( resultCode == 2 ){
				((App)getApplication()).setUserData(null);
				Intent toIntent = new Intent(this, LoginPage.class);
	    		startActivity(toIntent);
			}
			
			doToast(resultMsg);
		}
	}
	
	/**
	 * Sends the label's current selected state as flag (1 when selected, 0 otherwise) for touid;
	 * the label flips only after the server confirms, in onShutupResult.
	 */
	private void setShutupData(){
		if( !RegHelper.isNetwork(getApplication()) ){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("禁言中...");
		loadDialog.show();
		
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try {
			jsonObject.put("userid", userData.getUserid());
			jsonObject.put("token", userData.getToken());
			jsonObject.put("shutup_uid", touid);
			jsonObject.put("flag", shutupText.isSelected() ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageShutup", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultCode, String resultMsg, String dataString) {
				onShutupResult(resultCode, resultMsg, dataString);
			}

			@Override
			public void onHttpFail(int resultCode, String resultMsg) {
				onShutupResult(resultCode, resultMsg, null);
			}
		});
	}
	
	private void onShutupResult(int resultCode, String resultMsg, String dataString){
		loadDialog.dismiss();
		if( resultCode == 0 ){
			doToast(resultMsg);
			
			// Flipped locally on success instead of reloading, keeping the label text and selected
			// state in step.
			shutupText.setSelected(!shutupText.isSelected());
			shutupText.setText(shutupText.isSelected() ? "取消禁言" : "禁言");
		}else{
			doToast(resultMsg);
			
			if( resultCode == 2 ){
				((App)getApplication()).setUserData(null);
				Intent toIntent = new Intent(this, LoginPage.class);
	    		startActivity(toIntent);
			}
		}
	}
	
	/**
	 * Clears the hint, then requests the keyboard with SHOW_FORCED despite the hidden soft-input
	 * state set in onCreate.
	 */
	private void showMsgInput(){
		inputMsgEdit.setHint("");
		inputMsgLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Closes the keyboard using the edit field's window token; called before leaving the page and
	 * at the start of each send.
	 */
	public void hideKeyboard(){
	  ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
	}
	
	/**
	 * Without a stored user, opens LoginPage (not for a result, so no reload follows) and sends
	 * nothing; whitespace-only input is rejected with a toast.
	 */
	private void sendMsgData(){
		hideKeyboard();
		if(App.getApplication().getUserData()==null){
			Intent toIntent = new Intent(this, LoginPage.class);
			startActivity(toIntent);
			return;
		}
		
		String inputMessge = inputMsgEdit.getText().toString().trim();
		if(TextUtils.isEmpty(inputMessge)){
			Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
			return;
		}
		setInputMsgData(inputMessge);
	}
	
	/**
	 * Time of the last send-button tap in milliseconds; 0 before the first tap, which the debounce
	 * in onCreate always lets through.
	 */
	long lastClick = 0;
	/**
	 * Posts the trimmed text to touid; here userid is sent as a string rather than the raw value
	 * the other requests use.
	 */
	public void setInputMsgData(String inputMessge){
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try {
			jsonObject.put("userid", String.valueOf(userData.getUserid()));
			jsonObject.put("token", userData.getToken());
			jsonObject.put("touid", touid);
			jsonObject.put("content", inputMessge);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=message", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultCode, String resultMsg, String dataString) {
				onInputResult(resultCode, resultMsg, dataString);
			}

			@Override
			public void onHttpFail(int resultCode, String resultMsg) {
				onInputResult(resultCode, resultMsg, null);
			}
		});
	}
	
	public void onInputResult(int resultCode, String resultMsg, String dataString){
		loadDialog.dismiss();
		// On success the field is cleared and the whole thread reloaded, so the new message
		// appears through the server's list.
		if( resultCode == 0 ){
			doToast(resultMsg);
			inputMsgEdit.setText("");
			getMsgData();
		}else{
			if( resultCode == 2 ){
				((App)getApplication()).setUserData(null);
				Intent toIntent = new Intent(this, LoginPage.class);
	    		startActivity(toIntent);
			}
			
			doToast(resultMsg);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login started from onDataResult is handled; other request codes are ignored.
		if( requestCode == REQUEST_LOGIN ){
    		if( resultCode == RESULT_OK ){
    			getMsgData();
    		}
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back consumes the key and returns the same reply result as the title bar's back arrow.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("reply", true);
			setResult(RESULT_OK, resultIntent);
			hideKeyboard();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Renders the thread list; no row is clickable because isEnabled returns false for every
	 * position.
	 */
	class MessConAdapter extends BaseAdapter {		
		Context context = null;
		List<MessConObject> datalist = null;

		public MessConAdapter( Context cont, List<MessConObject> datalist) {
			this.context = cont;
			this.datalist = datalist;
		}

		/**
		 * Swaps in the given list reference, without copying it, then redraws.
		 */
		public void updateListData(List<MessConObject> dataList){
			this.datalist = dataList;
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
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final MessConObject contextItem = datalist.get(position);
			ViewHolder holder = null;
			// View-holder reuse: a new row is inflated and both frames looked up once; recycled
			// rows fetch the holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_message_context, null);
				
				holder.userFrame = (FrameLayout) convertView.findViewById(R.id.userFrame);
				holder.messImg = (ImageView) convertView.findViewById(R.id.messImg);
				holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
				holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
				holder.contntText = (TextView) convertView.findViewById(R.id.contntText);
				
				holder.buddhasFrame = (FrameLayout) convertView.findViewById(R.id.buddhasFrame);
				holder.buddImg = (ImageView) convertView.findViewById(R.id.buddImg);
				holder.buddTitle = (TextView) convertView.findViewById(R.id.buddTitle);
				holder.buddContent = (TextView) convertView.findViewById(R.id.buddContent);
				holder.buddTime = (TextView) convertView.findViewById(R.id.buddTime);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// With no stored user, isOwn is false and every row uses userFrame.
			UserData userData = ((App)getApplication()).getUserData();
			
			// Own messages use the right-hand frame, others the left-hand one
			boolean isOwn = null != userData && contextItem.uid == userData.getUserid();
			holder.userFrame.setVisibility(isOwn ? View.GONE : View.VISIBLE);
			holder.buddhasFrame.setVisibility(isOwn ? View.VISIBLE : View.GONE);
			if(isOwn){
				TCUtils.showCirclepicWithUrl(getApplication(), holder.buddImg, contextItem.picurl, R.drawable.head_photo_default);
				holder.buddTitle.setText(contextItem.fromNickname);
				holder.buddContent.setText(contextItem.content);
				holder.buddTime.setText(contextItem.addtime);
			}else{
				TCUtils.showCirclepicWithUrl(getApplication(), holder.messImg, contextItem.picurl, R.drawable.head_photo_default);
				holder.titleText.setText(contextItem.fromNickname);
				holder.contntText.setText(contextItem.content);
				holder.timeText.setText(contextItem.addtime);
			}
			return convertView;
		}

		class ViewHolder {
			FrameLayout userFrame;
            ImageView messImg;
            TextView titleText;
            TextView timeText;
            TextView contntText;
            
            FrameLayout buddhasFrame;
            ImageView buddImg;
            TextView buddTitle;
            TextView buddContent;
            TextView buddTime;
	    }
	}
	
	/**
	 * Holds one parsed message; addtime is kept as the server's text and shown unformatted.
	 */
	class MessConObject{
		int mid;
		int replyid;
		int uid;
		String fromNickname;
		String picurl;
		String content;
		String addtime;
		
		public MessConObject(int mid, int replyid, int uid, String fromNickname, String picurl, String content, String addtime) {
			this.mid = mid;
			this.replyid = replyid;
			this.uid =uid;
			this.fromNickname = fromNickname;
			this.picurl = picurl;
			this.content = content;
			this.addtime = addtime;
		}
	}
}
