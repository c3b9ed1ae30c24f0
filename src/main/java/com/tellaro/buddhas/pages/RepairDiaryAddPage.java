/*
 * Lets a signed-in user write a diary entry, checks its trimmed length and posts it to the server,
 * then hands the saved entry back to the calling screen. onCreate wires the views: a text watcher
 * turns the length label red above 1000 characters, a row flips the open label between 是 and 否,
 * and the submit button calls setDialyData. setDialyData validates the text, shows the loading
 * dialog and posts. Both HTTP callbacks lead into onFeedResult, which closes the dialog and either
 * returns the parsed entry with RESULT_OK and closes the page, or shows the error.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

public class RepairDiaryAddPage extends BaseActivity {
	/**
	 * This class only changes the label's colour, never its text; the colour shows whether the
	 * trimmed input is over the 1000-character limit that setDialyData checks again on submit.
	 */
	TextView lengthText = null;
	/**
	 * Shown in setDialyData just before the request and dismissed first thing in onFeedResult, so
	 * each reply, success or failure, closes it.
	 */
	LoadingDialog loadDialog = null;
	EditText contentEdit = null;
	Button comitBttn = null;
	View vOpenRairDiary = null;
	TextView openText = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_diary_add_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		//加载框
		loadDialog=new LoadingDialog(this);
		//返回按钮
		ImageView appBack=(ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//标题
		TextView appTitle=(TextView)findViewById(R.id.appTitle);
		appTitle.setText("心得日记");
		
		//赋值
		lengthText = (TextView) findViewById(R.id.lengthText);
		contentEdit = (EditText) findViewById(R.id.contentEdit);
		comitBttn = (Button) findViewById(R.id.comitBttn);
		
		vOpenRairDiary = findViewById(R.id.vOpenRairDiary);
		openText = (TextView) findViewById(R.id.openText);
		
		//字数限制
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reads the field instead of s and trims it, matching the trimmed length
				// setDialyData checks. For example, 1001 letters with spaces at both ends still
				// counts as 1001 and turns the label red.
				String str = contentEdit.getText().toString().trim();
				if (str.length() > 1000){
					lengthText.setTextColor(getResources().getColor(R.color.font_base_red));
				}else{
					lengthText.setTextColor(getResources().getColor(R.color.color959595));
				}
			}
		});
		
		//选择开放日记：是，否
		vOpenRairDiary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any text other than exactly 是, including whatever the layout starts with,
				// becomes 是; 是 becomes 否.
				if("是".equals(openText.getText().toString())){
					openText.setText("否");
				}else{
					openText.setText("是");
				}
			}
		});
		
		//提交
		comitBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDialyData();
			}
		});
		
	}
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the keyboard is hidden however the page closes, including
		// the back button and the success path in onFeedResult.
		hideInputMethod();
	}
	
	public void setDialyData(){
		String content = contentEdit.getText().toString().trim();
		
		// Checks run in this order on the trimmed text: empty, over 1000, under 10. The first
		// failure shows a toast and returns before any network or dialog work. A 5-character entry
		// passes the empty check and stops at the minimum; exactly 10 or exactly 1000 characters
		// is accepted.
		if(TextUtils.isEmpty(content)){
			doToast("请输入心得日记内容");
			return;
		}
		if(content.length() >1000){
			doToast("输入心得日记内容大于1000字");
			return;
		}
		if(content.length() <10){
			doToast("输入心得日记内容小于10字");
			return;
		}
		
		//没网络，不做查询
		if(!RegHelper.isNetwork(this)){
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		//参数
		JSONObject json=new JSONObject();
		//用户登录信息
		UserData user=((App)getApplication()).getUserData();
		try {
			// With no login, empty userid and token are sent instead of skipping the request; a
			// reply with resultCode 2 then sends the user to LoginPage.
			json.put("userid", user==null?"":user.getUserid());
			json.put("token", user==null?"":user.getToken());
			json.put("content", content);
		} catch (Exception e) {
				e.printStackTrace();
		}
		//请求服务器
		HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=xinDeAdd",json,new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int resultCode, String msg, String results) {
				onFeedResult(resultCode, msg, results);
			}
			
			@Override
			public void onHttpFail(int resultCode, String message) {
				// Passes null as results; onFeedResult parses only when resultCode is 0.
				onFeedResult(resultCode, message, null);
			}
		});
		
	}
	
	/**
	 * resultCode 0 means success. Any other value is shown as an error, and 2 also clears the
	 * login. Fields the parse does not reach keep 0 or "".
	 */
	public void onFeedResult(int resultCode, String msg, String results) {
		loadDialog.dismiss();
		String content = "";
		String addtime = "";
		int xid = 0;
		int uid = 0;
		if(resultCode==0){
			try {
				JSONObject json=new JSONObject(results);
				xid = RegHelper.getJSONInt(json, "xid");
				uid = RegHelper.getJSONInt(json, "uid");
				content = RegHelper.getJSONString(json, "content");
				addtime = RegHelper.getJSONString(json, "addtime");
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure turns a 0 reply into -1 so the error branch runs. The toast
				// reads network_exception when results was null and json_exception when a body was
				// present but could not be read.
				resultCode=-1;
				msg=this.getResources().getString(results==null?R.string.network_exception:R.string.json_exception);
			}
		}
		if (resultCode==0) { //成功
			doToast(msg);
			// The extras use the same four keys that RepairDiaryDetailsPage reads from its intent.
			Intent intent = new Intent();
			intent.putExtra("xid", xid);
			intent.putExtra("uid", uid);
			intent.putExtra("content", content);
			intent.putExtra("addtime", addtime);
			//提交成功回页面刷新数据
			this.setResult(RESULT_OK, intent);
			this.finish();
		}else {
			if(resultCode==2){ //登录信息出错，跳登录页
				
				//清除登录数据
				((App)getApplication()).setUserData(null);
				//跳登录页
				Intent intent=new Intent(this, LoginPage.class);
				startActivity(intent);
			}
			// Runs for every non-zero code, after the redirect when the code is 2.
			doToast(msg);
			
		}
		
		
	}
	

}
