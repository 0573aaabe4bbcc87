/*
 * Finds the dialog toolbar by id in the given root view and stores it, as a FrameLayout, in the
 * dialog's mToolbar field; the lookup throws if the id is absent.
 */
package com.alsarex.kontakt.dialogs;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class ChooseGroupDialog_ViewBinding implements Unbinder {
  public ChooseGroupDialog_ViewBinding(ChooseGroupDialog target, View source) {
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.dialog_toolbar, "field 'mToolbar'", FrameLayout.class);
  }

  @Override
  public void unbind() {
  }
}
