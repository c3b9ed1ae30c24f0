/*
 * Shows a web page in a full-screen dialog with a title bar, a back or close control and an
 * optional share button. setWebData stores the page details and builds a fresh WebView; dismiss
 * destroys it, and show rebuilds one from the last start URL. Pages reach the host through a
 * JavaScript bridge named android. Its calls are forwarded to the listener only while the current
 * page has the same scheme and authority as the start URL. Closing reports to the listener, with
 * an extra daily callback when the dialog was opened for the daily page.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class LiveWebViewDialog extends Dialog implements View.OnClickListener {

    /**
     * Operation codes passed as the first argument of onWebItemListener.
     */
    public static final int LiveWeb_Share = 1;//分享的 web view
    public static final int LiveWeb_Daily = 2; //每日一偈

    OnLiveWebListener mListener = null;
    ImageView appBack = null;
    TextView appBackText = null;
    TextView appTitle = null;
    TextView appShare = null;
    WebView webView = null;
    /**
     * webOrigin holds the start URL and pageUrl the page last started. They are volatile because
     * pageUrl is written on the UI thread in onPageStarted and read by bridge methods, which
     * WebView calls on a background thread.
     */
    volatile String webOrigin = "";
    volatile String pageUrl = "";

    FrameLayout conatinerView = null;

    boolean isDaily = false;
    String title = "";
    String url = "";
    int id = 0;
    boolean isShare = false;

    public LiveWebViewDialog(Context context, int mode) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_live_webview);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        intialize(context, mode);
    }

    public LiveWebViewDialog(Context context) {
        this(context, 0);
    }

    protected LiveWebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        setContentView(R.layout.dialog_live_webview);
        intialize(context, 0);
    }

    private void intialize(Context context, int mode) {
        appBack = (ImageView) findViewById(R.id.appBack);
        appBackText = (TextView) findViewById(R.id.appLeftText);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appShare = (TextView) findViewById(R.id.appRightText);
        appShare.setText("分享");
        conatinerView = (FrameLayout) findViewById(R.id.conatinerView);

        appBackText.setText("关闭");

        appBack.setOnClickListener(this);
        appBackText.setOnClickListener(this);
        appShare.setOnClickListener(this);
    }

    public void setOnLiveWebListener(OnLiveWebListener listener) {
        mListener = listener;
    }

    /**
     * mode 1 shows the text close button and hides the back arrow, and any other value does the
     * reverse; the share button shows only when isShare is true. Ends by loading url.
     */
    public void setWebData(boolean isDaily, String title, String url, int id, boolean isShare, int mode) {
        this.isDaily = isDaily;
        this.title = title;
        this.url = url;
        this.id = id;
        this.isShare = isShare;

        appTitle.setText(title);
        appShare.setVisibility(isShare ? View.VISIBLE : View.GONE);
        appBackText.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        appBack.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);

        initWebView(url);

    }

    /**
     * An empty or null url leaves any current WebView in place. Otherwise the old view is removed
     * and destroyed before a new one is built, so only one WebView sits in the container at a
     * time.
     */
    public void initWebView(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (webView != null) {
            conatinerView.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Both are reset to the new start URL, so the trust check passes until the new page
        // reports its own URL.
        webOrigin = url;
        pageUrl = url;

        webView = new WebView(getContext());
        FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webLayoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //接口回调
        webView.addJavascriptInterface(new AndroidtoJs(), "android");
        webSettings.setAllowFileAccess(false);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebviewClient());
        webView.setWebChromeClient(new WebChromesClient());

        if (conatinerView != null) {
            conatinerView.addView(webView);
        }
    }

    /**
     * Returns the URL the WebView reports, or null after dismiss or before any page was set.
     */
    public String getWebUrl() {
        if (webView != null) {
            return webView.getUrl();
        }
        return null;
    }

    /**
     * True only when the current page and the start URL share scheme and authority (host plus any
     * port and user info); path and query are not compared. An empty pageUrl gives false.
     */
    private boolean isTrustedPage() {
        String current = pageUrl;
        if (TextUtils.isEmpty(current)) {
            return false;
        }
        Uri page = Uri.parse(current);
        Uri origin = Uri.parse(webOrigin);
        return TextUtils.equals(page.getScheme(), origin.getScheme())
                && TextUtils.equals(page.getAuthority(), origin.getAuthority());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appLeftText:
                dismiss();
                break;
            case R.id.appBack:
                // The back arrow walks the page history first and closes the dialog only when
                // there is nothing to go back to.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
                break;
            case R.id.appRightText:
                if (mListener != null) {
                    // Share requests always use share type 8 and the id from setWebData.
                    mListener.onWebItemListener(LiveWeb_Share, 8, id);
                }
                break;
        }
    }

    @Override
    public void show() {
        // Rebuilds the WebView that dismiss destroyed, reloading the start URL rather than the
        // page last viewed.
        if (webView == null) {
            initWebView(webOrigin);
        }
        super.show();
        if (mListener != null) {
            mListener.onViewDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The daily callback fires before onViewDismiss(true), and the WebView is destroyed last,
        // so a later show starts from a new view.
        if (isDaily) {
            //每日一偈关闭
            if (mListener != null) {
                mListener.onWebItemListener(LiveWeb_Daily, 0, 0);
            }
        }
        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
        if (webView != null) {
            conatinerView.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it goes back in page history when possible and otherwise closes
        // the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {   //表示按返回键
            if (webView != null && webView.canGoBack()) {   //表示按返回键 时的操作
                webView.goBack();   //后退
                return true;    //已处理
            } else {
                dismiss();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each bridge method does nothing unless a listener is set and isTrustedPage holds at the time
     * of the call.
     */
    public class AndroidtoJs {
        @JavascriptInterface
        public void appOpenShare(int shareType, int shareId, String file_id) {
            if (mListener != null && isTrustedPage()) {
                mListener.onJavaScriptShare(shareType, shareId, file_id);
            }
        }

        @JavascriptInterface
        public void userToRecharge() {
            if (mListener != null && isTrustedPage()) {
                mListener.onJavaScriptRecharge();
            }
        }

        @JavascriptInterface
        public void userToLogin() {
            if (mListener != null && isTrustedPage()) {
                mListener.onJavaScriptLogin();
            }
        }
    }

    public interface OnLiveWebListener {
        void onWebItemListener(int op, int shareType, int shareLineId);
        void onJavaScriptShare(int shareType, int shareLineId, String file_id);
        void onJavaScriptRecharge();
        void onJavaScriptLogin();
        void onViewDismiss(boolean isDismiss);
    }

    /**
     * 监听WebView中发送的请求
     */
    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageUrl = url;
        }
    }

    /**
     * 监听WebView中Title改变
     */
    private class WebChromesClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

}
