// Stand-in for the Youzan shop browser (com.youzan.androidsdkx5.YouzanBrowser): Android's WebView
// that hands the shop events to the app's subscribers: a state event when a page has loaded, a
// chooser event when the page asks for a file (the result comes back through receiveFile), and a
// share event for sharePage() with the page's title and URL. The shop's own login bridge is not
// rebuilt: sync() keeps the token as a cookie for the loaded page's host.
package com.youzan.androidsdkx5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.event.AbsAuthEvent;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;

public class YouzanBrowser extends WebView {
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x1000;

    private AbsAuthEvent mAuthEvent;
    private AbsChooserEvent mChooserEvent;
    private AbsShareEvent mShareEvent;
    private AbsStateEvent mStateEvent;
    private ValueCallback<Uri[]> mFileCallback;

    public YouzanBrowser(Context context) {
        super(context);
        init();
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mStateEvent != null) {
                    mStateEvent.call(getContext());
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (mChooserEvent == null) {
                    return false;
                }
                if (mFileCallback != null) {
                    mFileCallback.onReceiveValue(null);
                }
                mFileCallback = callback;
                mChooserEvent.call(getContext(), params.createIntent(), REQUEST_CODE_FILE_CHOOSER);
                return true;
            }
        });
    }

    public void subscribe(AbsAuthEvent event) {
        mAuthEvent = event;
    }

    public void subscribe(AbsChooserEvent event) {
        mChooserEvent = event;
    }

    public void subscribe(AbsShareEvent event) {
        mShareEvent = event;
    }

    public void subscribe(AbsStateEvent event) {
        mStateEvent = event;
    }

    public void sync(YouzanToken token) {
        String url = getUrl();
        if (token == null || url == null || token.getCookieKey().isEmpty()) {
            return;
        }
        CookieManager.getInstance().setCookie(url, token.getCookieKey() + "=" + token.getCookieValue());
    }

    /** Hands the chooser's result to the page that asked for a file; null data cancels. */
    public void receiveFile(int requestCode, Intent data) {
        if (mFileCallback == null) {
            return;
        }
        Uri[] result = null;
        if (data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        } else if (data != null && data.getClipData() != null) {
            result = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = data.getClipData().getItemAt(i).getUri();
            }
        }
        mFileCallback.onReceiveValue(result);
        mFileCallback = null;
    }

    public void sharePage() {
        if (mShareEvent != null) {
            String title = getTitle() == null ? "" : getTitle();
            mShareEvent.call(getContext(), new GoodsShareModel(title, title, getUrl() == null ? "" : getUrl()));
        }
    }

    /** Goes back one page; false when there is none. */
    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }
}
