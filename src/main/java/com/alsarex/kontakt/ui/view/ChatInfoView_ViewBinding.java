package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;

public final class ChatInfoView_ViewBinding implements Unbinder {
    private ChatInfoView target;

    public ChatInfoView_ViewBinding(ChatInfoView target, View source) {
        this.target = target;

        target.mPhotoView = butterknife.b.a.c(source, R.id.photo, "field 'mPhotoView'", MultiDraweeView.class);
        // mTitle is an EditText here, while other views bind R.id.title as a TextView.
        target.mTitle = butterknife.b.a.c(source, R.id.title, "field 'mTitle'", EditText.class);
    }
}
