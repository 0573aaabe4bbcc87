package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class BirthdaysFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public BirthdaysFragment_ViewBinding(BirthdaysFragment target, View source) {
    // Binds the inherited refreshLayout from refreshContainer first, so the source layout needs
    // that id too.
    super(target, source);

    target.mAppBarLayout = butterknife.b.a.c(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }
}
