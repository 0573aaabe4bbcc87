/*
 * Binds the toolbar from StoriesBanListFragment's layout into its mToolbar field on top of the
 * scrollable-fragment base binding, and clears that field on unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class StoriesBanListFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    private StoriesBanListFragment target;

    public StoriesBanListFragment_ViewBinding(StoriesBanListFragment target, View source) {
        super(target, source);
        this.target = target;

        // Throws, naming field 'mToolbar', if source holds no R.id.toolbar view or that view is
        // not a Toolbar.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        StoriesBanListFragment target = this.target;
        this.target = null;
        // super.unbind() below is reached whether or not target was already cleared.
        if (target != null) {
            target.mToolbar = null;
        }
        super.unbind();
    }
}
