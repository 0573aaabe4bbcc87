/*
 * Binds PostFooterView's five MaterialButtons (like, share, comments, who-liked and views), each
 * looked up in the source view by an id of matching name.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.button.MaterialButton;

public final class PostFooterView_ViewBinding implements Unbinder {
    private PostFooterView target;

    public PostFooterView_ViewBinding(PostFooterView target, View source) {
        this.target = target;

        // Every lookup requires a MaterialButton, so a plain Button under one of these ids fails
        // the type check and throws.
        target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", MaterialButton.class);
        target.mShareButton = Utils.findRequiredViewAsType(source, R.id.share_button, "field 'mShareButton'", MaterialButton.class);
        target.mCommentsButton = Utils.findRequiredViewAsType(source, R.id.comments_button, "field 'mCommentsButton'", MaterialButton.class);
        target.mWhoLikedButton = Utils.findRequiredViewAsType(source, R.id.who_liked_button, "field 'mWhoLikedButton'", MaterialButton.class);
        // The constructor stops at the first id that fails, so any field after it, such as
        // mViewsButton, stays unassigned on the target.
        target.mViewsButton = Utils.findRequiredViewAsType(source, R.id.views_button, "field 'mViewsButton'", MaterialButton.class);
    }

    @Override
    public void unbind() {
    }
}
