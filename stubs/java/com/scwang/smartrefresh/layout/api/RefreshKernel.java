// Replacement for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout): see SmartRefreshLayout.
package com.scwang.smartrefresh.layout.api;

/** Handed to a header or footer when it is laid out: the layout it belongs to. */
public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}
