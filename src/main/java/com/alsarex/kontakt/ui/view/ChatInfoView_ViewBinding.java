/*
 * Binds ChatInfoView's photo view and title EditText from the source view, and keeps the view in
 * target.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class ChatInfoView_ViewBinding implements Unbinder {
    private ChatInfoView target;

    public ChatInfoView_ViewBinding(ChatInfoView target, View source) {
        this.target = target;

        // MultiDraweeView has no import because it lives in this same package. The R.id.photo view
        // must be that class or a subclass.
        target.mPhotoView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhotoView'", MultiDraweeView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", EditText.class);
    }

    @Override
    public void unbind() {
    }
}
