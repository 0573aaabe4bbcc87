/*
 * Attaches CategoryTemplatesFragment's RecyclerView and title TextView from the source view.
 * Binding throws if R.id.recycler or R.id.title is absent or has another type.
 */
package com.alsarex.kontakt.fragment.keyboard;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class CategoryTemplatesFragment_ViewBinding implements Unbinder {
    public CategoryTemplatesFragment_ViewBinding(CategoryTemplatesFragment target, View source) {
        // The check is against androidx's RecyclerView, so a view of any other list class under
        // this id fails binding.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecyclerView'", RecyclerView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
