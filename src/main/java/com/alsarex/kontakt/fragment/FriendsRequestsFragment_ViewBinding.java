/*
 * Binds an app bar, a tab layout, a view pager and a toolbar from the given root view into the
 * fragment's fields, and nulls all four on unbind. The constructor throws on any missing id or
 * mismatched view type, and unbind is allowed once only.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class FriendsRequestsFragment_ViewBinding implements Unbinder {
  private FriendsRequestsFragment target;

  public FriendsRequestsFragment_ViewBinding(FriendsRequestsFragment target, View source) {
    this.target = target;

    // Each call finds the view by id under source, casts it to the given class, and throws with
    // the quoted field name in the message if either step fails.
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  /**
   * Unbinding clears all four fields.
   */
  @Override
  public void unbind() {
    FriendsRequestsFragment target = this.target;
    // The first unbind nulls target, so any later call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBarLayout = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mToolbar = null;
  }
}
