package ui.callback

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Слушатель прокрутки списка с подгрузкой следующих страниц
 */
abstract class EndlessScrollListener : RecyclerView.OnScrollListener {

    var layoutManager: RecyclerView.LayoutManager
    private var startingPage = 0
    /**
     * Item count when the last load finished; a drop below it restarts paging.
     */
    private var previousTotal = 0
    /**
     * Starts true so nothing is requested until the first items arrive.
     */
    private var loading = true
    /**
     * A page is requested once fewer than this many positions remain past the last visible one.
     */
    var visibleThreshold = 5
    private var currentPage = 0

    constructor(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        var lastVisibleItemPosition = 0
        // GridLayoutManager is matched before LinearLayoutManager because it is a subclass of it.
        when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = (layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
                lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions)
            }
            is GridLayoutManager -> {
                lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
            }
            is LinearLayoutManager -> {
                lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            }
        }

        // The list shrank: paging restarts from startingPage, and an empty list waits for data
        // again.
        if (totalItemCount < previousTotal) {
            currentPage = startingPage
            previousTotal = totalItemCount

            if (totalItemCount == 0) {
                loading = true
            }
        }

        // Growth since the last load means that load has finished.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // With threshold 5 and 20 items, positions 16 to 19 trigger a load, but 15 does not.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // Incremented before the call, so the first request receives page 1.
            currentPage++
            val page = currentPage
            // RecyclerView reports scrolls from inside its layout too, where an adapter change
            // made at once is lost (the list kept its old rows): the page is asked for after it,
            // unless the list changed meanwhile (a page that came in), for which the next scroll
            // decides again.
            view.post {
                if (layoutManager.itemCount == totalItemCount) onLoadMore(page, totalItemCount, view)
                else if (layoutManager.itemCount < totalItemCount && currentPage == page) {
                    currentPage--
                    loading = false
                }
            }
            loading = true
        }
    }

    /**
     * An empty array gives 0; [7, 12, 9] gives 12.
     */
    fun findMaxPosition(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    /**
     * Leaves loading false, so the next scroll may request a page at once.
     */
    fun resetState() {
        currentPage = startingPage
        previousTotal = 0
        loading = false
    }

    /**
     * Выполнить действие при прокрутки ленты.

     * @param page        The current page
     * @param totalItemsCount The total number of items in the dataset
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)
}
