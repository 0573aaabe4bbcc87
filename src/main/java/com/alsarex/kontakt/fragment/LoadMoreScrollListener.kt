/*
 * Turns each load-more event into userFragment.load(true), ignoring the page, item count and view.
 */
package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

/**
 * The cast throws unless the layout manager is a LinearLayoutManager, and a null manager fails
 * too.
 */
internal class LoadMoreScrollListener(private val userFragment: UserFragment, layout: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layout as LinearLayoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        userFragment.load(true)
    }
}
