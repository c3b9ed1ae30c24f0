/*
 * Shows the user's current points balance and submits an exchange amount to the server. onCreate
 * loads the balance through getYouZanPoints, whose result lands in onGetResult and is shown as the
 * input's hint. The exchange button sends the trimmed input through setYouZanPoints, and
 * onExchangeResult either finishes with a result or reports the error. Error code 2 on either
 * request clears the stored user and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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

// 兑换积分页面
public class ExchangeIntegralPage extends BaseActivity{
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_PAY = 2;
	
	TextView exchangeText = null;
	EditText inputEdit = null;
	LoadingDialog loadDialog = null;
	ImageView loadImage = null;
	TextView messageText = null;
	
	/**
	 * Last balance read from the server; stays 0 until a successful reply carries one.
	 */
	int point = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_integral_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleView = (TextView)findViewById(R.id.appTitle);
		titleView.setText("");
		inputEdit = (EditText)findViewById(R.id.inputEdit);
		messageText = (TextView)findViewById(R.id.messageText);
		exchangeText = (TextView)findViewById(R.id.exchangeText);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		inputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				messageText.setText("+ param1Editable.toString() + ");
			}
		});
		
		exchangeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
				// Only empty input is rejected here; the trimmed text is sent as a string with no
				// numeric check on this side.
				String integral = inputEdit.getText().toString().trim();
				if(TextUtils.isEmpty(integral)) {
					doToast("请输入兑换");
					return;
				}
				
				setYouZanPoints(integral);
			}
		});
		
		getYouZanPoints();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			// Only a login returning RESULT_OK with an intent reloads the balance; the exchange
			// flow starts its login without a result, so that login is not handled here.
			if(resultCode == Activity.RESULT_OK && data != null) {
				getYouZanPoints();
			}
			break;
		default:
			break;
		}
	}
	
	// 获取有赞积分
	public void getYouZanPoints() {
		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		// Shows the inline loading animation; onGetResult hides it on every outcome.
		AnimationDrawable animDraw = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(animDraw);
		loadImage.setVisibility(View.VISIBLE);
		animDraw.start();
		
		JSONObject jsonObject = new JSONObject();
		App app = (App)getApplication();
		UserData userData = app.getUserData();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, "/api.php?c=Youzan&a=getPoints", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int errorCode, String message, String body) {
				onGetResult(errorCode, message, body);
			}
			
			@Override
			public void onHttpFail(int errorCode, String message) {
				onGetResult(errorCode, message, null);
			}
		});
	}
	
	// 积分查询结果
	public void onGetResult(int errorCode, String message, String body) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		try {
			if(errorCode == 0) {
				if(!TextUtils.isEmpty(body)) {
					JSONObject jsonObject = new JSONObject(body);
					// The balance is read from the "point" field of the JSON object body.
					point = RegHelper.getJSONInt(jsonObject, "point");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -1;
			// A null body means the request itself failed; otherwise the body was not valid JSON,
			// and the message is picked to match.
			message = body == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
		}
		
		if(errorCode == 0) {
			// The balance is shown as the input hint; for example, a point value of 120 gives the
			// hint "120".
			inputEdit.setHint(""+point);
		}else {
			if(errorCode == 2){
				App app = (App)getApplication();
				app.setUserData(null);
				Intent intent = new Intent(this, LoginPage.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
			doToast(message);
		}
	}
	
	// 设置积分
	public void setYouZanPoints(String integral) {
		if(!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		// A blocking dialog replaces the inline animation while the exchange runs;
		// onExchangeResult dismisses it first.
		loadDialog.setLoadingMsg("");
		loadDialog.show();
		
		JSONObject jsonObject = new JSONObject();
		App app = (App)getApplication();
		UserData userData = app.getUserData();
		try {
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
			jsonObject.put("amount", integral);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, "/api.php?c=Youzan&a=addPoints", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int errorCode, String message, String body) {
				onExchangeResult(errorCode, message, body);
			}
			
			@Override
			public void onHttpFail(int errorCode, String message) {
				onExchangeResult(errorCode, message, null);
			}
		});
	}
	// 兑换积分结果
	public void onExchangeResult(int errorCode, String message, String body) {
		loadDialog.dismiss();
		
		// On success the server's message is toasted, and the caller receives RESULT_OK with
		// "exchange" set to true before the page closes.
		if(errorCode == 0) {
			doToast(message);
			Intent intent = new Intent();
			intent.putExtra("exchange", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else {
			// Error code 2 signs the user out and opens LoginPage with startActivity, so this page
			// does not reload or retry after login.
			if(errorCode == 2){
				App app = (App)getApplication();
				app.setUserData(null);
				Intent intent = new Intent(this, LoginPage.class);
				startActivity(intent);
			}
			doToast(message);
		}
	}
}
