/*
 * Lists the voters for one poll answer, loaded from PollsApi.getVoters into a CommonUserAdapter in
 * chunks of 25. Loading waits until the tab is visible and has a view; whichever of
 * setUserVisibleHint or onViewCreated comes last calls initFromArguments. That call reads the
 * arguments, creates the adapter the first time and starts refresh. requestPage treats a null
 * index as a fresh load that clears the list and a non-null index as the offset to continue from.
 * Each success returns the next offset as a string. The isEndReached flag blocks further paging
 * after an empty chunk or a failure.
 */
package app.poll.voters

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.PollsApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.vk.api.model.VKApiVotersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener as LinearListener
import app.settings.RefreshListFragment

class VotersTabFragment : RefreshListFragment<Doc>() {

    /**
     * Last value passed to setUserVisibleHint; loading waits until the tab is visible.
     */
    private var userVisible = false

    private var poll: Poll? = null
    private var pollId: Int = 0
    private var answerId: Int = 0

    companion object

    /**
     * Runs on every visibility or view event. The adapter is created and refresh is called only
     * while adapter is still null; later calls re-read the arguments and reattach the adapter to a
     * new RecyclerView.
     */
    private fun initFromArguments() {
        val arguments = getArguments()
        if (arguments != null) {
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll")) {
                poll = arguments.getParcelable("com.alsarex.kontakt.activity.VotersActivity.poll")
            }
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.poll_id")) {
                pollId = arguments.getInt("com.alsarex.kontakt.activity.VotersActivity.poll_id", 0)
            }
            if (arguments.containsKey("com.alsarex.kontakt.activity.VotersActivity.answer_id")) {
                answerId = arguments.getInt("com.alsarex.kontakt.activity.VotersActivity.answer_id", 0)
            }
        }
        // Records whether the adapter existed before this call, so refresh runs once per adapter
        // and not on every reselection of the tab.
        val hasAdapter = if (adapter == null) {
            val glide = Glide.with(this)
            adapter = CommonUserAdapter(glide)
            false
        } else {
            true
        }
        // A recreated view has a RecyclerView without an adapter. Attaching only in that case also
        // keeps scroll listeners from piling up on one RecyclerView.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
            recyclerView?.addOnScrollListener(EndlessScrollListener(layoutManager))
        }
        if (!hasAdapter) {
            refresh()
        }
    }

    /**
     * When this arrives before the view exists, only the flag is stored and onViewCreated does the
     * init.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (userVisible && getView() != null) {
            initFromArguments()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where setUserVisibleHint reported visibility before the view existed.
        if (userVisible && getView() != null) {
            initFromArguments()
        }
    }

    /**
     * Gives the retained adapter a Glide request manager bound to this fragment after a state
     * restore.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab
    }

    /**
     * The cast requires a LinearLayoutManager; a null or other layout manager throws
     * ClassCastException.
     */
    inner class EndlessScrollListener(layoutManager: RecyclerView.LayoutManager?) : LinearListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // page and totalItemsCount are ignored here.
            load(true)
        }
    }

    override fun requestPage(index: String?, callback: VKApiCallback<in String>?) {
        // A refresh (null index) always proceeds; only continuation requests are refused once the
        // end is reached.
        if (isEndReached && index != null) {
            callback?.fail(
                    VKApiExecutionException(-7, "VotersTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.", Bundle.EMPTY)
            )
            return
        }

        // Offset is 0 for a refresh. Otherwise it is parsed from the string returned by the
        // previous success, for example "25" after the first chunk. A non-numeric index throws
        // NumberFormatException.
        var count = 0

        if (index != null && adapter != null && adapter is CommonUserAdapter) {
            count = index.toInt()
        }

        // The owner id falls back to 0 when poll is null, and 25 is the chunk size.
        PollsApi.getVoters(pollId, answerId,  poll?.owner_id ?: 0,false, count, 25, false, object : VKApiCallback<VKApiVotersResponse> {
            override fun success(result: VKApiVotersResponse) {

                val items = result.items
                // Cleared before checking the chunk, so any successful response reopens paging
                // after an earlier end.
                this@VotersTabFragment.isEndReached = false
                when (val adapter = this@VotersTabFragment.adapter as? CommonUserAdapter) {
                    is CommonUserAdapter -> {

                        // An empty chunk marks the end but still reports success with the next
                        // offset.
                        if (items.size == 0) {
                            this@VotersTabFragment.isEndReached = true
                        }

                        if (index == null) {
                            adapter.getItems().clear()
                        }

                        adapter.getItems().addAll(items)

                        // The next offset is count + 25 whatever the chunk size. For example,
                        // offset 25 with 10 items returns "50".
                        callback?.success((count + 25).toString())
                    }
                    else -> callback?.fail(
                            VKApiExecutionException(-5, "VotersTabFragment.willRefresh", false,
                                    "Произошла ошибка", Bundle.EMPTY)
                    )
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Any failure stops further paging until a later success clears the flag.
                this@VotersTabFragment.isEndReached = true
                callback?.fail(error)
            }
        })
    }
}
