package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class BlackListFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public BlackListFragment_ViewBinding(BlackListFragment target, View source) {
    // The source must also contain refreshContainer, which the base binding reads into
    // refreshLayout.
    super(target, source);

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
  }
}
