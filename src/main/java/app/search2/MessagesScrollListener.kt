/*
 * Bridges endless scrolling to the message search tab: each time the list scrolls near its end, it
 * asks the fragment to load the next page.
 */
package app.search2

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.EndlessScrollListener

class MessagesScrollListener(private val fragment: SearchMessagesTabFragment, layoutManager: RecyclerView.LayoutManager?) :
    EndlessScrollListener(layoutManager as LinearLayoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        fragment.load(true)
    }
}
