/*
 * Fragment that shows one web page inside a ScrollView and reports that ScrollView through
 * getScrollableView, so it can take part in a scrollable container. newInstance packs the URL and
 * two ints into the arguments and initVariables reads them back. initViews inflates the layout,
 * and initData then builds the WebView into it. The WebView is paused, resumed and destroyed with
 * the fragment. The fragment takes transient audio focus on pause and gives it up on resume and
 * destroy.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.common.LogUtils;

public class GoodGoldWebView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    String webUrl = "";
    int startType = 0;
    int ancthorid = 0;

    FragmentActivity baseActivity = null;
    App appDefault = null;

    ScrollView webScrollView = null;
    LinearLayout webLayout = null;
    WebView webView=null;

    /**
     * The arguments go in a Bundle so they survive the system recreating the fragment.
     */
    public static GoodGoldWebView newInstance(String actURL,int startType,int ancthorid){

        Bundle args = new Bundle();
        args.putString("webUrl",actURL);
        args.putInt("startType",startType);
        args.putInt("ancthorid",ancthorid);

        GoodGoldWebView fragment = new GoodGoldWebView();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is read in onCreate, so the fragment must already be attached; the activity
        // is kept for building the WebView and reaching the audio service.
        baseActivity = getActivity();
        appDefault = (App)baseActivity.getApplication();
    }

    @Override
    public void initVariables(Bundle args) {
        // Without arguments the defaults above stay: an empty URL and zeros.
        if(args!=null){
            webUrl = args.getString("webUrl");
            startType = args.getInt("startType");
            ancthorid = args.getInt("ancthorid");
        }
    }

    @Override
    public View getScrollableView() {
        return webScrollView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.goodgold_web_view,container,false);

        webScrollView = (ScrollView) root.findViewById(R.id.webScrollView);
        webLayout = (LinearLayout) root.findViewById(R.id.webLayout);

        return root;
    }

    @Override
    protected void initData() {
        initWebView();
    }

    @SuppressLint("JavascriptInterface")
    public void initWebView() {
        if(webView!=null){
            webLayout.removeView(webView);
            webView.destroy();
            webView=null;
        }

        webView = new WebView(baseActivity);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes loads go to the network instead of the cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //Js和java通信。
        webView.addJavascriptInterface(new AndroidtoJs(), "android");

        webSetting.setAllowFileAccess(false);

        // Links followed inside the page stay in this WebView through WebviewClient below.
        webView.loadUrl(webUrl);
        webView.setWebViewClient(new WebviewClient());
        webView.setWebChromeClient(new WebChromesClient());

        // webLayout is null until initViews has run; in that case the view is built but not
        // attached.
        if(webLayout!=null)
            webLayout.addView(webView);
    }

    /**
     * Releases the transient audio focus taken in onPause, then resumes the WebView's timers and
     * media.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((AudioManager) baseActivity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);

        if(webView!=null)
            webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((AudioManager) baseActivity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(listener);

        // The WebView is stopped and destroyed, detached, then cleared, so a later initWebView
        // starts from nothing.
        if(webView!=null){
            webView.stopLoading();
            webView.destroy();

            if(webLayout!=null)
                webLayout.removeView(webView);
            webView = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if(webView!=null)
            webView.onPause();

        // Requests transient audio focus while the page is paused, trying up to 10 times and
        // stopping at the first grant; exceptions are only printed.
        if(Build.VERSION.SDK_INT > 7) {
            try {
                AudioManager am = (AudioManager) baseActivity.getSystemService(Context.AUDIO_SERVICE);
                for (int i = 0; i < 10; i++) {
                    int result = am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        LogUtils.d("AudioManager", "I get Audio right: ");
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs focus changes; the same listener is passed to requestAudioFocus and
     * abandonAudioFocus, so both calls refer to one focus request.
     */
    AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtils.d("audioManager","onAudioFocusChange: "+focusChange);
        }
    };

    public class AndroidtoJs {
        @JavascriptInterface // 必须加，不加安卓4.2后无法和JS交互
        public void userToLogin(){

        }
        @JavascriptInterface // 必须加，不加安卓4.2后无法和JS交互
        public void appOpenShare(int iShareFrom,int iPlayType,String jsCurrURL){

        }
    }

    private class WebChromesClient extends WebChromeClient {
        public void onReceivedTitle(WebView view, final String title) {
            super.onReceivedTitle(view, title);
        }
    }

    private class WebviewClient extends WebViewClient {

        /**
         * Loads every navigation in this same WebView and returns true, so the URL is not handed
         * to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
