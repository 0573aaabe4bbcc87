package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alsarex.kontakt.R;

public final class BlackListFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public BlackListFragment_ViewBinding(BlackListFragment target, View source) {
    // The source must also contain refreshContainer, which the base binding reads into
    // refreshLayout.
    super(target, source);

    target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }
}
