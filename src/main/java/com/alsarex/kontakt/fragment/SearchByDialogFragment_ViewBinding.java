/*
 * Adds the toolbar, a search text field and a clear icon to the common scrollable binding of a
 * SearchByDialogFragment.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SearchByDialogFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {

    public SearchByDialogFragment_ViewBinding(SearchByDialogFragment target, View source) {
        super(target, source);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The search view is requested as EditText and the clear control as ImageView, so the ids
        // search_view and search_clear must inflate those types.
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
        target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
