/*
 * Binds GroupWallTabView's five TextViews (all, postponed, suggests, only-user and other) and its
 * search ImageView from the source view. All six lookups are required.
 */
package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class GroupWallTabView_ViewBinding implements Unbinder {
    private GroupWallTabView target;

    public GroupWallTabView_ViewBinding(GroupWallTabView target, View source) {
        this.target = target;

        // Each text lookup checks the view against TextView, so a subclass such as Button would
        // also pass, while an ImageView under one of these ids would throw.
        target.mAllView = Utils.findRequiredViewAsType(source, R.id.all, "field 'mAllView'", TextView.class);
        target.mPostponedView = Utils.findRequiredViewAsType(source, R.id.postponed, "field 'mPostponedView'", TextView.class);
        target.mSuggestsView = Utils.findRequiredViewAsType(source, R.id.suggests, "field 'mSuggestsView'", TextView.class);
        target.mOnlyUserView = Utils.findRequiredViewAsType(source, R.id.only_user, "field 'mOnlyUserView'", TextView.class);
        target.mOtherView = Utils.findRequiredViewAsType(source, R.id.other, "field 'mOtherView'", TextView.class);
        // Search is the only ImageView here, so placing a TextView under R.id.search would make
        // binding throw.
        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearchView'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
