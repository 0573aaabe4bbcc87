/*
 * Base binding for scrollable fragments: binds the SwipeRefreshLayout with id refreshContainer
 * into refreshLayout and clears it on unbind. Subclass bindings run this constructor first and
 * either call this unbind at the end of their own or inherit it.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public class CommonScrollableFragment_ViewBinding implements Unbinder {
  private CommonScrollableFragment target;

  public CommonScrollableFragment_ViewBinding(CommonScrollableFragment target, View source) {
    this.target = target;

    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshContainer, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    CommonScrollableFragment target = this.target;
    // Only one unbind is allowed per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
  }
}
