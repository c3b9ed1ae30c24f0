/*
 * Lets the user edit a temple introduction, submit it to a POST endpoint and hand the new text
 * back to the calling screen. onCreate fills the editor from the intent extra introduce. The
 * confirm button trims the text, refuses it when empty and calls updateUseInfo, whose callback
 * goes to onUpdateResult. On code 0 the activity finishes with RESULT_OK and the extras isChange
 * and introduction; on any other code it stays open and shows the message.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class TempleIntroducePage extends BaseActivity {
	EditText templeEdit = null;
	LoadingDialog loadDialog = null;
	public String introduce;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temple_introduce_page);

		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		introduce=getIntent().getStringExtra("introduce");
		loadDialog = new LoadingDialog(this);
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("寺院介绍");
		//确定
		TextView appRightText = (TextView)findViewById(R.id.appRightText);
		appRightText.setVisibility(View.VISIBLE);
		appRightText.setTextColor(getResources().getColor(R.color.font_high_black));
		appRightText.setText("确定");

		templeEdit = (EditText)findViewById(R.id.templeEdit);
		RegHelper.filterLength(this, templeEdit, Integer.MAX_VALUE, "寺院介绍长度不能超过1073741823个字符", false, false, false, true);
		appRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed before the check, so text made only of whitespace counts as empty and is
				// never sent.
				String templeIntroduce = templeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(templeIntroduce)) {
					doToast("介绍不能为空");
					return;
				}
				updateUseInfo(templeIntroduce);
			}
		});
		if (!TextUtils.isEmpty(introduce)) {
			templeEdit.setText(introduce);
			// Places the cursor after the prefilled text.
			templeEdit.setSelection(templeEdit.getText().length());
		}
	}

	//提交信息
	public void updateUseInfo(final String introduction){
		// Without a network nothing is sent and the loading dialog is not shown.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();

		JSONObject jsonReq = new JSONObject();
		UserData userData=((App)getApplication()).getUserData();
		try {
			jsonReq.put("userid", userData.getUserid());
			jsonReq.put("token", userData.getToken());
			// The trimmed text is sent under the key introduction, the same name onUpdateResult
			// uses for the result extra.
			jsonReq.put("introduction", introduction);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=templeUpdate", jsonReq, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String json) {
				onUpdateResult(code, msg, json, introduction);
			}

			@Override
			public void onHttpFail(int errorNo, String strMsg) {
				onUpdateResult(errorNo, strMsg, null, introduction);
			}
		});
	}

	public void onUpdateResult(int code, String msg, String json, final String introduction) {
		// Dismissed first, so the dialog closes on success and on failure alike.
		loadDialog.dismiss();
		App app=(App)getApplication();
		if (code == 0) {
			//保存数据
			Intent intent=new Intent();
			// The caller gets isChange true and the submitted text only after code 0; on any other
			// code this screen stays open and no result is set.
			intent.putExtra("isChange", true);
			intent.putExtra("introduction", introduction);
			setResult(RESULT_OK, intent);
			finish();
		}else {
			doToast(msg);
		}
	}
}
