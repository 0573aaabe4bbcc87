/*
 * Shows saved articles in a paged list fetched through VKFave.getArticleFaves, and lets each item
 * be removed or have its link copied. The adapter and recycler are set up only once the fragment
 * is both visible and has a view, and the first setup calls refresh(). requestPage fetches 30
 * items on an IO coroutine and turns them into Note objects. It then changes the adapter list and
 * reports the next offset through the callback on the main thread. The scroll listener asks for
 * further pages with load(true), and each item's popup menu drives the remove and copy actions.
 */
package app.favourites

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.copyToClipboard
import app.settings.RefreshListFragment
import app.vk.api.VKFave
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.EndlessScrollListener
import ui.callback.Result

class FavouritesArticlesFragment : RefreshListFragment<Any>() {

    /**
     * Holds the last value given to setUserVisibleHint; setupRecycler runs only while this is true
     * and a view exists.
     */
    private var isUserVisible: Boolean = false
    /**
     * A single instance, handed to the adapter that setupRecycler creates.
     */
    private val moreMenuListener = MoreMenuListener()

    override fun getLayoutResId(): Int = R.layout.fragment_scrollable_tab_main

    /**
     * A null offset means a refresh: the list is cleared before the new items are added, while a
     * non-null offset appends. The callback gets pageOffset + 30 as the next offset, so offset
     * "30" yields "60".
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Once a page has come back empty, next-page requests fail at once without a network call,
        // but a refresh with a null offset still goes through.
        if (isEndReached && offset != null) {
            callback?.fail(
                VKApiExecutionException(
                    -7,
                    "FavouritesArticleFragment.willRefreshOrLoadNextPageWithNextItem",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }
        var pageOffset = 0
        // The offset is the string returned by a previous success, such as "30". It stays 0 on a
        // refresh or when adapter is not a CommonUserAdapter.
        if (offset != null && adapter is CommonUserAdapter) {
            pageOffset = offset.toInt()
        }
        // The request runs on the IO dispatcher, and every callback and adapter change below is
        // switched back to Main.
        CoroutineScope(Dispatchers.IO).launch {

            val response = VKFave.getArticleFaves(
                offset = pageOffset,
                count = 30,
                extended = true,
                0,
                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            )
            if(response is Result.Failure){
                Log.e("FavosArticleFragment", response.error)
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesArticleFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }
            // If the adapter is not a CommonUserAdapter, the fetched page is dropped and the
            // callback fails.
            val adapter = adapter as? CommonUserAdapter
            if (adapter == null) {
                withContext(Dispatchers.Main) {
                    callback?.fail(
                        VKApiExecutionException(
                            -7,
                            "FavouritesArticleFragment.willRefreshOrLoadNextPageWithNextItem",
                            false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                        )
                    )
                }
                return@launch
            }

            // The Failure branch returned above, so this cast narrows response so that its result
            // can be read.
            response as Result.Success
            val tempItems = mutableListOf<Note>()
            for(item in response.result.items){
                // Each item's obj is cast to Note, the item type the adapter list holds.
                tempItems.add(item.obj as Note)
            }

            // An empty page marks the end, which makes later calls with a non-null offset stop at
            // the guard above.
            isEndReached = tempItems.isEmpty()

            withContext(Dispatchers.Main) {
                if(offset == null) {
                    adapter.items.clear()
                }

                adapter.items.addAll(tempItems)

                // The next offset adds the requested count rather than the number received, so a
                // page of 12 items at offset 0 still returns "30".
                callback?.success((pageOffset + 30).toString())
            }
        }
    }

    /**
     * This hint and onViewCreated can arrive in either order, so both check visibility and the
     * view before calling setupRecycler.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isUserVisible = isVisibleToUser
        if (isUserVisible && view != null) {
            setupRecycler()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isUserVisible && this.view != null) {
            setupRecycler()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Glide is set here only when an adapter already exists at creation; an adapter made in
        // setupRecycler gets Glide through its constructor.
        val adapter = adapter as? CommonUserAdapter
        adapter?.apply {
            setGlide(Glide.with(this@FavouritesArticlesFragment))
        }
    }

    private fun setupRecycler() {
        // Set to 0 when this call creates the adapter, which triggers the first refresh. The
        // adapter and scroll listener are attached only while recyclerView2 has no adapter, so
        // later calls add no second listener.
        var hadAdapter = 1
        if (adapter == null) {
            hadAdapter = 0
            adapter = CommonUserAdapter(Glide.with(this)).apply {
                setMoreClickListener(moreMenuListener)
            }
        }
        if (recyclerView2.adapter == null) {
            recyclerView2.adapter = adapter
            recyclerView2.addOnScrollListener(
                PagingScrollListener(layoutManager)
            )
        }
        if (hadAdapter == 0)
            refresh()
    }

    /**
     * The given layoutManager is cast to LinearLayoutManager, so any other layout manager throws
     * here.
     */
    inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {

        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // Page and totalItemsCount are ignored; the next offset comes from the callback value
            // that requestPage returns.
            load(true)
        }

    }

    /**
     * The note leaves the list only when removeArticle succeeds and returns true. A failure shows
     * a long toast with the error text, and a false result shows a generic message, in both cases
     * only when App.context is non-null.
     */
    private fun removeNoteFromFaves(note: Note) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = VKFave.removeArticle(note.user_id, note.id)
            if(response is Result.Failure) {
                Log.d("FavosArticleFragment", "Failed to remove product: ${response.error}")
                val app = App.context
                app?.let {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            app,
                            response.error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return@launch
            }
            response as Result.Success

            if (response.result) {
                val adapter = adapter as? CommonUserAdapter ?: return@launch
                // The list is changed and the adapter notified on the main thread.
                withContext(Dispatchers.Main) {
                    adapter.items.remove(note)
                    adapter.notifyDataSetChanged()
                }
            } else {
                val app = App.context
                app?.let {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            app,
                            R.string.an_error_occurred,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    private fun copyNoteLink(note: Note) {
        // Copies view_url under the R.string.link label and confirms with a short toast, and does
        // nothing while the fragment has no context.
        context?.let {
            val title = note.view_url
            title.copyToClipboard(it, getString(R.string.link))
            Toast.makeText(
                it,
                R.string.copied,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    companion object {
    }

    private inner class MoreMenuListener : UsersView.MoreClickListener() {
        override fun onNoteClick(view: View, note: Note) {
            PopupMenu(context, view).apply {
                inflate(R.menu.fave_articles_more_menu)
                setOnMenuItemClickListener {
                    when (it?.itemId) {
                        R.id.more_menu_remove_from_fave -> removeNoteFromFaves(note)
                        R.id.more_menu_copy_link -> copyNoteLink(note)
                    }
                    // Returning false reports the click as not consumed, after either action has
                    // already been started.
                    false
                }
                show()
            }
        }
    }
}
