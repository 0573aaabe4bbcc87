/*
 * Finds a toolbar, a GroupTopView, an app bar, an ImageView and a collapsing toolbar layout by id
 * in the given root view, and stores them in the fragment's fields. The binding holds no reference
 * to the fragment afterwards.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.GroupTopView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class GroupFragment_ViewBinding implements Unbinder {
  public GroupFragment_ViewBinding(GroupFragment target, View source) {
    // Each lookup throws if its id is absent or the view has another type, so the layout must
    // contain all five ids before the fragment is bound.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mGroupTopView = Utils.findRequiredViewAsType(source, R.id.groupTopview, "field 'mGroupTopView'", GroupTopView.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mPhotoView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhotoView'", ImageView.class);
    target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsingToolbarLayout, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
  }

  @Override
  public void unbind() {
  }
}
