/*
 * Loads older chat history whenever the endless-scroll base class asks for more. The layout
 * manager must be a LinearLayoutManager, or the cast throws.
 */
package app.chat

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class PagingScrollListener(private val chat: ChatFragment, layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        chat.onLoadHistory(true)
    }
}
