/*
 * Binds an app bar and a ToolbarUserView over the refreshLayout bound by the scrollable parent.
 * Unbind nulls these two fields and then calls the parent, which throws if the binding was already
 * cleared.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarUserView;
import com.google.android.material.appbar.AppBarLayout;

public final class DetailedFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private DetailedFragment target;
  public DetailedFragment_ViewBinding(DetailedFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarUserView.class);
  }

  @Override
  public void unbind() {
    DetailedFragment target = this.target;
    // The local copy keeps the fragment reachable for the clearing below after the reference is
    // dropped.
    this.target = null;

    target.mAppBarLayout = null;
    target.mToolbar = null;

    super.unbind();
  }
}
