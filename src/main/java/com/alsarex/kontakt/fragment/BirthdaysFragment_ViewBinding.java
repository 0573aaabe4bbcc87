/*
 * Adds an app bar and a toolbar on top of the scrollable parent binding, which binds refreshLayout
 * first. Unbind clears this class's two fields and then calls the parent to clear refreshLayout.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.google.android.material.appbar.AppBarLayout;

public final class BirthdaysFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private BirthdaysFragment target;
  public BirthdaysFragment_ViewBinding(BirthdaysFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BirthdaysFragment target = this.target;
    this.target = null;
    // On a repeat call this block is skipped, but super.unbind still runs and throws.
    if (target != null) {
      target.mAppBarLayout = null;
      target.mToolbar = null;
    }

    super.unbind();
  }
}
