/*
 * Binds MoreCommentsView's single load-more TextView from R.id.loadMoreText and keeps the owning
 * view in target. Binding throws if that id is absent or its view is not a TextView.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MoreCommentsView_ViewBinding implements Unbinder {
    private MoreCommentsView target;

    public MoreCommentsView_ViewBinding(MoreCommentsView target, View source) {
        this.target = target;

        target.mLoadMoreText = Utils.findRequiredViewAsType(source, R.id.loadMoreText, "field 'mLoadMoreText'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
