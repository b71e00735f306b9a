// Stand-in for SmartRefreshLayout 1.x's RefreshLayout: the layout a refresh or load-more listener gets.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Ends the running refresh. */
    void finishRefresh(boolean success);

    /** Ends the running load-more. */
    void finishLoadmore(boolean success);
}
