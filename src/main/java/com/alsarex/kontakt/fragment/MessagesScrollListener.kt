/*
 * Asks the fragment to load the next page of conversations whenever the endless-scroll base wants
 * more. The layout manager must be a LinearLayoutManager, or the cast throws.
 */
package com.alsarex.kontakt.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class MessagesScrollListener(private val fragment: MessagesFragment, layoutManager: RecyclerView.LayoutManager) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        fragment.load(true)
    }
}
