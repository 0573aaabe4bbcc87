/*
 * Binds the card container of a settings row, a LinearLayoutCompat, into its holder, looked up by
 * id under the row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SettingsAdapter$SettingsCardViewHolder_ViewBinding implements Unbinder {
    private SettingsAdapter.SettingsCardViewHolder target;

    public SettingsAdapter$SettingsCardViewHolder_ViewBinding(SettingsAdapter.SettingsCardViewHolder target, View source) {
        this.target = target;

        // The view at card_layout must be a LinearLayoutCompat or a subclass, or binding throws
        // IllegalStateException.
        target.mCardLayoutView = Utils.findRequiredViewAsType(source, R.id.card_layout, "field 'mCardLayoutView'", LinearLayoutCompat.class);
    }

    @Override
    public void unbind() {
    }
}
