/*
 * Binds UserObjectsFragment's app bar, ToolbarUserView toolbar, tab layout and view pager from the
 * source view in one pass. Every lookup is required.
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

public final class UserObjectsFragment_ViewBinding implements Unbinder {
    public UserObjectsFragment_ViewBinding(UserObjectsFragment target, View source) {
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        // The toolbar is checked against ToolbarUserView rather than the platform Toolbar, so the
        // R.id.toolbar view in this layout must be that class or a subclass.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarUserView.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
    }
}
