package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MultiAccountSettingsFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {

    /**
     * Runs the parent binding first so the inherited fields are set, then binds this fragment's
     * toolbar from the same root view.
     */
    public MultiAccountSettingsFragment_ViewBinding(MultiAccountSettingsFragment target, View source) {
        super(target, source);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
