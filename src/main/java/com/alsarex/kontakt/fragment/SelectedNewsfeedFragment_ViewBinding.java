/*
 * Binds a SelectedNewsfeedFragment's toolbar from its layout and clears that field on unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SelectedNewsfeedFragment_ViewBinding implements Unbinder {
    private SelectedNewsfeedFragment target;

    public SelectedNewsfeedFragment_ViewBinding(SelectedNewsfeedFragment target, View source) {
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SelectedNewsfeedFragment target = this.target;
        // A repeated call is harmless: target is already null, so the clearing is skipped and the
        // field is set to null again.
        if (target != null) {
            target.mToolbar = null;
        }
        this.target = null;
    }
}
