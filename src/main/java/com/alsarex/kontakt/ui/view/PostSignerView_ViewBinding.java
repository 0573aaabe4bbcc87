/*
 * Butter Knife binding: the constructor finds the user image and name views in the source view and
 * assigns them to the target's fields. Utils throws if an id is absent or has another type. unbind
 * does nothing, so the fields stay set.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class PostSignerView_ViewBinding implements Unbinder {
    private PostSignerView target;

    public PostSignerView_ViewBinding(PostSignerView target, View source) {
        this.target = target;

        target.mUserImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'mUserImage'", AppCompatImageView.class);
        target.mUserNameView = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserNameView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
