/*
 * Extends the common scrollable binding with the fragment's toolbar field.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class NewsfeedBanListFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {

    public NewsfeedBanListFragment_ViewBinding(NewsfeedBanListFragment target, View source) {
        // Java runs the parent binding first, so its work finishes before the toolbar is looked
        // up.
        super(target, source);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
