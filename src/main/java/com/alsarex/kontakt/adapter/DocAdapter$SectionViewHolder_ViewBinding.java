/*
 * Binds the title TextView of a document section row into its holder, looked up by id under the
 * row's view.
 */
package com.alsarex.kontakt.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class DocAdapter$SectionViewHolder_ViewBinding implements Unbinder {
    private DocAdapter.SectionViewHolder target;

    public DocAdapter$SectionViewHolder_ViewBinding(DocAdapter.SectionViewHolder target, View source) {
        this.target = target;

        // Throws IllegalStateException, quoting the field name, if R.id.title is missing or is not
        // a TextView.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
