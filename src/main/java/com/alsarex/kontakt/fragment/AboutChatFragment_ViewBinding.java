package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class AboutChatFragment_ViewBinding implements Unbinder {
  /**
   * The source layout needs a Toolbar under toolbar and a RecyclerView under recycler.
   */
  public AboutChatFragment_ViewBinding(AboutChatFragment target, View source) {
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecyclerView'", RecyclerView.class);
  }

  /**
   * Unbinding leaves both fields set.
   */
  @Override
  public void unbind() {
  }
}
