/*
 * Binds the item view of a settings comment row, a SettingsSubTextItemView, into its holder.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.SettingsSubTextItemView;

public final class SettingsAdapter$SettingsCommentViewHolder_ViewBinding implements Unbinder {
    private SettingsAdapter.SettingsCommentViewHolder target;

    public SettingsAdapter$SettingsCommentViewHolder_ViewBinding(SettingsAdapter.SettingsCommentViewHolder target, View source) {
        this.target = target;

        // The lookup is required: if R.id.item is missing or holds another view type,
        // IllegalStateException is thrown with the field name in its message.
        target.mItemView = Utils.findRequiredViewAsType(source, R.id.item, "field 'mItemView'", SettingsSubTextItemView.class);
    }

    @Override
    public void unbind() {
    }
}
