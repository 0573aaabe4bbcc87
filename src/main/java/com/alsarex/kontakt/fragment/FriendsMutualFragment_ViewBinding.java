/*
 * Binds a toolbar after the scrollable parent binding has bound refreshLayout. Unbind only
 * delegates to the parent, which clears refreshLayout and rejects a second call.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class FriendsMutualFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public FriendsMutualFragment_ViewBinding(FriendsMutualFragment target, View source) {
    super(target, source);

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    super.unbind();
  }
}
