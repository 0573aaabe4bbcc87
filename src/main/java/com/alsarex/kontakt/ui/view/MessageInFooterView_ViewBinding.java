/*
 * Binds MessageInFooterView's status icon, important icon and date label from R.id.status,
 * R.id.important and R.id.date.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MessageInFooterView_ViewBinding implements Unbinder {
    private MessageInFooterView target;

    public MessageInFooterView_ViewBinding(MessageInFooterView target, View source) {
        this.target = target;

        // The two ImageViews and the TextView are all required. The constructor throws at the
        // first one that is missing or of the wrong type, leaving the fields after it unassigned.
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusView'", ImageView.class);
        target.mImportantView = Utils.findRequiredViewAsType(source, R.id.important, "field 'mImportantView'", ImageView.class);
        target.mDateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'mDateView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
