/*
 * A WebView subclass that builds its own wrapper layout and adds itself to it. At construction it
 * inflates a frame with a main content area and a fullscreen container, places itself in the
 * content area, and exposes the outer FrameLayout through getLayout for the host to attach. The
 * inner chrome client swaps the web view for a page-supplied fullscreen view and back, using
 * mCustomView and mCustomViewCallback shared with the outer class. The host can query and end that
 * state with inCustomView and hideCustomView. Link loads, page progress, title and geolocation
 * prompts are routed to the owning Activity.
 */
package com.tellaro.buddhas.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tellaro.buddhas.R;

public class HTMLWebView extends WebView {
	
	private MyWebChromeClient mWebChromeClient;
    private View mCustomView;
    private FrameLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private Context mContext;
    /**
     * Shared match-parent params that make the inflated browser frame fill mLayout.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    
    private FrameLayout mLayout;
    private FrameLayout mBrowserFrameLayout;

			
	public HTMLWebView(Context context) {
		this(context, null);
	}
	
	public HTMLWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public HTMLWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	
	
	
	private void initView(Context context){
        mContext = context;

		// The context is cast to Activity, so building this view from any other Context throws
		// ClassCastException.
		Activity activity = (Activity) context;
		mLayout = new FrameLayout(context);
		// Inflated with no parent, so its size comes only from the params passed to addView below.
		mBrowserFrameLayout = (FrameLayout)LayoutInflater.from(activity).inflate(R.layout.webview_html, null);
		mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        // Configure the webview
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        WebViewClient mWebViewClient = new MyWebViewClient();
        setWebViewClient(mWebViewClient);
        
        
		 
		WebSettings mWebSettings = getSettings();
		mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Wide viewport plus overview mode lays the page out at its declared viewport width and
        // then zooms out to fit the screen.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setSavePassword(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setGeolocationEnabled(true);
        mWebSettings.setGeolocationDatabasePath("/data/data/tianyuan.htmlwebview/databases/");
        mWebSettings.setDomStorageEnabled(true);
        
        // After this the view already has a parent, so the host must add getLayout() to its
        // hierarchy rather than this view.
        mContentView.addView(this);
	}

	
	
	public FrameLayout getLayout(){
		return mLayout;
	}

	
	/**
	 * True from onShowCustomView until onHideCustomView clears mCustomView.
	 */
	public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    public void hideCustomView() {
    	// Runs the same teardown that the page triggers when it leaves fullscreen.
    	mWebChromeClient.onHideCustomView();
    }
	
	/**
	 * 手机键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the history only when no fullscreen view is shown and there is a page to
		// return to; otherwise the key goes to the default handling.
		if (	(keyCode == KeyEvent.KEYCODE_BACK) && 
				(mCustomView == null) && 
				canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    

	/**
	 * 适合自己应用的web视图客户端
	 */
    private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same view and its URL is shown as a toast; returning
			// true tells the WebView the load has been handled.
			view.loadUrl(url);
			Toast.makeText(mContext, url, Toast.LENGTH_SHORT).show();
			return true;
		}
    }

    /**
     * web视图WebChromeClient客户端
     *	全屏展示视频、加载视频进度关联进度条、同步html和webview的title
     */
    private class MyWebChromeClient extends WebChromeClient {
            private Bitmap mDefaultVideoPoster;
            private View mVideoProgressView;

            /**
             * The web view is hidden first; if a custom view is already showing, the new one is
             * refused through its callback and the existing one stays in place.
             */
            public void onShowCustomView(View view, CustomViewCallback callback) {
                    //隐藏web内容视图
                    HTMLWebView.this.setVisibility(View.GONE);
                    
                    //如果自定义视图非空，直接让其回调
                    if (mCustomView != null) {
                            callback.onCustomViewHidden();
                            return;
                    }
                    //添加自定义视图
                    mCustomViewContainer.addView(view);
                    mCustomView = view;
                    mCustomViewCallback = callback;
                    mCustomViewContainer.setVisibility(View.VISIBLE);
            }

            public void onHideCustomView() {
            	
            	// Returns early when nothing is shown, so hideCustomView can be called at any
            	// time.
            	if (mCustomView == null) {
                    return;
                }
            	
            	//隐藏并移除自定义视图
            	mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The page is told the fullscreen view is gone only after the view has been
                // removed from the container.
                mCustomViewCallback.onCustomViewHidden();
                 
                //显示web内容视图
                 HTMLWebView.this.setVisibility(View.VISIBLE);
            }
            
            public Bitmap getDefaultVideoPoster() {
                    // Decoded once on first request and then reused.
                    if (mDefaultVideoPoster == null) {
                            mDefaultVideoPoster = BitmapFactory.decodeResource(
                                            getResources(), R.drawable.default_video_poster);
                    }
                    return mDefaultVideoPoster;
            }

            public View getVideoLoadingProgressView() {
                    if (mVideoProgressView == null) {
                            LayoutInflater inflater = LayoutInflater.from(mContext);
                            // Inflated once and the same view is returned on every later call.
                            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
                    }
                    return mVideoProgressView;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            		Activity activity = (Activity) mContext;
                    // Page progress of 0 to 100 is scaled to the window's 0 to 10000 progress
                    // range, so 50 becomes 5000.
                    activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                    // update the title bar text
            		Activity activity = (Activity) mContext;
                    // Keeps the Activity title in step with the page title.
                    activity.setTitle(title);
            }
            
            public void onGeolocationPermissionsShowPrompt(final String origin,
            		final GeolocationPermissions.Callback callback) {
            	// Exactly one of the three listeners runs, so the callback is invoked once,
            	// whether the user chooses OK, chooses Cancel or dismisses the dialog; the last
            	// argument false means the choice is not remembered for later requests.
            	new AlertDialog.Builder(mContext)
            			.setMessage(origin + " 请求获取您的位置信息")
            			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            					callback.invoke(origin, true, false);
            				}
            			})
            			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            					callback.invoke(origin, false, false);
            				}
            			})
            			.setOnCancelListener(new DialogInterface.OnCancelListener() {
            				@Override
            				public void onCancel(DialogInterface dialog) {
            					callback.invoke(origin, false, false);
            				}
            			})
            			.show();
            }
    }
	
}
