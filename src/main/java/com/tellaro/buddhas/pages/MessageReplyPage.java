/*
 * Compose screen that posts one message to a user and returns to the caller. onCreate fixes the
 * orientation from the screenMode extra, reads touid and replyid, and enables the commit button
 * only while the trimmed text is non-empty. getAttentionBtn posts the text to the message
 * endpoint, and onFeplyResult closes the page with a reply result on success. replyid only picks
 * the title; the request carries touid and content.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class MessageReplyPage extends BaseActivity{
	LoadingDialog loadDialog = null;
	
	TextView titleText = null;
	EditText contentEdit = null;
	Button commitBttn = null;
	
	/**
	 * Both start at -1 but are overwritten by getInt, which yields 0 when a key is absent.
	 */
	int touid = -1;
	int replyid = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// screenMode 1 locks landscape; any other value, including an absent key (0), locks
		// portrait.
		setRequestedOrientation(getIntent().getExtras().getInt("screenMode")==1 ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.message_reply_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        
        loadDialog = new LoadingDialog(this);
		
		touid = getIntent().getExtras().getInt("touid");
		replyid = getIntent().getExtras().getInt("replyid");
        
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.appTitle);
		contentEdit = (EditText) findViewById(R.id.contentEdit);
		commitBttn = (Button) findViewById(R.id.commitBttn);
		
		// A positive replyid titles the page as a reply, otherwise as a new message.
		titleText.setText(replyid>0?"回复" : "留言");
		
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String contText = contentEdit.getText().toString().trim();
				// Keeps the button in step with the text: "a " trims to "a" and enables it, while
				// "   " trims to empty and disables it.
				commitBttn.setEnabled(contText.length() > 0);
			}
		});
		
		commitBttn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				getAttentionBtn();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the keyboard on teardown as well as from the back arrow.
		hideInputMethod();
	}
	
	public void getAttentionBtn(){
		String contText = contentEdit.getText().toString().trim();
		// Checked again here because the button's enabled state changes only on text edits.
		if(TextUtils.isEmpty(contText)){
			doToast("请填写内容");
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
			
		JSONObject jsonObject = new JSONObject();
		// Requires a stored user, since userData is dereferenced without a null check.
		UserData userData = ((App)getApplication()).getUserData();
		try {
			jsonObject.put("userid", String.valueOf(userData.getUserid()));
			jsonObject.put("token", userData.getToken());
			jsonObject.put("touid", touid);
			jsonObject.put("content", contText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=message", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultCode, String resultMsg, String dataString) {
				onFeplyResult(resultCode, resultMsg, dataString);
			}

			@Override
			public void onHttpFail(int resultCode, String resultMsg) {
				onFeplyResult(resultCode, resultMsg, null);
			}
		});
	}
	
	public void onFeplyResult(int resultCode, String resultMsg, String dataString){
		loadDialog.dismiss();
		if( resultCode == 0 ){
			doToast(resultMsg);
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("reply", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}else{
			// Code 2 clears the session and opens LoginPage while this page stays open with the
			// typed text intact.
			if( resultCode == 2 ){
				((App)getApplication()).setUserData(null);
				Intent toIntent = new Intent(this, LoginPage.class);
	    		startActivity(toIntent);
			}
			
			doToast(resultMsg);
		}
	}
}
