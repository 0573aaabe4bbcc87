/*
 * Extends the common refreshable binding with the post screen's edit toolbar and floating move
 * button.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class PostFragment_ViewBinding extends com.alsarex.kontakt.fragment.CommonRefreshableFragment_ViewBinding {

    public PostFragment_ViewBinding(PostFragment target, View source) {
        super(target, source);
        // The toolbar must inflate as ToolbarEditView, and both lookups fail with
        // IllegalStateException if their ids are missing.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarEditView.class);
        target.mFabMove = Utils.findRequiredViewAsType(source, R.id.fab_move, "field 'mFabMove'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
    }
}
