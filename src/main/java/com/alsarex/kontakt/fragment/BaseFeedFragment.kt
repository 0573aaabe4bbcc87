package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.APIManager
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.saveDocument
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.ui.view.ExoPlayerRecyclerView
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * Base fragment for a pull-to-refresh feed of posts that loads pages through a nextFrom token.
 * Subclasses supply the layout and the page load, and set the feed adapter.
 */
abstract class BaseFeedFragment : Fragment() {

    private var feedAdapter: RecyclerView.Adapter<*>? = null
    private var recyclerView: ExoPlayerRecyclerView? = null
    private var feedLayoutManager: RecyclerView.LayoutManager? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var nextFrom: String? = null
    private var loading = false
    private var loadGeneration = 0

    abstract fun getLayoutId(): Int

    /**
     * The subclass must call the callback's success with the next page token, or fail, so that
     * the loading flag is cleared.
     */
    abstract fun loadFeed(query: String?, callback: VKApiCallback<String>?)

    fun getFeedAdapter(): RecyclerView.Adapter<*>? {
        return feedAdapter
    }

    fun setFeedAdapter(adapter: RecyclerView.Adapter<*>?) {
        this.feedAdapter = adapter
    }

    fun getRecyclerView(): ExoPlayerRecyclerView? {
        return recyclerView
    }

    fun getFeedLayoutManager(): RecyclerView.LayoutManager? {
        return feedLayoutManager
    }

    fun getNextFrom(): String? {
        return nextFrom
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(getLayoutId(), container, false)
        ButterKnife.bind(this, rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        refreshLayout = view.findViewById(R.id.refreshContainer)
        feedLayoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = feedLayoutManager
        refreshLayout?.setOnRefreshListener { refresh() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The layout manager belongs to the destroyed RecyclerView. onViewCreated creates a new
        // one for the next view.
        feedLayoutManager = null
        refreshLayout?.setOnRefreshListener(null)
        refreshLayout = null
        // recyclerView is kept: GroupFragment releases its player in onDestroy, after this.
    }

    open fun refresh() {
        nextFrom = null
        loadMore(false)
    }

    /**
     * A page load asked for while another is running is dropped when more is true; a refresh
     * always goes through.
     */
    fun loadMore(more: Boolean) {
        if (loading && more) {
            return
        }
        loading = true
        val generation = ++loadGeneration
        loadFeed(nextFrom, object : VKApiCallback<String> {
            override fun success(result: String) {
                if (generation != loadGeneration) return
                nextFrom = result
                loading = false
                refreshLayout?.isRefreshing = false
            }

            override fun fail(error: VKApiExecutionException) {
                if (generation != loadGeneration) return
                // nextFrom is left as it was, so the same page is asked for again next time.
                loading = false
                refreshLayout?.isRefreshing = false
            }
        })
    }

    open fun getPhotosCount(post: Post?, message: Message?, item: Comment?): Int {
        post?.also { return it.photos.size }
        item?.also { return it.photos.size }
        return 0
    }

    open fun getPhoto(post: Post?, message: Message?, item: Comment?, itemPosition: Int): Photo? {
        post?.also { if (itemPosition >= 0 && it.photos.size > itemPosition) return it.photos[itemPosition] }
        item?.also { if (itemPosition >= 0 && it.photos.size > itemPosition) return it.photos[itemPosition] }
        return null
    }

    open fun setPhoto(post: Post?, message: Message?, item: Comment?, itemPosition: Int, photo: Photo?, callback: APIManager.ActionCallback?) {
        post?.also {
            if (itemPosition >= 0 && it.photos.size > itemPosition) photo?.also { p -> it.photos[itemPosition] = p }
            callback?.onSuccess()
        }
        item?.also {
            if (itemPosition >= 0 && it.photos.size > itemPosition) photo?.also { p -> it.photos[itemPosition] = p }
            callback?.onSuccess()
        }
    }

    /**
     * The photos of a feed come with its posts, so there is no further page to load here.
     */
    open fun loadMorePhotos(callback: VKApiCallback<String>?) {
    }

    fun showDocMenu(view: View, doc: Doc) {
        val uId = APIManager.getUserId()
        PopupMenu(view.context, view).let {
            it.inflate(R.menu.doc_more_menu)
            it.menu.findItem(R.id.more_menu_delete).setVisible(false)
            it.menu.findItem(R.id.more_menu_edit).setVisible(false)
            it.menu.findItem(R.id.more_menu_copy).setVisible(doc.owner_id != uId)
            it.setOnMenuItemClickListener { menuItem -> onDocMenuItemClick(doc, view, menuItem) }
            it
        }.show()
    }

    private fun onDocMenuItemClick(doc: Doc, view: View, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.more_menu_open_browser -> doc.openUrl(view.context)
            R.id.more_menu_download -> activity?.let { it.saveDocument(doc) }
            R.id.more_menu_copy -> activity?.let { it.copyDocument(doc) }
        }
        return true
    }
}
