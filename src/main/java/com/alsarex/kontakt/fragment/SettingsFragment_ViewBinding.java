/*
 * Binds a SettingsFragment's app bar, toolbar and list from its layout into the fragment's fields,
 * keeping no reference to the fragment.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class SettingsFragment_ViewBinding implements Unbinder {

    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The list is found under the id feed, so the settings layout must use that id for its
        // RecyclerView.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.feed, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {

    }
}
