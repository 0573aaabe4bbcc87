package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class FriendsOnlineFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public FriendsOnlineFragment_ViewBinding(FriendsOnlineFragment target, View source) {
    // The base binding runs first, so the source needs refreshContainer besides appbar and
    // toolbar; unbind is inherited.
    super(target, source);

    target.mAppBarLayout = butterknife.b.a.c(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }
}
