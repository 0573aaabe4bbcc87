/*
 * Binds a toolbar and a RecyclerView from the fragment's root view into its fields, and nulls them
 * on unbind. The constructor must run first, and unbind may run only once.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class AboutChatFragment_ViewBinding implements Unbinder {
  private AboutChatFragment target;

  public AboutChatFragment_ViewBinding(AboutChatFragment target, View source) {
    this.target = target;

    // The string names the field in the exception thrown when the id is absent or the view is not
    // of the given class.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecyclerView'", RecyclerView.class);
  }

  /**
   * Unbinding clears both fields.
   */
  @Override
  public void unbind() {
    AboutChatFragment target = this.target;
    // A repeated call throws, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRecyclerView = null;
  }
}
