/*
 * Adds WatchingUserFragment's unsubscribe button, the unsubscribe container and its toolbar on top
 * of the fields set by the scrollable-fragment base binding.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class WatchingUserFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
    public WatchingUserFragment_ViewBinding(WatchingUserFragment target, View source) {
        super(target, source);

        target.mUnSubscribeButton = Utils.findRequiredViewAsType(source, R.id.unsubscribe_button, "field 'mUnSubscribeButton'", Button.class);
        // findRequiredView does no type check, so mUnSubscribeView accepts any View found under
        // R.id.unsubscribe.
        target.mUnSubscribeView = Utils.findRequiredView(source, R.id.unsubscribe, "field 'mUnSubscribeView'");
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
    }
}
