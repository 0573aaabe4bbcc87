/*
 * Adds the toolbar to the common scrollable binding of a SelectGroupFragment and clears it again
 * on unbind.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SelectGroupFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    private SelectGroupFragment target;

    public SelectGroupFragment_ViewBinding(SelectGroupFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SelectGroupFragment target = this.target;
        this.target = null;
        if (target != null) {
            target.mToolbar = null;
        }
        super.unbind();
    }
}
