/*
 * Looks up ButtonsView's MaterialButtons by R.id.positive and R.id.negative and stores them on the
 * view. The target field holds the view that owns these fields.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.button.MaterialButton;

public final class ButtonsView_ViewBinding implements Unbinder {
    private ButtonsView target;

    public ButtonsView_ViewBinding(ButtonsView target, View source) {
        this.target = target;

        target.mPositive = Utils.findRequiredViewAsType(source, R.id.positive, "field 'mPositive'", MaterialButton.class);
        target.mNegative = Utils.findRequiredViewAsType(source, R.id.negative, "field 'mNegative'", MaterialButton.class);
    }

    @Override
    public void unbind() {
    }
}
