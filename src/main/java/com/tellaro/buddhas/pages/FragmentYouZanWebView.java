package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellaro.buddhas.BaseFragment;
import com.youzan.androidsdkx5.YouzanBrowser;

/**
 * A tab that shows a shop page in a YouzanBrowser. The subclass names its layout and the
 * browser's id in it.
 */
public abstract class FragmentYouZanWebView extends BaseFragment {
    private YouzanBrowser mWebView;

    protected abstract int getLayoutId();

    protected abstract int getWebViewId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mWebView = view.findViewById(getWebViewId());
        return view;
    }

    public YouzanBrowser getWebView() {
        return mWebView;
    }

    /** True when the page consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
