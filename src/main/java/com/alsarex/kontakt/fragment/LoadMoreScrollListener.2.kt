package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

/**
 * The layout manager must be a LinearLayoutManager; any other type throws ClassCastException at
 * construction.
 */
class LoadMoreScrollListener(
        private val boardFragment: BoardFragment,
        layoutManager: RecyclerView.LayoutManager
) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

    /**
     * Page and item count are ignored; every trigger calls load(true).
     */
    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        boardFragment.load(true)
    }
}
