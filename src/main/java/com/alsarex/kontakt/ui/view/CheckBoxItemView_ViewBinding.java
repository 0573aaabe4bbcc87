/*
 * Binds CheckBoxItemView's ConstraintLayout container and its AppCompatCheckBox from the source
 * view. Both lookups are required.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class CheckBoxItemView_ViewBinding implements Unbinder {
    private CheckBoxItemView target;

    public CheckBoxItemView_ViewBinding(CheckBoxItemView target, View source) {
        this.target = target;

        target.mLayout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'mLayout'", ConstraintLayout.class);
        // The view under R.id.checkbox must be an AppCompatCheckBox or a subclass of it. Any other
        // view class there makes binding throw.
        target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'mCheckBox'", AppCompatCheckBox.class);
    }

    @Override
    public void unbind() {
    }
}
