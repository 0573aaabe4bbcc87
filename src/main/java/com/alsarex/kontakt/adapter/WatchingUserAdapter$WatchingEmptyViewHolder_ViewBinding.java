/*
 * Binds the select button of the empty watching-user row into its holder, found by id under the
 * row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class WatchingUserAdapter$WatchingEmptyViewHolder_ViewBinding implements Unbinder {
    private WatchingUserAdapter.WatchingEmptyViewHolder target;

    public WatchingUserAdapter$WatchingEmptyViewHolder_ViewBinding(WatchingUserAdapter.WatchingEmptyViewHolder target, View source) {
        this.target = target;

        // R.id.select_button must be a Button or a subclass, or binding throws
        // IllegalStateException.
        target.mSelectButton = Utils.findRequiredViewAsType(source, R.id.select_button, "field 'mSelectButton'", Button.class);
    }

    @Override
    public void unbind() {
    }
}
