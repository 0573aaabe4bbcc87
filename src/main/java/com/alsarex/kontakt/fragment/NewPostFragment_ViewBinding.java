/*
 * Fills five view fields of a NewPostFragment from its inflated layout: the toolbar, the post text
 * editor, a date label, a group layout and its switch.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class NewPostFragment_ViewBinding implements Unbinder {

    /**
     * Each lookup throws IllegalStateException, naming the field given in the description string,
     * if source lacks the id or the view is not of the requested class. The whole layout must
     * therefore contain all five views.
     */
    public NewPostFragment_ViewBinding(NewPostFragment target, View source) {
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mNewPostText = Utils.findRequiredViewAsType(source, R.id.new_post_text, "field 'mNewPostText'", EditText.class);
        // The layout id is date_lable while the field is mDateDelayedView, so a rename on either
        // side must be matched here.
        target.mDateDelayedView = Utils.findRequiredViewAsType(source, R.id.date_lable, "field 'mDateDelayedView'", TextView.class);
        target.mFromGroupLayout = Utils.findRequiredViewAsType(source, R.id.layout_from_group, "field 'mFromGroupLayout'", ConstraintLayout.class);
        target.mFromGroupSwitchButton = Utils.findRequiredViewAsType(source, R.id.switch_button_from_group, "field 'mFromGroupSwitchButton'", SwitchCompat.class);
    }

    @Override
    public void unbind() {

    }
}
