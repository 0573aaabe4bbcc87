/*
 * Binds the single field TextView of an info header row into its holder.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class InfoAdapter$InfoHeaderHolder_ViewBinding implements Unbinder {
    private InfoAdapter.InfoHeaderHolder target;

    public InfoAdapter$InfoHeaderHolder_ViewBinding(InfoAdapter.InfoHeaderHolder target, View source) {
        this.target = target;

        // Reuses R.id.field like the value rows do; a missing match or a non-TextView there throws
        // IllegalStateException.
        target.mFieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'mFieldView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
