package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;

public final class MessageOutFooterView_ViewBinding implements Unbinder {
    private MessageOutFooterView target;

    public MessageOutFooterView_ViewBinding(MessageOutFooterView target, View source) {
        this.target = target;

        // This mirrors MessageInFooterView's binding line for line. The two classes share no code,
        // so an id change must be made in each.
        target.mStatusView = butterknife.b.a.c(source, R.id.status, "field 'mStatusView'", ImageView.class);
        target.mImportantView = butterknife.b.a.c(source, R.id.important, "field 'mImportantView'", ImageView.class);
        target.mDateView = butterknife.b.a.c(source, R.id.date, "field 'mDateView'", TextView.class);
    }
}
