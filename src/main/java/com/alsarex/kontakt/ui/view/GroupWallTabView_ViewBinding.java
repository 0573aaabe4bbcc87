package com.alsarex.kontakt.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.alsarex.kontakt.R;

public final class GroupWallTabView_ViewBinding implements Unbinder {
    private GroupWallTabView target;

    public GroupWallTabView_ViewBinding(GroupWallTabView target, View source) {
        this.target = target;

        // Five tabs are TextViews, while R.id.search is an ImageView. Changing any of these view
        // types in the layout means changing its class argument here.
        target.mAllView = butterknife.b.a.c(source, R.id.all, "field 'mAllView'", TextView.class);
        target.mPostponedView = butterknife.b.a.c(source, R.id.postponed, "field 'mPostponedView'", TextView.class);
        target.mSuggestsView = butterknife.b.a.c(source, R.id.suggests, "field 'mSuggestsView'", TextView.class);
        target.mOnlyUserView = butterknife.b.a.c(source, R.id.only_user, "field 'mOnlyUserView'", TextView.class);
        target.mOtherView = butterknife.b.a.c(source, R.id.other, "field 'mOtherView'", TextView.class);
        target.mSearchView = butterknife.b.a.c(source, R.id.search, "field 'mSearchView'", ImageView.class);
    }
}
