/*
 * Finds a tab layout, a view pager and a toolbar by id in the given root view and writes them into
 * the fragment's fields; the binding keeps no reference to the fragment. Each lookup throws if its
 * id is absent or the view has another class.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class LikesRepostsFragment_ViewBinding implements Unbinder {
  public LikesRepostsFragment_ViewBinding(LikesRepostsFragment target, View source) {
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
  }
}
