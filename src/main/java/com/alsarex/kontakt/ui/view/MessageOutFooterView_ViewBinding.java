/*
 * Binds MessageOutFooterView's status icon, important icon and date label from R.id.status,
 * R.id.important and R.id.date. It uses the same ids and types as MessageInFooterView_ViewBinding.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class MessageOutFooterView_ViewBinding implements Unbinder {
    private MessageOutFooterView target;

    public MessageOutFooterView_ViewBinding(MessageOutFooterView target, View source) {
        this.target = target;

        // Every lookup is required and type-checked. The constructor throws at the first missing
        // or mistyped view, so the fields after that one keep their previous values.
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusView'", ImageView.class);
        target.mImportantView = Utils.findRequiredViewAsType(source, R.id.important, "field 'mImportantView'", ImageView.class);
        target.mDateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'mDateView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
