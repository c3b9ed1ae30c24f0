/*
 * Edits the user's nickname. The field starts with the cached nickname, or with a prompt text when
 * no user is cached. Saving posts the trimmed text to the profile endpoint. On success, the
 * returned percent and the nickname are stored in the cached user data, and the page finishes with
 * a result; status 2 clears the user and opens the login page. The back arrow and the back key
 * both hide the keyboard and then go through setFinish.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.InheritDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class SetupNicknamePage extends BaseActivity
{
	EditText nickEdit = null;
	TextView comitBtn = null;
	ImageView delImg = null;
	
	LoadingDialog loadDialog = null;
	InheritDialog inheritDialog = null;
	/**
	 * Set by any text edit, including the clear button, and never reset afterwards.
	 */
	boolean isChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_nick_page);
		RegHelper.setStatuBarPage(SetupNicknamePage.this, findViewById(R.id.statusBarView));
		
		loadDialog = new LoadingDialog(this);
		inheritDialog = new InheritDialog(this);
		
		ImageView appBack = (ImageView)this.findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideInputMethod();
				setFinish();
			}
		});
		
		TextView appTitle = (TextView)this.findViewById(R.id.appTitle);
		appTitle.setText("昵称编辑");
		
		comitBtn = (TextView)this.findViewById(R.id.appRightText);
		comitBtn.setVisibility(View.VISIBLE);
		comitBtn.setText("保存");
		
		nickEdit = (EditText)this.findViewById(R.id.nickEdit);
		delImg = (ImageView)this.findViewById(R.id.delImg);
		
		RegHelper.filterLength(SetupNicknamePage.this, nickEdit, 16, "昵称长度不能超过8个字符", false, true, false, true);
		
		App app = (App)getApplication();
		// With no cached user, the prompt is put in as real text, not as a hint, so pressing save
		// without editing posts it. The text is set before the watcher is attached, so this first
		// value does not mark the page as changed.
		nickEdit.setText((app.getUserData() == null) ? "给自己起一个响亮的昵称" : app.getUserData().getNickname());
		nickEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				isChanged = true;
				// Keeps the cursor at the end of the text after every change.
				nickEdit.setSelection(nickEdit.getText().length());
			}
		});
		
		delImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the text fires the watcher and sets isChanged. setFinish still leaves
				// without asking, because the trimmed text is empty.
				nickEdit.setText("");
			}
		});
		
		comitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The trimmed nickname must be non-empty and at most 8 characters as counted by
				// String.length. TCUserInfoMgr receives the new nickname only after the server
				// reports success.
				String nickname = nickEdit.getText().toString().trim();
				hideInputMethod();
				if(TextUtils.isEmpty(nickname))
				{
					doToast("请输入昵称");
					return;
				}
				
				if(nickname.length() > 8)
				{
					doToast("昵称长度不能超过8位");
					return;
				}
				
				updateUseInfo(1, nickname);
			}
		});
	}
	
	/**
	 * Leaves without asking when the trimmed text is empty or unchanged. The dialog's save posts
	 * the text directly, without the length check that the save button makes.
	 */
	public void setFinish()
	{
		String nickname = nickEdit.getText().toString().trim();
		if(TextUtils.isEmpty(nickname) || !isChanged)
		{
			SetupNicknamePage.this.finish();
		}
		else
		{
			inheritDialog.setMessage("是否保存当前选项");
			inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					SetupNicknamePage.this.finish();
				}
			});
			inheritDialog.setPositiveClick("保存", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Posts the trimmed text captured when setFinish ran.
					updateUseInfo(1, nickname);
				}
			});
			inheritDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			hideInputMethod();
			setFinish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns with a toast when offline, before the loading dialog appears. Otherwise it posts
	 * userid, token and the nickname. With no cached user, userid and token are sent as empty
	 * strings.
	 */
	public void updateUseInfo(final int fieldtype, final String content)
	{
		if(!RegHelper.isNetwork(SetupNicknamePage.this))
		{
			doToast(R.string.no_network);
			return;
		}
		
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		
		JSONObject params = new JSONObject();
		final App app = (App)getApplication();
		UserData userData = app.getUserData();
		
		try
		{
			params.put("userid", userData == null ? "" : userData.getUserid());
			params.put("token", userData == null ? "" : userData.getToken());
			params.put("nickname", content);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=modifyProfile", params, new OnHttpResultListener()
		{	
			@Override
			public void onHttpSuccess(int status, String statusmsg, String json)
			{
				onUpdateResult(status, statusmsg, json, fieldtype, content, app);
			}
			
			@Override
			public void onHttpFail(int status, String statusmsg)
			{
				onUpdateResult(status, statusmsg, null, fieldtype, content, app);
			}
		});
	}
	
	/**
	 * The body is parsed without an emptiness check, so a null or invalid body on status 0 throws.
	 * The catch turns that into status -1 with a resource message, and the page stays open with a
	 * toast.
	 */
	public void onUpdateResult(int status, String statusmsg, String json, int fieldtype, String content, App app)
	{
		loadDialog.dismiss();
		
		int percent = 0;
		if(status == 0)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				percent = RegHelper.getJSONInt(jsonObject, "percent");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				statusmsg = getResources().getString(json == null ? R.string.network_exception : R.string.json_exception);
				status = -1;
			}
		}
		
		if(status == 0)
		{
			UserData userData = app.getUserData();
			if(userData != null)
			{
				userData.setInfoPercent(percent);
				userData.setNickname(content);
			}
			// When no user is cached, updateUserData is called with null, and the nickname is
			// stored nowhere in the app's user data.
			app.updateUserData(userData);
			TCUserInfoMgr.getInstance().setUserNickName(content, null);

			Intent intent = new Intent();
			intent.putExtra("nick", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// Status 2 clears the cached user and starts LoginPage while this page stays open.
			// Every non-zero status shows statusmsg as a toast.
			if(status == 2)
			{
				app.setUserData(null);
				Intent loginPage = new Intent(this, LoginPage.class);
				startActivity(loginPage);
			}
			
			doToast(statusmsg);
		}
	}
}
