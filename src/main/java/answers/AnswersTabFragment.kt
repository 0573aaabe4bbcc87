/*
 * Shows the account's notifications in a tab, as a list that fills page by page. The adapter is
 * created and attached only once both the view exists and the tab is visible, and these two events
 * can come in either order. Each page comes from NotificationsApi. The first page, with a null
 * cursor, replaces the list, marks the notifications as viewed and posts a zero unread count. Each
 * later page is appended. The returned nextFrom becomes the next cursor, and scrolling near the
 * end asks the base class for the next page.
 */
package answers

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AnswerAdapter
import app.settings.RefreshListFragment
import app.vk.api.NotificationsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.UpdateUnreadAnswersCounterEvent
import com.alsarex.kontakt.vk.api.model.VKApiAnswersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.greenrobot.eventbus.EventBus
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener

/**
 * Loads the notifications (answers) page by page. The query is a paging cursor: null means reload
 * from the start, and an empty string means stop.
 */
class AnswersTabFragment : RefreshListFragment<Any?>(), RefreshListener {

    /**
     * Remembers the last visibility hint, because the hint can arrive before the view exists;
     * onViewCreated then finishes the setup.
     */
    private var visibleToUser = false

    /**
     * Can be called more than once. It creates the adapter once, attaches it to each new
     * RecyclerView (a recreated view starts with none) and refreshes only for a new adapter, so
     * coming back to the tab keeps the loaded list.
     */
    private fun setupAdapter() {
        var isAdapterNew = false
        if (adapter == null) {
            isAdapterNew = true
            adapter = AnswerAdapter(Glide.with(this))
        }
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(ScrollListener(layoutManager))
        }
        if (isAdapterNew) {
            refresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (visibleToUser && this.view != null) {
            setupAdapter()
        }
    }

    /**
     * An adapter that already exists at creation gets a Glide manager bound to this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (adapter as? AnswerAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    /**
     * Scrolls the list back to its first item.
     */
    override fun onRefresh() {
        (recyclerView2.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    override fun requestPage(query: String?, callback: VKApiCallback<in String>?) {
        // An empty cursor means the last page had no nextFrom, so the request fails with code -7
        // and no request is sent.
        if (query != null && query.isEmpty()) {
            callback?.fail(VKApiExecutionException(-7, "AnswersTabFragment.willRefreshOrLoad", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        NotificationsApi.getNotifications(context, startFrom = query, callback = object : VKApiCallback<VKApiAnswersResponse> {
            override fun success(result: VKApiAnswersResponse) {
                val adapter = adapter as? AnswerAdapter
                // Without an AnswerAdapter the page has nowhere to go, so the request fails with
                // code -5.
                if (adapter == null) {
                    callback?.fail(VKApiExecutionException(-5, "AnswersTabFragment.willRefreshOrLoad", false, "Произошла ошибка", Bundle.EMPTY))
                    return
                }
                // The first page starts a new list: old items go, the notifications are marked
                // viewed and listeners get an unread count of 0.
                if (query == null) {
                    adapter.items.clear()
                    NotificationsApi.markAsViewed(null)
                    EventBus.getDefault().post(UpdateUnreadAnswersCounterEvent(0))
                }
                adapter.items.addAll(result.items)
                // A missing nextFrom becomes "". For example, the last page returns null, the
                // cursor becomes "", and the next request stops at the empty check above.
                callback?.success(result.nextFrom ?: "")
            }

            override fun fail(error: VKApiExecutionException) {
                // The error is always passed on, but the toast is shown only while the fragment
                // still has a context.
                callback?.fail(error)
                context?.also { ctx ->
                    Toast.makeText(ctx, error.message ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The cast requires a LinearLayoutManager; any other layout manager throws ClassCastException
     * here.
     */
    private inner class ScrollListener(layoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }
}
