package com.alsarex.kontakt.ui.view;

import android.view.View;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;
import com.google.android.material.button.MaterialButton;

public final class ButtonsView_ViewBinding implements Unbinder {
    private ButtonsView target;

    public ButtonsView_ViewBinding(ButtonsView target, View source) {
        this.target = target;

        // Both buttons are MaterialButton. If either layout view becomes a plain Button, the class
        // argument must change too.
        target.mPositive = butterknife.b.a.c(source, R.id.positive, "field 'mPositive'", MaterialButton.class);
        target.mNegative = butterknife.b.a.c(source, R.id.negative, "field 'mNegative'", MaterialButton.class);
    }
}
