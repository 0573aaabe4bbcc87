/*
 * Binds AudioView's subtitle, title and duration TextViews from the source view. The duration
 * label is read from R.id.durationText into the field named mDurationView.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class AudioView_ViewBinding implements Unbinder {
    private AudioView target;

    public AudioView_ViewBinding(AudioView target, View source) {
        this.target = target;

        // Each lookup throws an exception naming its field if the id is missing or its view is not
        // a TextView.
        target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDurationView = Utils.findRequiredViewAsType(source, R.id.durationText, "field 'mDurationView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
