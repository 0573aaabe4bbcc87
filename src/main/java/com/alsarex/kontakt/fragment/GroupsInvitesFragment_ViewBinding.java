/*
 * Binds a toolbar on top of the refreshLayout bound by the scrollable parent binding. Unbind nulls
 * the toolbar and then calls the parent to clear refreshLayout.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class GroupsInvitesFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private GroupsInvitesFragment target;
  public GroupsInvitesFragment_ViewBinding(GroupsInvitesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    GroupsInvitesFragment target = this.target;
    this.target = null;

    // The fragment's own field is cleared before the parent clears refreshLayout.
    target.mToolbar = null;

    super.unbind();
  }
}
