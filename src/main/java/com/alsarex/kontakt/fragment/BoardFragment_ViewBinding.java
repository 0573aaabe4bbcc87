package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.TextView;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BoardFragment_ViewBinding extends CommonRefreshableFragment_ViewBinding {
  public BoardFragment_ViewBinding(BoardFragment target, View source) {
    // The refreshable base binds recyclerView and refresh_layout first, so the source needs those
    // ids as well.
    super(target, source);

    target.mToolbar = butterknife.b.a.c(source, R.id.toolbar, "field 'mToolbar'", ToolbarEditView.class);
    target.mClosedView = butterknife.b.a.c(source, R.id.closed, "field 'mClosedView'", TextView.class);
    target.mFabMove = butterknife.b.a.c(source, R.id.fab_move, "field 'mFabMove'", FloatingActionButton.class);
  }
}
