/*
 * Binds two ConstraintLayout views, the dialog toolbar and the background, from the activity's
 * root view into its fields and nulls them on unbind. Each lookup throws if its id is missing or
 * the view has another type.
 */
package com.alsarex.kontakt.activity;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class PreviewGifActivity_ViewBinding implements Unbinder {
  private PreviewGifActivity target;

  public PreviewGifActivity_ViewBinding(PreviewGifActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.dialog_toolbar, "field 'mToolbar'", ConstraintLayout.class);
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    PreviewGifActivity target = this.target;
    // Unbind is allowed once per binding, because the first call sets target to null and any later
    // call hits this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mBackground = null;
  }
}
