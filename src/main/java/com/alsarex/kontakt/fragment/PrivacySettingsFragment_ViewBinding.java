/*
 * Binds a PrivacySettingsFragment's app bar, toolbar and list on top of the common scrollable
 * binding, and clears those fields again on unbind before handing over to the parent.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class PrivacySettingsFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    /**
     * This holds the fragment from construction until unbind sets it to null.
     */
    private PrivacySettingsFragment target;

    public PrivacySettingsFragment_ViewBinding(PrivacySettingsFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.feed, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        PrivacySettingsFragment target = this.target;
        // The target is read into a local first so that the field can be reset before the views
        // are cleared.
        this.target = null;
        target.mAppBarLayout = null;
        target.mToolbar = null;
        target.mRecyclerView = null;
        // The subclass fields are cleared first, then the parent runs, which is the reverse of the
        // constructor's order.
        super.unbind();
    }
}
