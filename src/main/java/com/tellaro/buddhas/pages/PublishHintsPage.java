/*
 * Fetches two HTML hint texts from the server for this screen and offers several ways into
 * FindReleaseDynamicPage1. onCreate wires the buttons and two TempleReleaseDialog listeners, then
 * calls getPublishHints, which checks the network, starts a loading animation and posts userid and
 * token. Both HTTP callbacks route into onPublishHintsResult, which shows or hides each text view.
 * A result code of 2 clears the stored user and opens LoginPage for REQUEST_LOGIN.
 * onActivityResult reloads the hints after a login flagged "login", and when the release page
 * reports "find_release" it hands that Intent back as this screen's result and closes.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.TempleReleaseDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

/**
 * 发布提示
 */
public class PublishHintsPage extends BaseActivity {
	
	TextView publishText = null;
	TextView contentText = null;
	
	Button userBttn = null;
	Button telpmeBttn = null;
	
	LoadingDialog loadDialog = null;
	
	/**
	 * Both dialogs send the picked temple id and name to the release page: the u_ listener
	 * requires a logged-in user and derives the category from the auth type, while the t_ listener
	 * skips the login check and always uses category 1.
	 */
	TempleReleaseDialog u_templeDialog = null;
	TempleReleaseDialog t_templeDialog = null;
	
	ImageView loadImage = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	
	/**
	 * Request codes let onActivityResult tell a return from LoginPage apart from a return from the
	 * release page.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int FIND_RELEASE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_hints_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		loadDialog = new LoadingDialog(this);
		
		u_templeDialog = new TempleReleaseDialog(this);
		t_templeDialog = new TempleReleaseDialog(this);
		
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.appTitle)).setText("提示");;
			
		publishText = (TextView) findViewById(R.id.publishText);
		contentText = (TextView) findViewById(R.id.contentText);
		
		userBttn = (Button) findViewById(R.id.userBttn);
		telpmeBttn = (Button) findViewById(R.id.telpmeBttn);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		
		networkBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPublishHints();
			}
		});
		
		u_templeDialog.setOnTempleReleaseListener(new TempleReleaseDialog.OnTempleReleaseListener() {
			@Override
			public void onItemListener(int templeid, String templename) {
				UserData userData = ((App) getApplication()).getUserData();
				if(userData == null) {
					// Login opens with plain startActivity here, so no REQUEST_LOGIN result comes
					// back and the picked temple is not carried through the login.
					Intent iPage = new Intent(PublishHintsPage.this, LoginPage.class);
					startActivity(iPage);
					return;
				}
				
				Intent iPage = new Intent(PublishHintsPage.this, FindReleaseDynamicPage1.class);
				iPage.putExtra("id", templeid);
				iPage.putExtra("name", templename);
				iPage.putExtra("typid", 1);
				// Category is 2 when the user's auth type is 2 and 3 for any other value, so auth
				// type 1 gives category 3.
				iPage.putExtra("category", userData.getAuthtype() == 2 ? 2 : 3);
				startActivityForResult(iPage, FIND_RELEASE);
			}
		});
		
		t_templeDialog.setOnTempleReleaseListener(new TempleReleaseDialog.OnTempleReleaseListener() {
			@Override
			public void onItemListener(int templeid, String templename) {
				Intent iPage = new Intent(PublishHintsPage.this, FindReleaseDynamicPage1.class);
				iPage.putExtra("id", templeid);
				iPage.putExtra("name", templename);
				iPage.putExtra("typid", 1);
				iPage.putExtra("category", 1);
				startActivityForResult(iPage, FIND_RELEASE);
			}
		});
		
		userBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserData userData = ((App) getApplication()).getUserData();
				if(userData == null) {
					Intent iPage2 = new Intent(PublishHintsPage.this, LoginPage.class);
					startActivity(iPage2);
					return;
				}
				// Same flow as the u_ dialog listener but with no temple id or name extras, so the
				// release page opens without a preselected temple.
				Intent iPage = new Intent(PublishHintsPage.this, FindReleaseDynamicPage1.class);
				iPage.putExtra("typid", 1);
				iPage.putExtra("category", userData.getAuthtype() == 2 ? 2 : 3);
				startActivityForResult(iPage, FIND_RELEASE);
			}
		});
		
		telpmeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No login check on this path; category is fixed at 1.
				Intent iPage = new Intent(PublishHintsPage.this, FindReleaseDynamicPage1.class);
				iPage.putExtra("typid", 1);
				iPage.putExtra("category", 1);
				startActivityForResult(iPage, FIND_RELEASE);
			}
		});
		
		getPublishHints();
	}
	
	public void getPublishHints() {
		// The offline layout is shown when there is no network, and the early return below leaves
		// the loading image untouched and sends no request.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(this)) return;
		
		AnimationDrawable animaDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(animaDraw);
		loadImage.setVisibility(View.VISIBLE);
		animaDraw.start();
		
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App) getApplication()).getUserData();
		try {
			// Without a logged-in user the keys are still sent, each with an empty string.
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
			jsonObject.put("token", userData == null ? "" : userData.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Success and failure both end in onPublishHintsResult; failure passes null data, which
		// only matters if the failure code is 0 and the parse step is reached.
		HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=releaseContent", jsonObject, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int resultCode, String message, String data) {
				onPublishHintsResult(resultCode, message, data);
			}
			
			@Override
			public void onHttpFail(int resultCode, String message) {
				onPublishHintsResult(resultCode, message, null);
			}
		});
	}
	
	public void onPublishHintsResult(int resultCode, String message, String data) {
		// The drawable is cleared so the animation from getPublishHints no longer runs behind the
		// hidden view.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		String text1 = "";
		String text2 = "";
		// 0: success, 2: login required, -1: parse failure
		if(resultCode == 0) {
			try {
				// A success with empty data keeps both texts empty, which hides both views below.
				if (!TextUtils.isEmpty(data)) {
					JSONObject jObject = new JSONObject(data);
					text1 = RegHelper.getJSONString(jObject, "text1");
					text2 = RegHelper.getJSONString(jObject, "text2");
				}
				
			} catch (Exception e) {
				resultCode = -1;
				e.printStackTrace();
				// Null data yields the network_exception text, and any other parse failure yields
				// json_exception; resultCode -1 then routes to the toast branch.
				message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		if(resultCode == 0) {
			// Each view hides when its text is empty, but setText still runs, so an empty reply
			// also clears text left over from an earlier load.
			publishText.setVisibility(TextUtils.isEmpty(text1) ? View.GONE : View.VISIBLE);
			contentText.setVisibility(TextUtils.isEmpty(text2) ? View.GONE : View.VISIBLE);
			publishText.setText(Html.fromHtml(text1));
			contentText.setText(Html.fromHtml(text2));
			
		} else {
			if(resultCode == 2) {
				((App) getApplication()).setUserData(null);
				Intent page = new Intent(this, LoginPage.class);
				startActivityForResult(page, REQUEST_LOGIN);
			}
			// The toast shows for every non-zero code, including 2 after the login page has been
			// opened.
			doToast(message);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hints reload only when login returns RESULT_OK with the "login" extra set to true.
		if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
			if(data.getBooleanExtra("login", false)) {
				getPublishHints();
			}
		}
		
		if(requestCode == FIND_RELEASE && resultCode == RESULT_OK && data != null) {
			if(data.getBooleanExtra("find_release", false)) {
				// The release page's Intent is forwarded unchanged as this activity's result
				// before closing.
				setResult(RESULT_OK, data);
				finish();
			}
		}
		
	}
}
