/*
 * Form for applying for charity funds. The submit button checks the content, the name and a mobile
 * number. updateApplyData then posts these with the user's id and token, and onApplyResult closes
 * the loading dialog and either finishes with RESULT_OK and apply_back=true or shows the message.
 * The mobile field starts with the logged-in user's phone.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class GoodGoldApplyPage extends BaseActivity {

	EditText inputEdit	   = null;
	EditText nameEdit	   = null;
	EditText mobileEdit    = null;
	Button commitBttn	   = null;
	ImageView loadImage	   = null;
	LinearLayout dataLayout = null;
	TextView dataText 	   = null;
	LinearLayout networkLayout	   = null;
	TextView networkBttn		   = null;

	LoadingDialog loadDialog	   = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodgold_apply_page);

		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView appTitle = findViewById(R.id.appTitle);
		appTitle.setText("申请善金");
		inputEdit = findViewById(R.id.inputEdit);
		nameEdit = findViewById(R.id.nameEdit);
		mobileEdit = findViewById(R.id.mobileEdit);
		commitBttn = findViewById(R.id.commitBttn);
		loadImage = findViewById(R.id.loadImage);
		dataLayout = findViewById(R.id.dataLayout);
		dataText = findViewById(R.id.dataText);
		networkLayout = findViewById(R.id.networkLayout);
		networkBttn = findViewById(R.id.networkBttn);

		UserData userData = ((App)getApplication()).getUserData();
		if(userData != null) {
			// Prefills the phone; a null phone becomes empty text.
			mobileEdit.setText(userData.getUserphone() == null ? "" : userData.getUserphone());
		}

		commitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提交
				String name = nameEdit.getText().toString().trim();
				String mobile = mobileEdit.getText().toString().trim();
				String content = inputEdit.getText().toString().trim();
				// Checks run in the order content, name, phone present, then phone format; the
				// first one that fails shows a toast and stops the submit.
				if(TextUtils.isEmpty(content)) {
					doToast("请输入申请内容");
					return;
				}
				if(TextUtils.isEmpty(name)) {
					doToast("请输入结缘人");
					return;
				}
				if(TextUtils.isEmpty(mobile)) {
					doToast("请输入联系方式");
					return;
				}
				if(!RegHelper.isMobileNO(mobile)) {
					doToast("请输入正确联系方式");
					return;
				}
				updateApplyData(name, mobile, content);
			}
		});

	}

	/**
	 * Checks the network first and then the login. A logged-out user is sent to LoginPage without
	 * a result request and nothing is posted, so the form stays filled for another try.
	 */
	public void updateApplyData(String name, String mobile, String content) {

		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}

		UserData userdata = ((App)getApplication()).getUserData();
		if(userdata == null) {
			startActivity(new Intent(this, LoginPage.class));
			return;
		}

		// The dialog is shown only once a request will be sent, and onApplyResult dismisses it on
		// both success and failure.
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("userid", userdata.getUserid());
			dataObj.put("token", userdata.getToken());
			dataObj.put("name", name);
			dataObj.put("phone", mobile);
			dataObj.put("content", content);
		} catch (Exception e) { e.printStackTrace(); }
		HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=applyCharity", dataObj, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String data) {
				onApplyResult(code, msg, data);
			}
			@Override
			public void onHttpFail(int code, String msg) {
				onApplyResult(code, msg, null);
			}
		});
	}

	public void onApplyResult(int code, String msg, String data) {
		loadDialog.dismiss();
		if(code == 0) {
			doToast(msg);
			Intent intent = new Intent();
			// apply_back lets the caller tell a finished application apart from a plain back.
			intent.putExtra("apply_back", true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Code 2 clears the stored user and opens login, and the message is still shown
			// afterwards.
			if(code == 2) {
				((App)getApplication()).setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(msg);
		}
	}
}
