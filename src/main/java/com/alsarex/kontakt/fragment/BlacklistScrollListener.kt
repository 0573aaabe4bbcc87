/*
 * Asks the fragment for another page through load(true) whenever EndlessScrollListener calls
 * onLoadMore; construction throws unless the layout manager is a non-null LinearLayoutManager.
 */
package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class BlacklistScrollListener(
    private val fragment: BlacklistFragment,
    layoutManager: RecyclerView.LayoutManager?
) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

    /**
     * The count and page arguments are ignored because the paging state lives in the fragment.
     */
    override fun onLoadMore(totalItemsCount: Int, page: Int, view: RecyclerView) {
        fragment.load(true)
    }
}
