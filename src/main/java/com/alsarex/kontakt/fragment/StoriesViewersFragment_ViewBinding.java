/*
 * Looks up R.id.toolbar in the source view and stores it in StoriesViewersFragment's mToolbar as a
 * Toolbar, after the scrollable-fragment base constructor has run on the same target and source.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class StoriesViewersFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    public StoriesViewersFragment_ViewBinding(StoriesViewersFragment target, View source) {
        super(target, source);

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
