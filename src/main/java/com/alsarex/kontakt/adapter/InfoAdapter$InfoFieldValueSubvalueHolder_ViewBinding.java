/*
 * Binds three TextViews of an info row into its holder: field, value and subvalue, each found by
 * id under the row view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class InfoAdapter$InfoFieldValueSubvalueHolder_ViewBinding implements Unbinder {
    private InfoAdapter.InfoFieldValueSubvalueHolder target;

    public InfoAdapter$InfoFieldValueSubvalueHolder_ViewBinding(InfoAdapter.InfoFieldValueSubvalueHolder target, View source) {
        this.target = target;

        target.mFieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'mFieldView'", TextView.class);
        target.mValueView = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValueView'", TextView.class);
        // Adds subvalue to the two ids that the plain field-value row uses, so a layout without it
        // makes binding throw at this lookup.
        target.mSubvalueView = Utils.findRequiredViewAsType(source, R.id.subvalue, "field 'mSubvalueView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
