package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.alsarex.kontakt.R;

public final class WatchingUserFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    public WatchingUserFragment_ViewBinding(WatchingUserFragment target, View source) {
        super(target, source);

        target.mUnSubscribeButton = butterknife.b.a.c(source, R.id.unsubscribe_button, "field 'mUnSubscribeButton'", Button.class);
        // No class argument is passed here, unlike the lines around it. R.id.unsubscribe and
        // R.id.unsubscribe_button are separate ids.
        target.mUnSubscribeView = butterknife.b.a.a(source, R.id.unsubscribe, "field 'mUnSubscribeView'");
        target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }
}
