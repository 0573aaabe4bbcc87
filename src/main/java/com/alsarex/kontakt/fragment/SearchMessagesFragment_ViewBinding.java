/*
 * Binds a SearchMessagesFragment's tab strip, pager and toolbar from its layout into the
 * fragment's fields.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class SearchMessagesFragment_ViewBinding implements Unbinder {

    public SearchMessagesFragment_ViewBinding(SearchMessagesFragment target, View source) {
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        // All three ids are required; a layout missing toolbar fails after the tabs and pager
        // fields are already set.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {

    }
}
