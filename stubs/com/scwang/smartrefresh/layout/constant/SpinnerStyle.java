// Stand-in for SmartRefreshLayout 1.x's SpinnerStyle: how a header or footer moves (kept, not animated here).
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate, Scale, FixedBehind
}
