/*
 * Adds TreeCommentsFragment's custom ToolbarEditView toolbar and its move floating action button
 * on top of the refreshable-fragment base binding, and clears both before handing off to the base
 * unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class TreeCommentsFragment_ViewBinding extends CommonRefreshableFragment_ViewBinding {
    private TreeCommentsFragment target;

    public TreeCommentsFragment_ViewBinding(TreeCommentsFragment target, View source) {
        super(target, source);
        this.target = target;

        // The toolbar is type-checked as ToolbarEditView, so the R.id.toolbar view in this layout
        // must be that class or a subclass, or binding throws.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarEditView.class);
        target.mFabMove = Utils.findRequiredViewAsType(source, R.id.fab_move, "field 'mFabMove'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
        TreeCommentsFragment target = this.target;
        this.target = null;
        target.mToolbar = null;
        target.mFabMove = null;
        super.unbind();
    }
}
