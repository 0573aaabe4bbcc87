/*
 * Binds VotersFragment's tab layout, view pager and toolbar from the source view. Each lookup
 * throws on its own failure, so when several views are missing, the order of these lines decides
 * which one the error names.
 */
package com.alsarex.kontakt.fragment.voters;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class VotersFragment_ViewBinding implements Unbinder {
    public VotersFragment_ViewBinding(VotersFragment target, View source) {
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
