/*
 * Base binding for refreshable fragments: binds an ExoPlayerRecyclerView and a SwipyRefreshLayout
 * by id and nulls both on unbind. A subclass such as the board binding calls this constructor
 * first and this unbind last, after clearing its own views.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

public class CommonRefreshableFragment_ViewBinding implements Unbinder {
  /**
   * Final and never set to null, so unbind can be called any number of times without an error.
   */
  private final CommonRefreshableFragment target;

  public CommonRefreshableFragment_ViewBinding(CommonRefreshableFragment target, View source) {
    this.target = target;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", ExoPlayerRecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipyRefreshLayout.class);
  }

  /**
   * Clears the bound view fields, for subclasses too.
   */
  @Override
  public void unbind() {
    target.recyclerView = null;
    target.refreshLayout = null;
  }
}
