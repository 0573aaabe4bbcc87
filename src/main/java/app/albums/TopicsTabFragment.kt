/*
 * Shows topics fetched with BoardApi.getTopics as a paged list that opens a topic when it is
 * tapped. Setup waits until the tab is visible and has a view, then builds the adapter once and
 * refreshes. requestPage loads 14 topics per call at an offset carried in the page string.
 * setOffset stores a separate value, also passed to getTopics, and reloads.
 */
package app.albums

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TopicAdapter
import app.kontakt.extensions.openTopicInGroup
import app.settings.RefreshListFragment
import app.vk.api.BoardApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.vk.api.model.VKApiTopicsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import ui.callback.EndlessScrollListener

class TopicsTabFragment : RefreshListFragment<Topic>() {
    companion object {}

    private var userId: Int = 0
    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main
    private var userVisible: Boolean = false
    /**
     * Extra value set by setOffset and passed to BoardApi.getTopics, as 0 while unset; separate
     * from the page position computed in requestPage.
     */
    private var offset: Int? = null
    private var isAdmin: Boolean = false
    private var adminLevel: Int = 0
    /**
     * Kept as a field because the adapter receives it only through a WeakReference; this strong
     * reference keeps it from being collected while the fragment lives.
     */
    private val topicListener = object:  TopicAdapter.TopicClickListener {
        override fun onTopicClicked(topic: Topic) {
            openTopic(topic)
        }
    }

    /**
     * Calls refresh() right away, so the list reloads with the new value.
     */
    fun setOffset(offset: Int) {
        this.offset = offset
        refresh()
    }

    /**
     * Does nothing once the fragment has no context.
     */
    fun openTopic(topic: Topic) {
        context?.let {
            it.openTopicInGroup(topic, userId)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.userVisible = isVisibleToUser
        if (isVisibleToUser && view != null) {
            setupList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.userVisible && this.view != null) {
            setupList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (this@TopicsTabFragment.adapter as? TopicAdapter)?.apply {
            glide = Glide.with(this@TopicsTabFragment)
        }
    }

    /**
     * Builds the adapter and refreshes only on the first call, but reattaches the click listener
     * every time.
     */
    private fun setupList() {
        arguments?.also { args ->
            if (args.containsKey("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id")) {
                userId = args.getInt("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id")
            }
            if (args.containsKey("is_admin")) {
                isAdmin = args.getBoolean("is_admin", false)
            }
            if (args.containsKey("admin_level")) {
                adminLevel = args.getInt("admin_level", 0)
            }
        }

        var isListNeedUpdate = true
        when (adapter) {
            null -> {
                adapter = TopicAdapter(Glide.with(this))
            }
            else -> {
                isListNeedUpdate = false
            }
        }

        (adapter as? TopicAdapter)?.apply {
            setClickListener(WeakReference(topicListener))
        }

        // Checked so repeated setups do not add a second scroll listener.
        if (recyclerView2?.adapter == null) {
            recyclerView2?.adapter = adapter
            recyclerView2?.addOnScrollListener(TopicsScrollListener(layoutManager))
        }

        if (isListNeedUpdate) {
            refresh()
        }
    }

    /**
     * Needs a LinearLayoutManager or the cast throws; ignores the page number and calls
     * load(true).
     */
    inner class TopicsScrollListener(layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    override fun requestPage(page: String?, callback: VKApiCallback<in String>?) {
        // After the end is reached, further pages fail with -7 at once; a fresh load with page
        // null is still sent.
        if (isEndReached && page != null) {
            callback?.fail(VKApiExecutionException(-7, "TopicsTabFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        // The page string is the previous next offset, e.g. "28" after two pages.
        if (page != null &&
            adapter != null) {
            when (adapter) {
                is TopicAdapter -> offset = page.toInt()
            }
        }
        val pageSize = 14

        // this.offset is the field set by setOffset; the local offset is the page position.
        BoardApi.getTopics(userId, this.offset ?: 0, offset, pageSize, object: VKApiCallback<VKApiTopicsResponse> {
            override fun success(result: VKApiTopicsResponse) {
                this@TopicsTabFragment.isEndReached = false
                val uList = result.items

                when (adapter) {
                    is TopicAdapter -> {
                        // An empty page marks the end, and the flag was just cleared, so any
                        // non-empty page keeps loading possible.
                        if (uList.size == 0) {
                            this@TopicsTabFragment.isEndReached = true
                        }

                        if (page == null)
                            (adapter as TopicAdapter).items.clear()

                        (adapter as TopicAdapter).items.addAll(uList)
                        // The next offset grows by 14 per page, e.g. 0 gives "14".
                        callback?.success((offset + pageSize).toString())
                    }
                    else -> callback?.fail(VKApiExecutionException(-5, "MembersTabFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure also marks the end, so only a fresh load can request again.
                this@TopicsTabFragment.isEndReached = true
                callback?.fail(error)
            }
        })
    }
}
