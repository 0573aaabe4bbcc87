package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;

public final class MessagePostView_ViewBinding implements Unbinder {
    private MessagePostView target;

    public MessagePostView_ViewBinding(MessagePostView target, View source) {
        this.target = target;

        // R.id.icon_post feeds mIconView, and MessageCommentView binds the same three ids to
        // fields of the same names.
        target.mIconView = butterknife.b.a.c(source, R.id.icon_post, "field 'mIconView'", ImageView.class);
        target.mTitle = butterknife.b.a.c(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSubtitle = butterknife.b.a.c(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
    }
}
