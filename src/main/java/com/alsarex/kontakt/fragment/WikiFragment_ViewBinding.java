/*
 * Binds WikiFragment's toolbar and keeps the fragment in target so that unbind can clear mToolbar
 * exactly once.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class WikiFragment_ViewBinding implements Unbinder {
    private WikiFragment target;

    public WikiFragment_ViewBinding(WikiFragment target, View source) {
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        WikiFragment target = this.target;
        // The first unbind sets target to null, so a second call lands here and throws
        // IllegalStateException instead of clearing the field again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
    }
}
