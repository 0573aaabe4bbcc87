/*
 * Binds CommentLikesView's like icon, like container, like count text and reply icon from the
 * source view.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class CommentLikesView_ViewBinding implements Unbinder {
    private CommentLikesView target;

    public CommentLikesView_ViewBinding(CommentLikesView target, View source) {
        this.target = target;

        target.mLikeView = Utils.findRequiredViewAsType(source, R.id.like, "field 'mLikeView'", ImageView.class);
        // mLikeLayout is fetched with findRequiredView, so it is typed as a plain View and any
        // view class is accepted under R.id.like_layout. The other three lookups are type-checked.
        target.mLikeLayout = Utils.findRequiredView(source, R.id.like_layout, "field 'mLikeLayout'");
        target.mLikeCountView = Utils.findRequiredViewAsType(source, R.id.like_count, "field 'mLikeCountView'", TextView.class);
        target.mReplyView = Utils.findRequiredViewAsType(source, R.id.reply, "field 'mReplyView'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
