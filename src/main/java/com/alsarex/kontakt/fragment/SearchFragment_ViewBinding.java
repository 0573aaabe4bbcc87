/*
 * Binds a SearchFragment's app bar, tab strip, pager, toolbar, search field and clear icon from
 * its layout into the fragment's fields. Each of the six lookups is required, and no reference to
 * the fragment is kept once the constructor returns.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class SearchFragment_ViewBinding implements Unbinder {

    /**
     * The lookups run in order, so a failure at tabs leaves only mAppBarLayout assigned. Each
     * failure's IllegalStateException message names the field that was being bound.
     */
    public SearchFragment_ViewBinding(SearchFragment target, View source) {
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The search field must be an EditText; a plain TextView with the id search_view fails the
        // type check.
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
        target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
    }

    @Override
    public void unbind() {

    }
}
