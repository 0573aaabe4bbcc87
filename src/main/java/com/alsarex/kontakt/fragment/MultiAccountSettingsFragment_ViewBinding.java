/*
 * Binds a MultiAccountSettingsFragment to its layout by looking up the toolbar and storing it in
 * the fragment's field, and later clears that field. The constructor sets the binding up, and
 * unbind may be called at most once after it.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MultiAccountSettingsFragment_ViewBinding implements Unbinder {
    /**
     * This is set by the constructor and reset to null by unbind, so null means the bindings were
     * already released.
     */
    private MultiAccountSettingsFragment target;

    /**
     * Binds this fragment's toolbar from the root view.
     */
    public MultiAccountSettingsFragment_ViewBinding(MultiAccountSettingsFragment target, View source) {
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        MultiAccountSettingsFragment target = this.target;
        // A second unbind call finds target already null and fails fast instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
    }
}
