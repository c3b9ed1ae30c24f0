// Replacement for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout): see SmartRefreshLayout.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
