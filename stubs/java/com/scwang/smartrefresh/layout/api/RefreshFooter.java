// Replacement for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout): see SmartRefreshLayout.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {
    /** Marks that there is no more data to load; returns whether the footer shows it. */
    boolean setNoMoreData(boolean noMoreData);
}
