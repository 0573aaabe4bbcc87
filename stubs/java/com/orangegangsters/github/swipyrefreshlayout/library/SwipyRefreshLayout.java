// Stand-in for com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
// (the real artifact is built on the old Android support library). It is AndroidX's
// SwipeRefreshLayout: it holds one child, calls the listener when the user pulls down to
// refresh, and offers the calls the app makes (setRefreshing, setColorSchemeColors,
// setOnRefreshListener). Pulling up from the bottom is not supported.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipyRefreshLayout extends SwipeRefreshLayout {

    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
