/*
 * Binds an app bar and a toolbar on top of the refreshLayout bound by the scrollable parent
 * binding. Unbind nulls these two fields and then calls the parent, so both layers are cleared
 * together.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class FriendsOnlineFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private FriendsOnlineFragment target;

  public FriendsOnlineFragment_ViewBinding(FriendsOnlineFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    FriendsOnlineFragment target = this.target;
    // Dropping the reference before clearing still works, because the fields are reached through
    // the local copy.
    this.target = null;

    target.mAppBarLayout = null;
    target.mToolbar = null;

    super.unbind();
  }
}
