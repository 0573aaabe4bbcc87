/*
 * Searches one wall's posts and shows the results page by page in a FeedAdapter. Typing in the
 * toolbar field sends the trimmed text to a debouncing view model, whose emissions call refresh();
 * flipping the owner switch calls refresh() at once. requestPage asks WallApi.searchWall for 14
 * posts at a time, using the owner id from the arguments, the trimmed query and the fromOwner
 * flag. It lays out each returned post's photos on a background dispatcher, then replaces or
 * appends the adapter items and reports the next offset. The shared isEndReached flag stops
 * further page requests after a fetch fails or comes back empty.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.applySwitchTintLight
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.settings.BaseRecyclerFragment
import app.settings.DebounceSearchViewModel
import app.vk.api.WallApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import ui.callback.VideoListener

class SearchWallFragment : BaseRecyclerFragment<Post>() {
    /**
     * These views are bound in onCreateView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mAppBarLayout: AppBarLayout
    internal lateinit var mToolbar: Toolbar
    internal lateinit var mToolbarSearchView: EditText
    internal lateinit var mSearchClearButton: ImageView
    internal lateinit var mLayoutFromOwner: ConstraintLayout
    internal lateinit var mSwitchButtonFromOwner: SwitchCompat

    /**
     * The text watcher writes this field, but requestPage reads the query straight from the
     * EditText.
     */
    private var searchQuery: String? = null
    /**
     * Stays 0 when the arguments carry no owner id.
     */
    private var ownerId: Int = 0
    /**
     * onViewCreated sets the switch's initial state from this value.
     */
    private var fromOwner: Boolean = true
    private val refresher = DebounceSearchViewModel()

    /**
     * Passes photo taps, together with their post, message or comment, to showAttachmentFragment
     * on childFragmentManager, so this fragment owns the viewer.
     */
    private val postActionListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(
            view: View,
            post: Post?,
            message: Message?,
            comment: Comment?,
            position: Int,
            collagePosition: Int,
            photoUrl: String?
        ) {
            showAttachmentFragment(
                position, collagePosition, photoUrl,
                post, message, comment, childFragmentManager
            )
        }
    }

    private val videoClickListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            openVideoViewer(video)
        }
    }

    private val documentClickListener = object : AttachmentListener {
        override fun onDocClick(view: View, document: Doc) {
            showDocMenu(view, document)
        }
    }

    private fun clearSearchText(view: View) {
        // Setting empty text fires the text watcher, which hides the clear button and sends an
        // empty query to the debouncer.
        mToolbarSearchView.setText("")
    }

    private fun toggleOwnerSwitch(view: View) {
        // This reads the state before the flip, so fromOwner ends up equal to the switch's new
        // checked state: if the switch was checked, fromOwner becomes false and the switch is
        // unchecked.
        fromOwner = !mSwitchButtonFromOwner.isChecked
        mSwitchButtonFromOwner.isChecked = !mSwitchButtonFromOwner.isChecked
        // Unlike typing, toggling reloads right away without the debounce.
        refresh()
    }

    // Re-lays out the photo collages of all loaded posts for the current screen width
    private fun resizeCollage() {
        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val contentMarginsCollapsed =
            resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                R.dimen.right_edge_margin
            )
        // The usable collage width is the screen width minus both edge margins; for example, 1080
        // px minus 48 + 48 px gives 984 px.
        val contentWidth = metrics.widthPixels - contentMarginsCollapsed

        (adapter as? FeedAdapter)?.let { feedAdapter ->
            CoroutineScope(Dispatchers.Main).launch {
                // The layout loop iterates over a copy, so it does not walk the live list while
                // the adapter changes it.
                val itemsSnapshot = feedAdapter.items.toList()
                val layoutTask = async(Dispatchers.IO) {
                    // If the fragment has lost its context, no layout is done, but the adapter is
                    // still notified.
                    context?.let { ctx ->
                        itemsSnapshot.forEach {
                            if (it is Post) {
                                it.layoutPostTreeInContext(ctx, contentWidth, photoHeight)
                            }
                        }
                    }
                }
                layoutTask.await()
                // The coroutine already runs on Main, and runOnUiThread runs the block at once on
                // the UI thread; if activity is null, no notification happens.
                activity?.runOnUiThread {
                    feedAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        context?.let { it.applyAppBarColor(mAppBarLayout, mToolbar) }
        // Runs again on every start, so collages are rebuilt for the current width, for example
        // after a rotation.
        resizeCollage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            if (it.containsKey("com.alsarex.kontakt.activity.SearchWallActivity.owner_id")) {
                // The id arrives as a String and is parsed here: a null value gives 0, and
                // non-numeric text throws NumberFormatException.
                ownerId = it.getString("com.alsarex.kontakt.activity.SearchWallActivity.owner_id")?.toInt() ?: 0
            }
        }

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(mToolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // restore toolbar theme
        context?.let { it.applyAppBarColor(mAppBarLayout, mToolbar) }

        // The adapter outlives view recreation and is created only once.
        if (adapter == null) {
            adapter = FeedAdapter(Glide.with(this))
        }
        (adapter as FeedAdapter).apply {
            // The listeners are held as fields of this fragment, so these weak references stay
            // valid as long as the fragment exists.
            actionListener = WeakReference(this@SearchWallFragment.postActionListener)
            userListener = WeakReference(this@SearchWallFragment.videoClickListener)
            photoListener = WeakReference(this@SearchWallFragment.documentClickListener)
            groupListener = WeakReference(this@SearchWallFragment)
        }

        // This guard attaches the adapter and the scroll listener only to a RecyclerView that has
        // no adapter yet, so a second scroll listener is not added.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(ScrollLoadListener(layoutManager))
        }

        // The initial visibility comes from any text already in the field, such as restored text.
        mSearchClearButton.visibility =
            when (TextUtils.isEmpty(mToolbarSearchView.text.toString())) {
                true -> View.GONE
                false -> View.VISIBLE
            }
        mToolbarSearchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val query = s.trim().toString()
                searchQuery = query
                // Visibility checks the untrimmed text, so whitespace alone still shows the clear
                // button even though the query becomes empty.
                mSearchClearButton.visibility =
                    when (s.isNotEmpty()) {
                        true -> View.VISIBLE
                        false -> View.GONE
                    }
                refresher.setQuery(query)
            }
        })
        mToolbarSearchView.hint = getString(R.string.search_wall)
        mSearchClearButton.setOnClickListener { clearSearchText(it) }
        mLayoutFromOwner.setOnClickListener { toggleOwnerSwitch(it) }
        mSwitchButtonFromOwner.isChecked = fromOwner
        mSwitchButtonFromOwner.applySwitchTintLight()

        // Collection is tied to the view lifecycle and stops when the view is destroyed; each
        // debounced query calls refresh().
        refresher.collectSearch(viewLifecycleOwner.lifecycleScope, viewLifecycleOwner.lifecycle) {
            refresh()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (adapter as? FeedAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_search_wall_container
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        mAppBarLayout = view.findViewById(R.id.appbar)
        mToolbar = view.findViewById(R.id.toolbar)
        mToolbarSearchView = view.findViewById(R.id.search_view)
        mSearchClearButton = view.findViewById(R.id.search_clear)
        mLayoutFromOwner = view.findViewById(R.id.layout_from_owner)
        mSwitchButtonFromOwner = view.findViewById(R.id.switch_button_from_owner)
        return view
    }

    /**
     * A null offset means the first page and always fetches. A non-null offset is refused with
     * code -7 once the end has been reached.
     */
    override fun requestPage(offset: String?, listener: VKApiCallback<in String>?) {
        // disable loading if we have all data
        if (isEndReached && offset != null) {
            listener?.fail(
                VKApiExecutionException(
                    -7,
                    "SearchWallFragment",
                    false,
                    "Данные уже загружаются или больше нет данных.",
                    Bundle.EMPTY
                )
            )
            return
        }

        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val contentMarginsCollapsed =
            resources.getDimensionPixelSize(R.dimen.left_edge_margin) + resources.getDimensionPixelSize(
                R.dimen.right_edge_margin
            )
        val contentWidth = metrics.widthPixels - contentMarginsCollapsed

        // The offset string is parsed only when the adapter is a FeedAdapter, otherwise the
        // request starts at 0; non-numeric text throws NumberFormatException.
        var pageOffset = 0
        (adapter as? FeedAdapter)?.let { feedAdapter ->
            pageOffset = when (offset) {
                null -> 0
                else -> offset.toInt()
            }
        }

        // The owner, query and flag are captured at request time, so later edits do not change
        // this request.
        val ownerId = this.ownerId
        val q = mToolbarSearchView.text.toString().trim()
        val fromOwner = this.fromOwner
        WallApi.searchWall(
            ownerId, q, fromOwner, pageOffset, 14,
            object : VKApiCallback<VKApiGetNewsfeedResponse> {
                override fun fail(error: VKApiExecutionException) {
                    // Any failure marks the end, so later non-first pages are refused until a
                    // successful fetch clears the flag.
                    this@SearchWallFragment.isEndReached = true
                    listener?.fail(error)
                }

                override fun success(result: VKApiGetNewsfeedResponse) {
                    this@SearchWallFragment.isEndReached = false
                    val newItems = result.items
                    (adapter as? FeedAdapter)?.let { feedAdapter ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // Layout runs on the IO dispatcher before the items are added, so
                            // posts reach the adapter already laid out.
                            val layoutTask = async(Dispatchers.IO) {
                                context?.let { ctx ->
                                    for (item in newItems) {
                                        item.layoutPostTreeInContext(ctx, contentWidth, photoHeight)
                                    }
                                }
                            }
                            layoutTask.await()
                            // An empty page marks the end; the offset is still reported and the
                            // list stays as it was.
                            if (newItems.size == 0) {
                                this@SearchWallFragment.isEndReached = true
                            }
                            // The first page replaces the current results, and later pages append
                            // to them.
                            if (offset == null) {
                                feedAdapter.items.clear()
                            }
                            feedAdapter.items.addAll(newItems)
                            // The next offset is this offset plus the page size: for an offset of
                            // "28", posts 28 to 41 are requested and "42" is reported.
                            listener?.success((pageOffset + 14).toString())
                        }
                    } ?: run {
                        listener?.fail(
                            VKApiExecutionException(
                                -5,
                                "SearchWallFragment",
                                false,
                                "Произошла ошибка",
                                Bundle.EMPTY
                            )
                        )
                    }
                }
            })
    }

    /**
     * Casting to LinearLayoutManager throws if the RecyclerView uses any other layout manager.
     */
    private inner class ScrollLoadListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // The page and count arguments are ignored; each scroll trigger calls load(true).
            load(true)
        }
    }

    companion object {
    }
}
