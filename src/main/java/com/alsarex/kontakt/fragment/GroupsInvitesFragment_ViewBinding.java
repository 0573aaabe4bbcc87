package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alsarex.kontakt.R;

public final class GroupsInvitesFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public GroupsInvitesFragment_ViewBinding(GroupsInvitesFragment target, View source) {
    // The base binding fills refreshLayout from refreshContainer first; unbind is the base's.
    super(target, source);

    target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }
}
