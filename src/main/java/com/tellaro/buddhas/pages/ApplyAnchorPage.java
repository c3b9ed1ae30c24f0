/*
 * Shows this user's anchor application page and lets them choose one of two anchor types once the
 * server allows it. onCreate wires the views and calls getApply, which posts the stored userid and
 * token. Success and failure replies both go to onApplyResult. That method either loads the
 * returned "content" URL into the WebView or, on status 2, clears the user and opens LoginPage.
 * is_apply from the reply decides whether the two buttons open AnchorTypePage. A result from
 * either child page that carries next_anchor true is passed back to this page's caller, and this
 * page then finishes.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ApplyAnchorPage extends BaseActivity {

    /**
     * The two request codes tell a return from LoginPage apart from a return from AnchorTypePage;
     * onActivityResult forwards both the same way.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int ANCHOR_REQUEST = 2;

    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    WebView webView;
    Button ordinaryBttn=null;
    Button monkBttn=null;
    LoadingDialog loadDialog=null;
    /**
     * Stays -1 until a reply with an "is_apply" field is parsed. Only the value 1 lets the two
     * buttons open AnchorTypePage.
     */
    int is_apply=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_anchor_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog=new LoadingDialog(this);
        Bundle bundle=getIntent().getExtras();
        App app=(App)this.getApplication();
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the page was started with extras, setPageChanged(1) is recorded on the App
                // before finishing. A launch without extras just finishes.
                if(bundle!=null){
                    app.setPageChanged(1);
                }
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("申请主播");
        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        webView = (WebView) findViewById(R.id.webview);
        ordinaryBttn=(Button) findViewById(R.id.ordinaryBttn);
        monkBttn=(Button) findViewById(R.id.monkBttn);
        // The retry button on the offline layout runs the whole status fetch again.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getApply();
            }
        });
        ordinaryBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a reply arrives, or while is_apply is anything but 1, a tap shows a toast
                // instead. This button sends type 0; the monk button sends type 1.
                if(is_apply==1){
                    Intent intent = new Intent(ApplyAnchorPage.this, AnchorTypePage.class);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, ANCHOR_REQUEST);
                } else {
                    doToast("您已申请,正在审核中");
                }

            }
        });
        monkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(is_apply==1){
                    Intent intent = new Intent(ApplyAnchorPage.this, AnchorTypePage.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent,ANCHOR_REQUEST);
                }else{
                    doToast("您已申请,正在审核中");
                }
            }
        });
        // First fetch. Later fetches happen only through the retry button.
        getApply();
    }

    public void getApply() {
        // The offline layout is shown only when there is no network. The method then returns
        // before starting the animation or the request, so the retry button is the only way
        // forward.
        networkLayout.setVisibility((RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE));
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        // The loading animation runs until onApplyResult clears the drawable and hides the image.
        AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animation);
        loadImage.setVisibility(View.VISIBLE);
        animation.start();

        JSONObject jobject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // With no stored user, empty strings are sent and the request still goes out; the
            // server's status decides what follows.
            jobject.put("userid", userData == null ? "" : userData.getUserid());
            jobject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks go to onApplyResult. A failure passes null json, so parsing is skipped
        // and the failure status and message are used as they are.
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=applyAnchor", jobject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String message, String json) {
                onApplyResult(status, message, json);
            }

            @Override
            public void onHttpFail(int status, String message) {
                onApplyResult(status, message, null);
            }
        });
    }

    /**
     * Status 0 means success. If parsing throws, status becomes -1 and the error branch shows a
     * resource message. An empty body skips parsing, leaving url as "" and is_apply unchanged, but
     * the WebView branch still runs.
     */
    public void onApplyResult(int status, String message, String json) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        String url="";
        if (status == 0) {
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jobject = new JSONObject(json);
                    url = RegHelper.getJSONString(jobject, "content");
                    is_apply=RegHelper.getJSONInt(jobject,"is_apply");
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
                message = getResources().getString((json == null ? R.string.network_exception :
                        R.string.json_exception));
            }
        }

        // JavaScript and file access are turned on before the "content" URL from the reply is
        // loaded.
        if (status == 0) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setBuiltInZoomControls(false);
            webView.loadUrl(url);
            webView.setWebViewClient(new WebviewClient());
            webView.setWebChromeClient(new WebChromeClient());
        } else {
            // Status 2 clears the stored user and opens LoginPage for a result. Every non-zero
            // status, 2 included, also toasts the message.
            if (status == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * Keeps link navigation inside this WebView: each requested URL is loaded here, and returning
     * true stops any other handling.
     */
    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //使用WebView加载显示url
            view.loadUrl(url);
            //返回true
            return true;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After login or type selection, only an OK result with next_anchor true is passed on to
        // this page's caller, followed by finish. Any other result leaves the page open as it was.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("next_anchor", false)) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
        if(requestCode==ANCHOR_REQUEST){
            if(resultCode==Activity.RESULT_OK&&data!=null&&data.getBooleanExtra("next_anchor",false)){
                setResult(Activity.RESULT_OK,data);
                finish();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
