/*
 * Runs a payment page in a WebView for the order given by the order_no extra and returns to the
 * caller when page script signals completion. onCreate builds the URL from
 * AppConstants.getHttpBaseUrl(), the payFirst endpoint and the order number, enables JavaScript,
 * installs WebViewClientImpl and exposes this activity to page scripts under the name "android"
 * before loading. When script calls android.getbackurl(), the activity sets RESULT_OK with
 * paySuccess true and finishes.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.utils.RegHelper;

public class RongBaoWebView extends BaseActivity {
	
	WebView javaWebView;
	String order_no = "";
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rongbao_webview);
        RegHelper.setStatuBarPage(RongBaoWebView.this, findViewById(R.id.statusBarView));
        
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("融宝支付");
        
        Bundle bundle = getIntent().getExtras();
        order_no  = bundle.getString("order_no");
      
        javaWebView = (WebView) findViewById(R.id.webView);
        
        // The order number is appended to the query string as given, with no URL encoding.
        String url = AppConstants.getHttpBaseUrl()+"/api.php?c=Payorder&a=payFirst&order_no="+order_no;
       
        javaWebView.setWebViewClient(new WebViewClientImpl());
        WebSettings webSettings = javaWebView.getSettings();    
        webSettings.setJavaScriptEnabled(true);//设定支持Javascript    
        webSettings.setDefaultTextEncodingName("utf-8");//设定编码格式
        // 添加js实例
        javaWebView.addJavascriptInterface(this, "android");
        javaWebView.loadUrl(url);
    }
    /**
     * Only methods annotated with JavascriptInterface can be called from page script; WebView
     * invokes them on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void getbackurl(){
    	Intent it = new Intent();
    	it.putExtra("paySuccess", true);
    	setResult(RESULT_OK, it);
    	RongBaoWebView.this.finish();
    }
   
    @Override
	protected void onPause() {
		super.onPause();
		// Stops any page load in progress when the activity leaves the foreground.
		javaWebView.stopLoading();
	}
    
    
    /**
     * Intercepts navigations whose URL starts with a fixed scheme prefix and keeps them out of the
     * WebView; other URLs load normally.
     */
    private class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            if (urlStr.startsWith("mitchell")) {
                
            	// 用于js调用Java的代码
                final String separator = "//";
                final String actionSeparator = ":";
                // For a URL such as "mitchell//action:close", the split gives "action:close" as
                // parts[1], which then splits into act "action" and infoStr "close".
                String parts[] = urlStr.split(separator);
                String action = parts[1];
                String actionparts[] = action.split(actionSeparator);
                String act = actionparts[0];
                String infoStr = actionparts[1];
                act.equals("action");
                infoStr.equals("close");
                
                // Whatever the parsed values, returning true stops the WebView from loading this
                // URL.
                return true; //不转发消息到Android系统
            }
            else {
            	// The base WebViewClient returns false, so the WebView loads the URL itself.
            	return super.shouldOverrideUrlLoading(view, urlStr);
            }
        }
    }
}
