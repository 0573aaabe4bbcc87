/*
 * Binds a ShopStickersFragment's tab strip, two pagers and toolbar from its layout, and clears all
 * four fields on a single allowed unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.tabs.TabLayout;

public final class ShopStickersFragment_ViewBinding implements Unbinder {
    private ShopStickersFragment target;

    public ShopStickersFragment_ViewBinding(ShopStickersFragment target, View source) {
        this.target = target;

        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        // Both pagers have the same type and differ only by id, viewpager and viewpager_banner;
        // swapping the ids would swap the fields without any error.
        target.mBannerViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_banner, "field 'mBannerViewPager'", ViewPager.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        ShopStickersFragment target = this.target;
        // A null target means the bindings were already cleared, so a second call throws instead
        // of repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTabLayout = null;
        target.mViewPager = null;
        target.mBannerViewPager = null;
        target.mToolbar = null;
    }
}
