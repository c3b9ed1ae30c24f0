/*
 * Shows the account-closing notice in a WebView loaded from the app's HTTP base URL, and on a
 * button press posts the stored userid and token to the close-account API. A zero result clears
 * the saved login and user data, removes QQ and WeChat authorization through UMShareAPI, notifies
 * the main menu fragment and closes the page. The server message is shown as a toast whatever the
 * outcome.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;

/**
 *	注销账号页面
 *
 */
public class LogoutAccountPage extends BaseActivity{

	WebView webView;
	Button logoutCarefulBttn = null;
	LoadingDialog loadDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_account_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);

		final Bundle bundle = getIntent().getExtras();
		final App app = (App)getApplication();
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page-changed flag (value 1) is set only when the launching intent carried
				// extras; without extras the back button just closes the page.
				if (bundle != null) {
					app.setPageChanged(1);
				}
				finish();
			}
		});
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText(R.string.app_logout_account);

		webView = (WebView)findViewById(R.id.webview);

		logoutCarefulBttn = (Button)findViewById(R.id.logoutCarefulBttn);
		logoutCarefulBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLogoutAccount();
			}
		});

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);

		setting.setAllowFileAccess(true);
		setting.setBuiltInZoomControls(false);

		// The notice path is appended to getHttpBaseUrl, so the text follows whichever server the
		// app is pointed at.
		String url = AppConstants.getHttpBaseUrl() + "/index.php?s=/Home/xieyi/closeAccountTxt.html";
		webView.loadUrl(url);

		// 如果页面中链接的打开也想使用己方App打开,而不是系统浏览器。
		webView.setWebViewClient(new WebviewClient());
		webView.setWebChromeClient(new WebChromeClient());
	}
	
	/** 重写webvieView 千万不能省略--保证页面不跳转到系统的浏览器,而是使用自己的webview继续加载页面 */
	private class WebviewClient extends WebViewClient {

		/**
		 * Loading each clicked URL into the same view and returning true keeps every link inside
		 * this page.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	};

	public void setLogoutAccount() {
		// With no network the request is never sent and the loading dialog is never shown, so
		// onLogoutResult is not reached.
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("注销中...");
		loadDialog.show();

		JSONObject jsonParam = new JSONObject();

		UserData userData = ((App)getApplication()).getUserData();
		try {
			// With no stored user the keys are still sent, holding empty strings.
			jsonParam.put("userid", userData == null ? "" : userData.getUserid());
			jsonParam.put("token", userData == null ? "" : userData.getToken());
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Both callbacks go to onLogoutResult, the failure path passing a null body, so the dialog
		// is dismissed either way.
		HttpRequest.getInstance().executePost(true,  "/api.php?c=My&a=closeAccount", jsonParam, 
				new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int result, String msg, String res) {
				onLogoutResult(result, msg, res);
			}
			@Override
			public void onHttpFail(int error, String msg) {
				onLogoutResult(error, msg, null);
			}
		});
	}
	
	public void onLogoutResult(int iResult, String msg, String res) {
		loadDialog.dismiss();
		// Only result 0 clears local state and closes the page; any other code leaves the user
		// logged in on this page.
		if (iResult == 0) {
			//清除本地用户
			App app = (App)getApplication();
			app.saveLoginId("", "");
			app.setUserData(null);
			
			UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.QQ, null);
			UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, null);
			UMShareAPI.get(this).release();
			
			app.changedFragemtData("MainMenu", "menu_more");
			finish();
		}
		// Runs for success and failure alike, so the server message is shown even as the page
		// finishes.
		doToast(msg);
	}
}
