/*
 * Fills UserFragment's toolbar, its UserTopView header and its collapsing toolbar layout from the
 * source view, looking up each by id and checking it against the field's declared type.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.UserTopView;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class UserFragment_ViewBinding implements Unbinder {
    public UserFragment_ViewBinding(UserFragment target, View source) {
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.userTopView = Utils.findRequiredViewAsType(source, R.id.userTopview, "field 'userTopView'", UserTopView.class);
        // The lookup uses R.id.collapsingTollbarLayout exactly as spelled, so the layout must
        // declare that same id or this required lookup throws.
        target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsingTollbarLayout, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
    }

    @Override
    public void unbind() {
    }
}
