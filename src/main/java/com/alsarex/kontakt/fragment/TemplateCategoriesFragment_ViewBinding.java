/*
 * Assigns the layout's R.id.toolbar view to TemplateCategoriesFragment's mToolbar as a Toolbar,
 * after the scrollable-fragment base binding has processed the same target and source first.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class TemplateCategoriesFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    public TemplateCategoriesFragment_ViewBinding(TemplateCategoriesFragment target, View source) {
        super(target, source);

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
