/*
 * The constructor finds the check view and the text view in the source view and sets them on the
 * target. A missing or differently typed view makes Utils throw. unbind leaves both fields in
 * place.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsCheckItemView_ViewBinding implements Unbinder {
    private SettingsCheckItemView target;

    public SettingsCheckItemView_ViewBinding(SettingsCheckItemView target, View source) {
        this.target = target;

        target.mCheckView = Utils.findRequiredViewAsType(source, R.id.check_view, "field 'mCheckView'", ImageView.class);
        target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
