package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

/**
 * Left non-final so fragment bindings such as BoardFragment's can extend it and inherit this
 * unbind.
 */
public class CommonRefreshableFragment_ViewBinding implements Unbinder {
  public CommonRefreshableFragment_ViewBinding(CommonRefreshableFragment target, View source) {
    target.recyclerView = butterknife.b.a.c(source, R.id.recyclerView, "field 'recyclerView'", ExoPlayerRecyclerView.class);
    target.refreshLayout = butterknife.b.a.c(source, R.id.refresh_layout, "field 'refreshLayout'", SwipyRefreshLayout.class);
  }

  /**
   * Clears nothing, for subclasses too.
   */
  @Override
  public void unbind() {
  }
}
