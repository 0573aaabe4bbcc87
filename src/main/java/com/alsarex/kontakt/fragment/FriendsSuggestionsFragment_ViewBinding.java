/*
 * Binds an app bar and a toolbar after the scrollable parent binding has bound refreshLayout.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class FriendsSuggestionsFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public FriendsSuggestionsFragment_ViewBinding(FriendsSuggestionsFragment target, View source) {
    super(target, source);

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    // Only refreshLayout is cleared, through the parent, which throws if called a second time.
    super.unbind();
  }
}
