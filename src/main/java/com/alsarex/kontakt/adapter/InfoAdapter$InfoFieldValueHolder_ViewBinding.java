/*
 * Binds the field label and value TextViews of an info row into its holder, both found by id under
 * the row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class InfoAdapter$InfoFieldValueHolder_ViewBinding implements Unbinder {
    private InfoAdapter.InfoFieldValueHolder target;

    public InfoAdapter$InfoFieldValueHolder_ViewBinding(InfoAdapter.InfoFieldValueHolder target, View source) {
        this.target = target;

        target.mFieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'mFieldView'", TextView.class);
        // Both ids must resolve to TextViews under source, or binding throws IllegalStateException
        // naming the field.
        target.mValueView = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValueView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
