/*
 * Adds the fragment's toolbar to the common scrollable binding of a SessionsFragment.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SessionsFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {

    public SessionsFragment_ViewBinding(SessionsFragment target, View source) {
        // This runs after the parent constructor, which Java requires to come first.
        super(target, source);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
