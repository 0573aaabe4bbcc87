/*
 * Binds a ToolbarIncognitoView, a tab layout and a view pager from the root view into the
 * fragment's fields during construction. No reference to the fragment is kept, and each lookup
 * throws if its id is missing or the view is of another type.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView;
import com.google.android.material.tabs.TabLayout;

public final class FriendsGroupsFragment_ViewBinding implements Unbinder {
  public FriendsGroupsFragment_ViewBinding(FriendsGroupsFragment target, View source) {
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarIncognitoView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
  }
}
