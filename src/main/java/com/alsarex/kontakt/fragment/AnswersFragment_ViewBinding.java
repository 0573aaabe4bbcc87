/*
 * Binds a ToolbarIncognitoView, a tab layout and a view pager from the given root view into the
 * fragment's fields, and nulls them on unbind. Each lookup throws at construction if its id is
 * missing or the view has another type.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView;
import com.google.android.material.tabs.TabLayout;

public final class AnswersFragment_ViewBinding implements Unbinder {
  private AnswersFragment target;

  public AnswersFragment_ViewBinding(AnswersFragment target, View source) {
    this.target = target;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarIncognitoView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
  }

  /**
   * Unbinding clears all three fields.
   */
  @Override
  public void unbind() {
    AnswersFragment target = this.target;
    // A repeated unbind quietly returns here instead of throwing, since target is already null.
    if (target == null) return;
    this.target = null;

    target.mToolbar = null;
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
