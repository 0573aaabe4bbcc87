/*
 * The constructor looks up four views in the source view and stores them on the target. These are
 * a title and a LinearLayoutCompat for the main colour, and the same pair for the additional
 * colour. Any absent id or wrong type makes Utils throw.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsColorPickerView_ViewBinding implements Unbinder {
    private SettingsColorPickerView target;

    public SettingsColorPickerView_ViewBinding(SettingsColorPickerView target, View source) {
        this.target = target;

        target.mMainColorTitle = Utils.findRequiredViewAsType(source, R.id.main_color_title, "field 'mMainColorTitle'", TextView.class);
        target.mMainColorLayout = Utils.findRequiredViewAsType(source, R.id.main_color_layout, "field 'mMainColorLayout'", LinearLayoutCompat.class);
        target.mAddColorTitle = Utils.findRequiredViewAsType(source, R.id.add_color_title, "field 'mAddColorTitle'", TextView.class);
        target.mAddColorLayout = Utils.findRequiredViewAsType(source, R.id.add_color_layout, "field 'mAddColorLayout'", LinearLayoutCompat.class);
    }

    /**
     * Nothing is cleared here, so the target keeps all four view references after unbinding.
     */
    @Override
    public void unbind() {
    }
}
