/*
 * Binds an app bar, stored in mAppbarLayout, and a ToolbarUserView on top of the refreshLayout
 * bound by the scrollable parent. Unbind clears both and then defers to the parent's unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarUserView;
import com.google.android.material.appbar.AppBarLayout;

public final class DetailedGroupInfoFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private DetailedGroupInfoFragment target;
  public DetailedGroupInfoFragment_ViewBinding(DetailedGroupInfoFragment target, View source) {
    super(target, source);
    // Kept separately because the parent's target is private, and unbind needs it to reach this
    // subclass's fields.
    this.target = target;

    target.mAppbarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppbarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarUserView.class);
  }

  @Override
  public void unbind() {
    DetailedGroupInfoFragment target = this.target;
    this.target = null;

    target.mAppbarLayout = null;
    target.mToolbar = null;

    super.unbind();
  }
}
