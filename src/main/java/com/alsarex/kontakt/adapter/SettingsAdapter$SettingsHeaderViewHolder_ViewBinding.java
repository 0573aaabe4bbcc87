/*
 * Binds the text TextView of a settings header row into its holder, found by id under the row
 * view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsAdapter$SettingsHeaderViewHolder_ViewBinding implements Unbinder {
    private SettingsAdapter.SettingsHeaderViewHolder target;

    public SettingsAdapter$SettingsHeaderViewHolder_ViewBinding(SettingsAdapter.SettingsHeaderViewHolder target, View source) {
        this.target = target;

        // Throws IllegalStateException quoting mTextView if R.id.text is missing or is not a
        // TextView.
        target.mTextView = Utils.findRequiredViewAsType(source, R.id.text, "field 'mTextView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
