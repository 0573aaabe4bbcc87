package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class ImportantMessagesFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  public ImportantMessagesFragment_ViewBinding(ImportantMessagesFragment target, View source) {
    // The base binding runs first, so the source needs refreshContainer along with toolbar,
    // search_view and search_clear.
    super(target, source);

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
    target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
