/*
 * Drives infinite scrolling: each onLoadMore calls GroupFragment.load(true). The layout manager
 * must be a non-null LinearLayoutManager, or the cast throws.
 */
package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class GroupScrollListener(
    private val fragment: GroupFragment,
    layoutManager: RecyclerView.LayoutManager?
) : EndlessScrollListener(layoutManager as LinearLayoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
        fragment.load(true)
    }

}
