/*
 * Lists who viewed one story, loading viewers in pages of 50 from VKStories.getViewers.
 * onViewCreated reads the owner id and story from the arguments, sets up the toolbar, and creates
 * the adapter with a first refresh when none exists. requestPage turns the base class's string
 * offset into a number, adds each page to the adapter and returns the running total as the next
 * offset. An empty page sets isEndReached, after which requests for further pages fail at once.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import app.vk.api.VKStories
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetViewersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner

class StoriesViewersFragment : RefreshListFragment<VKApiOwner>() {
    companion object


    private lateinit var toolbar: Toolbar

    /**
     * Stays 0 unless the "ownerId" argument is supplied.
     */
    private var ownerId: Int = 0
    /**
     * Stays null without the "story" argument, in which case story id 0 is requested.
     */
    private var story: Story? = null

    override fun onResume() {
        super.onResume()
        context?.let { toolbar.setBackgroundColor(it.getToolbarColor()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var isAdapterCreated = true

        // The arguments are read before the first refresh below, which needs both values.
        arguments?.apply {
            if (containsKey("ownerId")) {
                ownerId = getInt("ownerId")
            }

            if (containsKey("story")) {
                story = getParcelable("story")
            }
        }


        if (activity is AppCompatActivity) {
            val parent = (activity as AppCompatActivity)
            parent.setSupportActionBar(toolbar)
            parent.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            parent.supportActionBar?.setDisplayShowHomeEnabled(true)
            parent.supportActionBar?.title = parent.getString(R.string.story_who_viewed)
        }

        context?.let {
            toolbar.setBackgroundColor(it.getToolbarColor())
        }

        // A freshly built adapter makes isAdapterCreated false, which triggers the refresh at the
        // end.
        if (adapter == null) {
            isAdapterCreated = false
            adapter = CommonUserAdapter(Glide.with(this))
        }

        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }

        if (!isAdapterCreated) {
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (adapter is CommonUserAdapter) {
            (adapter as CommonUserAdapter).setGlide(Glide.with(this))
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_blacklist
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)!!.apply {
            this@StoriesViewersFragment.toolbar = findViewById(R.id.toolbar)
        }
    }

    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // No further pages once the end of the list has been reached
        if (isEndReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "StoriesViewersFragment", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // A null offset, meaning the first page, becomes 0, and "50" becomes 50. The string is
        // parsed only when the adapter is a CommonUserAdapter. A non-numeric string makes toInt
        // throw.
        val newOffset = offset?.takeIf { adapter is CommonUserAdapter }?.toInt() ?: 0
        val storyId = story?.story_id ?: 0
        VKStories.getViewers(ownerId, storyId, 50, newOffset, callback = object : VKApiCallback<VKApiStoriesGetViewersResponse> {
            override fun success(result: VKApiStoriesGetViewersResponse) {
                // The flag is cleared on every success and set again only by an empty page, so any
                // non-empty page reopens paging.
                isEndReached = false
                if (adapter is CommonUserAdapter) {
                    if (result.items.isEmpty()) {
                        isEndReached = true
                    }
                    // Only the first page replaces the list. Later pages append to it.
                    if (offset == null) {
                        (adapter as CommonUserAdapter).items.clear()
                    }
                    (adapter as CommonUserAdapter).items.addAll(result.items)
                    // The next offset is the old offset plus the items received. A full page of 50
                    // at offset 50 gives "100", and a last page of 7 at 100 gives "107".
                    callback?.success((result.items.size + newOffset).toString())
                } else {
                    callback?.fail(VKApiExecutionException(-5, "StoriesViewersFragment", false,
                            "Произошла ошибка", Bundle.EMPTY))
                }
            }

            // API errors are passed through unchanged.
            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }
}
