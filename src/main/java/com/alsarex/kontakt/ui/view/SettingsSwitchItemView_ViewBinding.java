package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsSwitchItemView_ViewBinding implements Unbinder {
    private SettingsSwitchItemView target;

    public SettingsSwitchItemView_ViewBinding(SettingsSwitchItemView target, View source) {
        this.target = target;

        target.mSwitchButton = Utils.findRequiredViewAsType(source, R.id.switch_button, "field 'mSwitchButton'", SwitchCompat.class);
        target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
    }

    @Override
    public void unbind() {
        SettingsSwitchItemView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
    }
}
