/*
 * Binds CommentLargeFooterView's like and reply MaterialButtons by their ids, and keeps the owning
 * view in target.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.button.MaterialButton;

public final class CommentLargeFooterView_ViewBinding implements Unbinder {
    private CommentLargeFooterView target;

    public CommentLargeFooterView_ViewBinding(CommentLargeFooterView target, View source) {
        this.target = target;

        // Both ids must exist within source. A missing one throws with the field name in its
        // message, before the next line runs.
        target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", MaterialButton.class);
        target.mReplyButton = Utils.findRequiredViewAsType(source, R.id.reply_button, "field 'mReplyButton'", MaterialButton.class);
    }

    @Override
    public void unbind() {
    }
}
