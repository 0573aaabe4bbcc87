/*
 * Binds a toolbar, a search EditText and a clear ImageView on top of the refreshLayout bound by
 * the scrollable parent binding. Unbind nulls these three fields and then calls the parent to
 * clear refreshLayout.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class ImportantMessagesFragment_ViewBinding extends CommonScrollableFragment_ViewBinding {
  private ImportantMessagesFragment target;

  public ImportantMessagesFragment_ViewBinding(ImportantMessagesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The search field must be an EditText and the clear button an ImageView, or these lookups
    // throw.
    target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
    target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    ImportantMessagesFragment target = this.target;
    this.target = null;

    target.mToolbar = null;
    target.mToolbarSearchView = null;
    target.mSearchClearButton = null;

    // Called last so the parent's once-only check runs after this class's own fields are cleared.
    super.unbind();
  }
}
