/*
 * Binds a SearchDocsFragment's toolbar, search container, search field and clear icon on top of
 * the common scrollable binding. Unbind clears those four fields first and then lets the parent
 * release its own bindings.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SearchDocsFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {
    /**
     * The fragment is kept from construction to unbind so unbind can reach its fields.
     */
    private SearchDocsFragment target;

    public SearchDocsFragment_ViewBinding(SearchDocsFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The container is looked up without a type, so any View with the id search_container
        // satisfies it; only a missing id fails.
        target.mSearchContainer = Utils.findRequiredView(source, R.id.search_container, "field 'mSearchContainer'");
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
        target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        SearchDocsFragment target = this.target;
        this.target = null;
        target.mToolbar = null;
        target.mSearchContainer = null;
        target.mToolbarSearchView = null;
        target.mSearchClearButton = null;
        // The parent is unbound last, after this class has cleared its own fields.
        super.unbind();
    }
}
