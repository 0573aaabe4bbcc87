/*
 * Adds the toolbar to the common scrollable binding of a SelectConversationFragment and clears it
 * on unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SelectConversationFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {
    private SelectConversationFragment target;

    public SelectConversationFragment_ViewBinding(SelectConversationFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SelectConversationFragment target = this.target;
        this.target = null;
        // After the first unbind, target is null, so a repeated call skips the field clearing but
        // still reaches the parent's unbind.
        if (target != null) {
            target.mToolbar = null;
        }
        // The parent's unbind runs on every call, whether or not the target was still set.
        super.unbind();
    }
}
