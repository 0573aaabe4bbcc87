/*
 * Binds a toolbar in addition to the refreshLayout set up by the scrollable parent binding. Unbind
 * clears its own field first and then the parent's.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class BlackListFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  /**
   * Kept here as well because the parent's target field is private.
   */
  private BlackListFragment target;

  public BlackListFragment_ViewBinding(BlackListFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BlackListFragment target = this.target;
    if (target != null) {
      this.target = null;
      target.mToolbar = null;
    }
    super.unbind();
  }
}
