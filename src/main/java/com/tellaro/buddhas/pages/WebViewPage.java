/*
 * Shows a web page in a WebView whose address, title and flags come from the launching intent, and
 * can append the signed-in user's id and token to that address. initWebView builds a fresh WebView
 * each time it runs: from onCreate, from the retry button and after a successful login result.
 * pageUrl follows each navigation so that the JavaScript bridge can compare the current page with
 * the starting address before it acts. The bridge opens the login, recharge or share screens, and
 * their results come back through onActivityResult. Leaving by the back arrow, back key or close
 * text sets a "webBack" result, and finish also refreshes app data.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.UMShareAPI;

public class WebViewPage extends BaseActivity
{
	/**
	 * Request codes that pair the login and recharge screens started here with the branches in
	 * onActivityResult.
	 */
	private static final int REQUEST_APP_LOGIN = 3;
	private static final int REQUEST_APP_RECHARGE = 4;

	TextView appTitle = null;
	FrameLayout conatinerView = null;
    WebView webView = null;
    /**
     * Written on the UI thread in initWebView and onPageStarted, and read by the bridge methods,
     * which the WebView calls on another thread; this is why the field is volatile.
     */
    volatile String pageUrl = "";

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;

	LinearLayout networkLayout = null;
	TextView networkBttn = null;

	/**
	 * Values from the intent. id goes to the share sheet, and isneedlogin, isshare and
	 * banner_closed act only when they equal 1.
	 */
	int id = 0;
    String title = "";
    String url = "";
    int isneedlogin = 0;
	int isshare = 0;
	int banner_closed = 0;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_page);

		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		id = getIntent().getIntExtra("id", 0);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
		isneedlogin = getIntent().getIntExtra("isneedlogin", 0);
		isshare = getIntent().getIntExtra("isshare", 0);
        banner_closed = getIntent().getIntExtra("banner_closed", 0);

		UserData userData = ((App)getApplication()).getUserData();
		// The pair is appended with '&', so it extends a query string already in the address. With
		// no user, both values are empty.
		if( isneedlogin == 1 ){
			url += "&userid=" + (userData == null ? "" : userData.getUserid()) + "&token=" + (userData == null ? "" : userData.getToken());
		}

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText(title);

        //关闭按钮
        TextView appClosed = (TextView)findViewById(R.id.appLeftText);
        // With banner_closed set to 1, the close text replaces the back arrow, and tapping it
        // leaves at once without walking back through web history.
        appClosed.setVisibility(banner_closed == 1 ? View.VISIBLE : View.GONE);
        appBack.setVisibility(banner_closed == 1 ? View.GONE : View.VISIBLE);
        appClosed.setText("关闭");
        appClosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra( "webBack", true );
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks back through web history first. Only from the first page does it return
                // RESULT_OK with "webBack" and close.
                if( webView != null && webView.canGoBack() ){
                    webView.goBack();
                }else{
                    Intent intent = new Intent();
                    intent.putExtra( "webBack", true );
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });

		TextView appRightText = (TextView) findViewById(R.id.appRightText);
		appRightText.setVisibility( isshare == 1 ? View.VISIBLE : View.GONE );
		appRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserData userData = ((App)getApplication()).getUserData();
				setShareViewShow( userData, 0, 8, id, "", 0);
			}
		});

		conatinerView = (FrameLayout)findViewById(R.id.conatinerView);

		dataLayout = (LinearLayout) findViewById( R.id.dataLayout );
		dataImage = (ImageView) findViewById( R.id.dataImage );
		dataText = (TextView) findViewById( R.id.dataText );

		networkLayout = (LinearLayout) findViewById( R.id.networkLayout );
		networkBttn = (TextView) findViewById( R.id.networkBttn );
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Retries the load. initWebView hides this layout again only when
                // RegHelper.isNetwork reports a connection.
                initWebView();
			}
		});

		initWebView();
    }

	@Override
	public void finish(){
		super.finish();
		((App)getApplication()).updateSpecialData();
	}

	@SuppressLint("JavascriptInterface")
	public void initWebView(){
		// Without a connection only the retry layout shows, and any existing WebView is left in
		// place.
		networkLayout.setVisibility( RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE );
		if(!RegHelper.isNetwork(this)){ return; }

		// Removing and destroying the previous view keeps retries and login reloads from stacking
		// WebViews in the container.
		if( webView != null ){
			conatinerView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes the AndroidtoJs methods to page scripts under the name "android".
		webView.addJavascriptInterface(new AndroidtoJs(), "android");
		webSettings.setAllowFileAccess(false);
		// Sets pageUrl before the first onPageStarted, so the bridge already has the starting
		// address to compare against.
		pageUrl = url;
		webView.loadUrl(url);
		webView.setWebViewClient(new WebviewClient());
		webView.setWebChromeClient(new WebChromesClient());

		if( conatinerView != null ){
			conatinerView.addView(webView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	//监听键盘响应
		// Follows the same order as the back arrow: web history first, then a RESULT_OK "webBack"
		// result and finish. Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if( webView != null && webView.canGoBack() ){
				webView.goBack();
			}else{
                Intent intent = new Intent();
                intent.putExtra( "webBack", true );
                setResult(RESULT_OK, intent);

                finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);

		if( webView != null ){
			webView.stopLoading();
			webView.destroy();
			if( conatinerView != null ){
				conatinerView.removeView(webView);
			}

			webView = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(webView!=null){
			webView.onPause();
		}

		// requestAudioFocus needs API level 8, so the request runs only above level 7.
		if(Build.VERSION.SDK_INT>7) {
			try {
				AudioManager mAudioManager = null;
				mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

				// Asks for transient music focus at most ten times, with requestCount going from 0
				// to 9, and stops at the first grant. If no request is granted, it gives up
				// silently.
				int requestCount = 0,maxcount = 10;
				int result ;
				do {
					result = mAudioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
						LogUtils.d("AudioManager", "I get Audio right: ");
						break;
					}
				} while (++requestCount < maxcount) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only logs focus changes. It is the key under which focus is requested in onPause and
	 * abandoned in onResume and onDestroy.
	 */
	AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			LogUtils.d("audioManager", "onAudioFocusChange: "+focusChange);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);
		if(webView!=null){
			webView.onResume();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d( "result", "onActivityResult" );
		// After a login started from the bridge, the new credentials are appended to url and the
		// WebView is rebuilt on that address.
		if( requestCode == REQUEST_APP_LOGIN && resultCode == RESULT_OK && data != null ){
			UserData userData = ((App)getApplication()).getUserData();
			url += "&userid=" + userData.getUserid() + "&token=" + userData.getToken();
			initWebView();
		}
		// The voucher screen is started under REQUEST_APP_LOGIN, so an OK result with data from it
		// also takes the reload branch above.
		if ( requestCode == REQUEST_APP_RECHARGE &&  resultCode == RESULT_OK) {
			Intent intent = new Intent(WebViewPage.this, VoucherCenterPage.class);
			intent.putExtra("fromtype", 1);
			startActivityForResult(intent, REQUEST_APP_LOGIN);
		}
    }

    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Keeps pageUrl on the page now loading, so the bridge checks follow redirects and
            // link clicks.
            pageUrl = url;
        }
    }

	/**
	 * Compares only the scheme and authority of the current page with the starting url, ignoring
	 * path and query. For example, an https page on the same host and port matches, while the same
	 * host over http does not, and an empty pageUrl never matches.
	 */
	private boolean isTrustedPage() {
		if (TextUtils.isEmpty(pageUrl)) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri origin = Uri.parse(url);
		return TextUtils.equals(page.getScheme(), origin.getScheme())
				&& TextUtils.equals(page.getAuthority(), origin.getAuthority());
	}

    private class WebChromesClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

	/**
	 * Java和JavaScript沟通
	 */
	public class AndroidtoJs {

		/**
		 * Each bridge method returns without effect unless the current page matches the starting
		 * address.
		 */
		@JavascriptInterface
		public void appOpenShare(int isshare, int id, String url){
			if (!isTrustedPage()) return;
			App ctx = (App) getApplication();
			if (ctx.getUserData() == null) {
				Intent intent = new Intent(WebViewPage.this, LoginPage.class);
				startActivityForResult(intent, REQUEST_APP_LOGIN);
			}else{
				setShareViewShow(ctx.getUserData(), 0, isshare, id, url, 0);
			}
		}
		@JavascriptInterface
		public void userToLogin() {
			if (!isTrustedPage()) return;

			Intent intent = new Intent( WebViewPage.this, LoginPage.class );
			startActivityForResult(intent, REQUEST_APP_LOGIN);

		}
		@JavascriptInterface
		public void userToRecharge() {
			// Without a user, login runs under REQUEST_APP_RECHARGE, so its OK result opens the
			// voucher screen next. With a user, the voucher screen opens at once.
			if (!isTrustedPage()) return;

			App ctx = (App) getApplication();
			if (ctx.getUserData() == null) {
				Intent intent = new Intent( WebViewPage.this, LoginPage.class );
				startActivityForResult(intent, REQUEST_APP_RECHARGE);
			}else{
				Intent intent = new Intent(WebViewPage.this, VoucherCenterPage.class);
				intent.putExtra("fromtype", 1);
				startActivityForResult(intent, REQUEST_APP_LOGIN);
			}

		}
	}
}
