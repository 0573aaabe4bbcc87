package com.alsarex.kontakt.ui.view;

import android.view.View;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;
import com.google.android.material.button.MaterialButton;

public final class PostFooterView_ViewBinding implements Unbinder {
    private PostFooterView target;

    public PostFooterView_ViewBinding(PostFooterView target, View source) {
        this.target = target;

        // There are five MaterialButtons, each under an id that matches its field name in snake
        // case. like_button and its type also appear in CommentLargeFooterView.
        target.mLikeButton = butterknife.b.a.c(source, R.id.like_button, "field 'mLikeButton'", MaterialButton.class);
        target.mShareButton = butterknife.b.a.c(source, R.id.share_button, "field 'mShareButton'", MaterialButton.class);
        target.mCommentsButton = butterknife.b.a.c(source, R.id.comments_button, "field 'mCommentsButton'", MaterialButton.class);
        target.mWhoLikedButton = butterknife.b.a.c(source, R.id.who_liked_button, "field 'mWhoLikedButton'", MaterialButton.class);
        target.mViewsButton = butterknife.b.a.c(source, R.id.views_button, "field 'mViewsButton'", MaterialButton.class);
    }
}
