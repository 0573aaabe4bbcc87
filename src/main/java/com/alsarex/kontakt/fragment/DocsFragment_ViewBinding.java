/*
 * Finds a tab layout, a view pager and a toolbar by id in the given root view and assigns them to
 * the fragment's fields, keeping no reference to the fragment afterwards. A missing id or a
 * mismatched view type makes the constructor throw.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class DocsFragment_ViewBinding implements Unbinder {
  public DocsFragment_ViewBinding(DocsFragment target, View source) {
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
  }
}
