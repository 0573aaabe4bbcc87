/*
 * Binds a PrivacyLocalSettingsFragment's toolbar and two RecyclerViews from its layout into the
 * fragment's fields.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class PrivacyLocalSettingsFragment_ViewBinding implements Unbinder {

    public PrivacyLocalSettingsFragment_ViewBinding(PrivacyLocalSettingsFragment target, View source) {
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The two lists share a type and differ only by id, settings and users, so swapping the
        // ids in the layout would swap the fields without any error.
        target.mSettingsRecyclerView = Utils.findRequiredViewAsType(source, R.id.settings, "field 'mSettingsRecyclerView'", RecyclerView.class);
        target.mUsersRecyclerView = Utils.findRequiredViewAsType(source, R.id.users, "field 'mUsersRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {

    }
}
