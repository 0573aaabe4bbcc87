/*
 * Binds a ToolbarEditView, a TextView and a floating action button on top of the refreshable
 * parent binding, which binds the recycler view and the refresh layout. Unbind clears these three
 * fields and then the parent's two.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BoardFragment_ViewBinding extends CommonRefreshableFragment_ViewBinding {
  private BoardFragment target;

  public BoardFragment_ViewBinding(BoardFragment target, View source) {
    super(target, source);
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarEditView.class);
    target.mClosedView = Utils.findRequiredViewAsType(source, R.id.closed, "field 'mClosedView'", TextView.class);
    target.mFabMove = Utils.findRequiredViewAsType(source, R.id.fab_move, "field 'mFabMove'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    BoardFragment target = this.target;
    if (target != null) {
      this.target = null;
      target.mToolbar = null;
      target.mClosedView = null;
      target.mFabMove = null;
    }
    // The parent holds its own final target, so this call clears the recycler view and refresh
    // layout even on a repeat call.
    super.unbind();
  }
}
