/*
 * Launch screen that decides where the app starts and shows an optional startup ad first. A
 * duplicate launch that is not the task root just closes. On a new app version it flags the first
 * start, saves the version and clears the cached gift list. A first start goes straight to
 * LeadAlbum. Otherwise the startup ad is requested from the server. A response with a positive
 * showtime is shown as an image, GIF or video splash. Every other outcome, and the ad's dismissal,
 * leads to jumpMainActivty, while a tap on the ad goes to jumpLinkWebView. Both of these finish
 * this activity.
 */
package com.tellaro.buddhas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.LeadAlbum;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.SplashVideoView;
import com.tellaro.buddhas.widget.SplashView;
import com.tellaro.common.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏广告页面 视频
 */
public class LoadingPageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is brought forward from a launcher while a task already exists, this
		// instance is not the root and closes, so the splash does not restart on top of the
		// running app.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_loadingpage);

		App app = (App)getApplication();
		app.setUserLive(false);
		app.setAppRuningView(true);
		app.setScreenStatu(true);
		LogUtils.e("--gift--","LoadingPageActivity:  getVersionName "+App.getVersionName()+"  getAppVersionName: "+app.getAppVersionName());
		// The stored version name differs from the running one after an install or update. In that
		// case the first-start flag is set, which sends the user to LeadAlbum just below, and the
		// gift list cache is emptied.
		if(!app.getAppVersionName().equals(App.getVersionName())){
			app.setFirstStart(true);
			app.saveAppVersionName(App.getVersionName());
			app.saveGiftListData("", new ArrayList<>());
		}
		if (app.getFirstStart()) {
			Intent intent = new Intent();
			intent.setClass(this, LeadAlbum.class);
			startActivity(intent);
			finish();
		}else{
			getStartAnimData();
		}
	}

	private void getStartAnimData(){
		// Without a network the ad request is skipped and the main screen opens at once.
		if(!RegHelper.isNetwork(this)){
			jumpMainActivty();
			return ;
		}
		JSONObject jsonObj = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();
		try {
			// A missing user sends empty strings for userid and token rather than leaving the keys
			// out.
			jsonObj.put("userid", userData==null ? "" :userData.getUserid());
			jsonObj.put("token", userData==null ? "" :userData.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Success and failure both go to onAdvertisementResult. Failure passes null data, so
		// either way the activity ends up showing an ad or moving on.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=startAd", jsonObj, new OnHttpResultListener() {
			
			@Override
			public void onHttpSuccess(int code, String message, String data) {
				onAdvertisementResult(code, message, data,userData);
			}
			
			@Override
			public void onHttpFail(int code, String error) {
				onAdvertisementResult(code, error, null,userData);
			}
		});
	}

	/**
	 * 获取开机广告信息
	 */
	public void onAdvertisementResult(int code, String errorMsg, String response, UserData userData) {
		String adType = "";
		String pic = "";
		String title = "";
		int showtime = -1;
		String linkurl = "";
		int bannerid = 0;
		int isshare = 0;
		int bannerClosed=0;;


		// error stays -1 for any non-zero code or a parse exception, and either of those goes to
		// the main screen.
		int error = -1;
		if(code == 0){
			try {
				// A successful code with an empty body still sets error to 0. Since showtime then
				// stays -1, the flow goes to the main screen without an ad.
				if(!TextUtils.isEmpty(response)){
					JSONObject json = new JSONObject(response);
					adType = RegHelper.getJSONString(json, "type");
					pic = RegHelper.getJSONString(json, "pic");
					showtime = RegHelper.getJSONInt(json, "showtime");
					title = RegHelper.getJSONString(json, "title");
					linkurl = RegHelper.getJSONString(json, "linkurl");
					bannerid = RegHelper.getJSONInt(json, "bannerid");
					isshare = RegHelper.getJSONInt(json, "isshare");
					bannerClosed = RegHelper.getJSONInt(json, "banner_closed");
				}
			 error = 0;
			} catch (Exception e) {
				e.printStackTrace();
				error = -1;
				errorMsg = getResources().getString(response==null ? R.string.network_exception : R.string.json_exception);
			}
		}
		
		if(error == 0){
			// Only a positive showtime shows an ad. For example, type "2" with showtime 5 plays
			// the video splash, while showtime 0 skips straight to the main screen.
			if(showtime>0){
				startAnimation(adType, pic, showtime,title, linkurl, bannerid, isshare,bannerClosed);
			}else{
				jumpMainActivty();
			}
		}else{
			jumpMainActivty();
		}
	}

	/**
	 * The server type codes map to "0" for an image through SplashView, "1" for SplashVideoView
	 * mode 2 (GIF), and "2" for SplashVideoView mode 1 (video). Note that the type codes and mode
	 * numbers are crossed. Any other type opens the main screen.
	 */
	public void startAnimation(String adType,String pic, int showtime,final String title,final String linkurl,final int bannerid,final int isshare,final int banner_closed) {
		if("0".equals(adType)){
			SplashView.showSplashView(LoadingPageActivity.this, showtime, null, linkurl, new SplashView.OnSplashViewActionListener() {
				@Override
				public void onSplashImageClick(String actionUrl) {
					jumpLinkWebView(title, actionUrl, bannerid, isshare,banner_closed);
				}
				@Override
				public void onSplashViewDismiss() {
					jumpMainActivty();
				}
			});
			SplashView.updateSplashData(LoadingPageActivity.this, pic);

		}else if("1".equals(adType)){

			// 2: GIF 图片
			SplashVideoView.showSplashVideoView(LoadingPageActivity.this, 2, showtime, pic, linkurl, new SplashVideoView.OnSplashViewListener() {
				@Override
				public void onSplashImageClick(String actionUrl) {
					jumpLinkWebView(title, actionUrl, bannerid, isshare,banner_closed);
				}

				@Override
				public void onSplashViewDismiss(boolean initiative) {
					jumpMainActivty();
				}

			});
			SplashVideoView.updateSplashGifData(LoadingPageActivity.this, pic);
		}else if("2".equals(adType)){

			// 1: 视频
			SplashVideoView.showSplashVideoView(LoadingPageActivity.this, 1, showtime, pic, linkurl, new SplashVideoView.OnSplashViewListener() {
				@Override
				public void onSplashImageClick(String actionUrl) {
					jumpLinkWebView(title, actionUrl, bannerid, isshare,banner_closed);
				}

				@Override
				public void onSplashViewDismiss(boolean initiative) {
					jumpMainActivty();
				}

			});
			SplashVideoView.updateSplashVideoData(LoadingPageActivity.this, pic);
		}else{
			jumpMainActivty();
		}
	}

	/**
	 * Replaces the stored intent so that jumpMainActivty forwards the newest extras and data.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Opens MainActivity with the ad's link details packed as JSON under JPush's EXTRA_EXTRA key.
	 * Unlike jumpMainActivty, it does not forward the launching intent's extras or data.
	 */
	public void jumpLinkWebView(String title, String pageurl, int bannerid,int isshare,int banner_closed){
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		JSONObject json = new JSONObject();
		try {
			json.put("pageurl", pageurl);
			json.put("title", title);
			json.put("bannerid", bannerid);
			json.put("isshare", isshare);
			json.put("banner_closed",banner_closed);
			// The fixed value -10 is written as "topage" together with the link fields.
			json.put("topage", -10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString(JPushInterface.EXTRA_EXTRA, json.toString());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	public void jumpMainActivty() {
		// Guards against a second launch when a later callback, such as a splash dismissal after
		// an ad tap, arrives once this activity is already finishing.
		if(isFinishing()){
			return;
		}
		Intent intent = new Intent(this,MainActivity.class);
		// Carries the launching intent's extras and data URI over to MainActivity.
		if(getIntent()!=null){
			Bundle bundle = getIntent().getExtras();
			Uri uri = getIntent().getData();
			if(bundle!=null){
				intent.putExtras(bundle);
			}
			if(uri!=null){
				intent.setData(uri);
			}
		}
		startActivity(intent);
		finish();
	}

}
