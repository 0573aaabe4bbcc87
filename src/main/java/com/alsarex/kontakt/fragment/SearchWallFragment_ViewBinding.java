/*
 * Binds a SearchWallFragment's app bar, toolbar, search field, clear icon, and an owner layout
 * with its switch from the layout into the fragment's fields. No reference to the fragment is kept
 * after construction.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class SearchWallFragment_ViewBinding implements Unbinder {

    public SearchWallFragment_ViewBinding(SearchWallFragment target, View source) {
        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
        target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
        // The owner filter is bound as two views: its ConstraintLayout container and the
        // SwitchCompat inside it. Both layout_from_owner and switch_button_from_owner must exist
        // with those types.
        target.mLayoutFromOwner = Utils.findRequiredViewAsType(source, R.id.layout_from_owner, "field 'mLayoutFromOwner'", ConstraintLayout.class);
        target.mSwitchButtonFromOwner = Utils.findRequiredViewAsType(source, R.id.switch_button_from_owner, "field 'mSwitchButtonFromOwner'", SwitchCompat.class);
    }

    @Override
    public void unbind() {

    }
}
