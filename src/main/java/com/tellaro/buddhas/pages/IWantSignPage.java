/*
 * Collects a name and mobile number and posts them as a sign-up for the item whose ids arrive in
 * the launching intent's extras. onCreate reads those ids and wires the back button, a phone-field
 * watcher and the submit button. The submit handler validates the input locally and then calls
 * setSignData. setSignData shows the loading dialog and sends a JSON body carrying the session's
 * userid and token. Both HTTP callbacks funnel into onSignResult, which dismisses that dialog and,
 * on success, returns RESULT_OK to the caller.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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

public class IWantSignPage extends BaseActivity {

	EditText  nameEdit         = null;
	EditText  mobileEdit       = null;
	TextView  msgText	  	   = null;
	Button	  commitBttn	   = null;
	
    LoadingDialog loadDialog   = null;
    
	int  dynamic_id            = 0;
	/**
	 * Both ids are overwritten in onCreate, and Bundle.getInt yields 0 for an absent key, so this
	 * -1 does not survive onCreate.
	 */
	int  temple_id             = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceLayer) {
		super.onCreate(savedInstanceLayer);
		setContentView(R.layout.iwant_sign_page);
		RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
		loadDialog = new LoadingDialog(this);
		dynamic_id = getIntent().getExtras().getInt("faxian_dynamic_id");
		temple_id  = getIntent().getExtras().getInt("temple_id");
		((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				IWantSignPage.this.finish();
			}
		});
		((TextView)findViewById(R.id.appTitle)).setText("我要报名");
		nameEdit   = (EditText) findViewById(R.id.nameEdit);
		mobileEdit = (EditText) findViewById(R.id.mobileEdit);
		msgText    = (TextView) findViewById(R.id.msgText);
		commitBttn = (Button)   findViewById(R.id.commitBttn);
		msgText.setText(Html.fromHtml("<font color='#6f2108'>注:  </font>请认真填写，将用于寺院与您联系。"));
		mobileEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
				// A mobile number must start with "1"
				String str = IWantSignPage.this.mobileEdit.getText().toString().trim();
				// Only the one-character state is checked: typing "5" into an empty field clears
				// it, but longer text entered at once passes here and is left to isMobileNO at
				// submit.
				if(edit.toString().length() == 1 && !str.equals("1"))
					edit.clear();
			}
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {}
		});
		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IWantSignPage.this.hideInputMethod();
				String name = IWantSignPage.this.nameEdit.getText().toString().trim();
				String mobile = IWantSignPage.this.mobileEdit.getText().toString().trim();
				// Checks run in order (empty name, empty mobile, bad format), and the first
				// failure toasts and returns before any request is built.
				if(TextUtils.isEmpty(name)){
					IWantSignPage.this.doToast("请输入姓名");return;
				}
				if(TextUtils.isEmpty(mobile)){
					IWantSignPage.this.doToast("请输入联系方式");return;
				}
				if(!RegHelper.isMobileNO(mobile)){
					IWantSignPage.this.doToast("手机号格式不正确");return;
				}
				IWantSignPage.this.setSignData(name,mobile);
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public void setSignData(String name,String mobile) {
		// Returning here happens before the dialog is shown, so no dismiss is needed on this path.
		if (!RegHelper.isNetwork(this)) {doToast(R.string.no_network);return;}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		JSONObject jsonPost = new JSONObject();
		App app = ((App)getApplication());
		UserData userData   = app.getUserData();
		try {
			// Without stored user data the keys are still sent, with empty strings as values.
			jsonPost.put("userid",(userData==null)? ""   : userData.getUserid());
			jsonPost.put("token",(userData==null)? ""    : userData.getToken());
			jsonPost.put("faxian_dynamic_id",dynamic_id);
			jsonPost.put("username",name);
			jsonPost.put("phone",mobile);
			jsonPost.put("temple_id",temple_id);
		}catch (Exception e) {e.printStackTrace();}
		HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=apply", jsonPost, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int retcode, String message, String content) {
				onSignResult(retcode,message,content);
			}
			@Override
			public void onHttpFail(int retcode, String message) {
				// Failures pass null content, which onSignResult never reads.
				onSignResult(retcode,message, null);
			}
		});
	}
	public void onSignResult(int retcode, String message, String content) {
		loadDialog.dismiss();
		// Code 0 is success: the caller receives RESULT_OK with "signed" set to true, and this
		// page closes.
		if(retcode == 0){
			doToast(message);
			Intent intent = new Intent();
			intent.putExtra("signed",true);
			setResult(Activity.RESULT_OK,intent);
			finish();
		}else{
			// Code 2: session expired, log in again
			if(retcode == 2){
				((App)getApplication()).setUserData(null);
				Intent intent = new Intent(this, LoginPage.class);
				startActivity(intent);
			}
			doToast(message);
		}
	}
}
