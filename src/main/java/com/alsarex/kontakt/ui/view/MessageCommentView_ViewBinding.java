/*
 * Binds MessageCommentView's post icon, title and subtitle from the source view. The icon is read
 * from R.id.icon_post into mIconView.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MessageCommentView_ViewBinding implements Unbinder {
    private MessageCommentView target;

    public MessageCommentView_ViewBinding(MessageCommentView target, View source) {
        this.target = target;

        // A missing or mistyped view throws while the constructor runs, before any later field is
        // assigned.
        target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon_post, "field 'mIconView'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
