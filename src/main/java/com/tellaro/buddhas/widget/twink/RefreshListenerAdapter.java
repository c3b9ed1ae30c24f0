package com.tellaro.buddhas.widget.twink;

/**
 * Callbacks of TwinklingRefreshLayout. Both are empty, so a page overrides only the gestures it
 * handles, and each handler ends with finishRefreshing or finishLoadmore.
 */
public class RefreshListenerAdapter {

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
