/*
 * Collects a name and an ID card number, checks that both are filled in, and posts them with the
 * stored user id and token to a real-name endpoint. setRealName builds and sends the request
 * behind a loading dialog, and both HTTP outcomes go to onNRResult. On code 0 it stores the
 * returned auth_type in the user data and returns RESULT_OK with authentication set to true. On
 * code 2 it clears the user data and opens LoginPage. Every outcome in onNRResult shows the
 * server's or a local message as a toast.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ListBankDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class AuthenticationRealNamePage extends BaseActivity {
	EditText		nameEdit	= null;
	ImageView		delImg		= null;
	EditText		idcardEdit	= null;
	Button			submitBttn	= null;
	
	LoadingDialog	loadDialog	= null;
	ListBankDialog	listDialog	= null;
	
	int		location	= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.authentication_real_name_page);

		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);
		listDialog = new ListBankDialog(this, R.style.bankListDialog);
		
		((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		((TextView)findViewById(R.id.appTitle)).setText("实名认证");
		
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		delImg = (ImageView)findViewById(R.id.delImg);
		idcardEdit = (EditText)findViewById(R.id.idcardEdit);
		submitBttn = (Button)findViewById(R.id.submitBttn);

		// Input length caps of 8 and 50 are applied by RegHelper.filterLength, which is also given
		// the message to show.
		RegHelper.filterLength(this, nameEdit, 8, "姓名长度不能超过4个字符", false, false, false, false);
		RegHelper.filterLength(this, idcardEdit, 50, "身份证长度不能超过25个字符", false, false, false, false);

		delImg.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				nameEdit.setText("");
			}
		});
		
		submitBttn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hideInputMethod();

				// Both values are trimmed, so input made only of spaces counts as empty and is
				// rejected with a toast before any request is sent.
				String nameVal = nameEdit.getText().toString().trim();
				String idcardVal = idcardEdit.getText().toString().trim();

				if(nameVal.equals("")) 
				{
					doToast("请输入姓名");
					return;
				}
				if(idcardVal.equals("")) 
				{
					doToast("请输入身份证号");
					return;
				}

				setRealName(nameVal, idcardVal);
			}
		});
	}
	
	public void setRealName(final String nameVal, final String idcardVal) 
	{
		// Without a network, only a toast is shown and no dialog or request is started.
		if(!RegHelper.isNetwork(this)) 
		{
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		
		JSONObject json = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		
		// A failure while building the JSON is only printed, and the request is still sent with
		// whatever fields were added.
		try 
		{
			json.put("userid", userData.getUserid());
			json.put("token", userData.getToken());
			json.put("real_name", nameVal);
			json.put("idcard", idcardVal);
			json.put("type", 0);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}

		// Success and failure both go to onNRResult, failure with null data, so one method
		// dismisses the dialog and handles every outcome.
		HttpRequest.getInstance().executePost(
				false, "/api.php?c=FaxianDynamic&a=realAuth",
				json, new OnHttpResultListener()
				{
					@Override
					public void onHttpSuccess(int code, String info, String data)
					{
						onNRResult(code, info, data);
					}

					@Override
					public void onHttpFail(int code, String info)
					{
						onNRResult(code, info, null);
					}
				});
	}

	public void onNRResult(int code, String info, String data)
	{
		loadDialog.dismiss();
		
		int			authType	= -1;
		JSONObject	json		= null;

		//请求成功
		if (code == 0)
		{
			// Code 0 is accepted only if the data parses; a parse error turns it into -1 so the
			// error branch below runs, while empty data keeps code 0 with authType -1.
			try
			{
				if (!TextUtils.isEmpty(data))
				{
					json = new JSONObject(data);
					authType = RegHelper.getJSONInt(json, "auth_type");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();

				if (data == null) //网络异常
				{
					info = getResources().getString(R.string.network_exception);
					code = -1;
				}
				else //解析json异常
				{
					info = getResources().getString(R.string.json_exception);
					code = -1;
				}

				authType = -1;
			}
		}
		
		App app = (App)getApplication();
		
		//修改成功
		if(code == 0) 
		{
			// The new auth type is written to the shared user data before the result Intent is
			// returned, so the caller sees the updated state.
			UserData userdata = app.getUserData();
			
			if(userdata != null) 
			{
				userdata.setAuthtype(authType);
			}
			
			//更新用户数据
			app.updateUserData(userdata);
			
			//提示修改成功
			doToast(info);
			
			//回调实名认证完成
			Intent intent = new Intent();
			intent.putExtra("authentication", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		else 
		{
			//登录过期
			if(code == 2) 
			{
				app.setUserData(null);
				
				Intent intent = new Intent(this, LoginPage.class);
				startActivity(intent);
			}

			//提示错误信息
			doToast(info);
		}
	}
}
