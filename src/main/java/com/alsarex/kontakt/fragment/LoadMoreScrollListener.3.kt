package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

/**
 * Every load-more trigger calls fragment.load(true). page and totalItemsCount are ignored, so the
 * fragment decides what to fetch.
 */
class LoadMoreScrollListener(private val fragment: SelectGroupFragment, layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        fragment.load(true)
    }

}
