/*
 * Adds the toolbar, a search field and a clear icon to the common scrollable binding of a
 * SelectUserFragment. Unbind clears those three fields first and then defers to the parent.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.alsarex.kontakt.R;

public final class SelectUserFragment_ViewBinding extends  CommonScrollableFragment_ViewBinding {
    /**
     * This is set in the constructor and reset to null at the start of unbind.
     */
    private SelectUserFragment target;

    public SelectUserFragment_ViewBinding(SelectUserFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mToolbarSearchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mToolbarSearchView'", EditText.class);
        target.mSearchClearButton = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClearButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        SelectUserFragment target = this.target;
        this.target = null;
        target.mToolbar = null;
        target.mToolbarSearchView = null;
        target.mSearchClearButton = null;

        // The parent is released only after this class's three fields are cleared.
        super.unbind();
    }
}
