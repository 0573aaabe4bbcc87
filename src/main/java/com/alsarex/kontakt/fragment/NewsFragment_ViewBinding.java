/*
 * Binds a NewsFragment's tab strip, pager and custom toolbar from its layout into the fragment's
 * fields, keeping no reference to the fragment afterwards.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarIncognitoView;
import com.google.android.material.tabs.TabLayout;

public final class NewsFragment_ViewBinding implements Unbinder {

    public NewsFragment_ViewBinding(NewsFragment target, View source) {
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        // The toolbar is requested as ToolbarIncognitoView, so the view with this id must be that
        // class or a subclass, or the cast check throws.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarIncognitoView.class);
    }

    @Override
    public void unbind() {

    }
}
