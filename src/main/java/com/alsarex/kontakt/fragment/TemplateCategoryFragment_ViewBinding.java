/*
 * Connects TemplateCategoryFragment to the tab layout, view pager and toolbar found in the source
 * view, and keeps the fragment in target so unbind can later null those three fields.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class TemplateCategoryFragment_ViewBinding implements Unbinder {
    private TemplateCategoryFragment target;

    public TemplateCategoryFragment_ViewBinding(TemplateCategoryFragment target, View source) {
        this.target = target;
        // Each lookup throws if its id is absent or holds a view of another type, so a layout
        // missing any one of the three views fails while binding.
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        TemplateCategoryFragment target = this.target;
        // A second unbind finds target null and returns without touching the fragment.
        if (target == null) {
            return;
        }
        this.target = null;
        target.mTabLayout = null;
        target.mViewPager = null;
        target.mToolbar = null;
    }
}
