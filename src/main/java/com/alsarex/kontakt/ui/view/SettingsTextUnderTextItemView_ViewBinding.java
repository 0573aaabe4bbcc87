/*
 * The constructor looks up the text and subtext views in the source view and stores them on the
 * target. Utils throws if either is absent or of another type. unbind is empty.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsTextUnderTextItemView_ViewBinding implements Unbinder {
    private SettingsTextUnderTextItemView target;

    public SettingsTextUnderTextItemView_ViewBinding(SettingsTextUnderTextItemView target, View source) {
        this.target = target;

        target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
        target.mSubtext = Utils.findRequiredViewAsType(source, R.id.subtext, "field 'mSubtext'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
