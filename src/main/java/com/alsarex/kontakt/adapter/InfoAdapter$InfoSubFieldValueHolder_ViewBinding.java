/*
 * Binds the field and value TextViews of an info sub-field row into its holder, found by id under
 * the row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class InfoAdapter$InfoSubFieldValueHolder_ViewBinding implements Unbinder {
    private InfoAdapter.InfoSubFieldValueHolder target;

    public InfoAdapter$InfoSubFieldValueHolder_ViewBinding(InfoAdapter.InfoSubFieldValueHolder target, View source) {
        this.target = target;

        target.mFieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'mFieldView'", TextView.class);
        // Uses the same two ids as the plain field-value row, so a layout that satisfies one
        // holder satisfies the other. Either missing id throws.
        target.mValueView = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValueView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
