/*
 * Binds a SearchFriendsGroupsFragment's tab strip, pager, toolbar and search view from its layout
 * into the fragment's fields.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class SearchFriendsGroupsFragment_ViewBinding implements Unbinder {

    public SearchFriendsGroupsFragment_ViewBinding(SearchFriendsGroupsFragment target, View source) {
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The search view is requested as TextView, so an EditText or any other TextView subclass
        // with this id passes the type check.
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", TextView.class);
    }

    @Override
    public void unbind() {

    }
}
