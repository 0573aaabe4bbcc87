/*
 * Binds an app bar, a ToolbarUserView, a tab layout and a view pager from the root view into the
 * fragment's fields, and nulls them on unbind. The reference to the fragment is held only until
 * the first unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarUserView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class GroupObjectsFragment_ViewBinding implements Unbinder {
  private GroupObjectsFragment target;

  public GroupObjectsFragment_ViewBinding(GroupObjectsFragment target, View source) {
    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    // The view with id toolbar goes into mToolbarUserView and must be a ToolbarUserView, otherwise
    // the lookup throws.
    target.mToolbarUserView = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbarUserView'", ToolbarUserView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  /**
   * Unbinding clears all four fields.
   */
  @Override
  public void unbind() {
    GroupObjectsFragment target = this.target;
    // A second unbind returns at once without an error, since target was nulled by the first.
    if (target == null) return;
    this.target = null;

    target.mAppBarLayout = null;
    target.mToolbarUserView = null;
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
