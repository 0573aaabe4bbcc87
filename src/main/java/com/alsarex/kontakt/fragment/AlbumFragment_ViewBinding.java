package com.alsarex.kontakt.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class AlbumFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public AlbumFragment_ViewBinding(AlbumFragment target, View source) {
    // The base binding sets refreshLayout first; unbind comes from the base class.
    super(target, source);

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }
}
