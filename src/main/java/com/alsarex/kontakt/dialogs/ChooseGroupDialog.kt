/*
 * Shows a bottom sheet listing the user's VK groups so one can be picked for a post, photo or
 * video passed in through the arguments. setupDialog builds the list, reads the arguments and
 * starts the first load. reload and the endless scroll listener both go through loadGroups, which
 * wraps fetchGroups between startLoading and stopLoading. fetchGroups asks GroupsApi for 25 groups
 * at a numeric offset kept as a string in nextOffset, adds them to the adapter's items and reports
 * the next offset back. Picking a group or pressing close hands the result and the attachments to
 * the parent fragment as a SelectionListener, then dismisses the sheet.
 */
package com.alsarex.kontakt.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.alsarex.kontakt.adapter.CommonUserAdapter
import app.adapter.UserListAdapter as StickyCommonUserAdapter
import app.vk.api.GroupsApi
import ui.callback.EndlessScrollListener
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.navigation.ThemeUtils
import app.decoration.DividerDecoration
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.crashlytics.android.Crashlytics
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.util.HashMap

class ChooseGroupDialog : BottomSheetDialogFragment() {
    companion object {
        /**
         * Keeps the given manager so reopen can show this same instance again later under its tag.
         */
        fun newInstance(manager: FragmentManager, args: Bundle): ChooseGroupDialog {
            val d = ChooseGroupDialog()
            d.setFragmentManager(manager)
            d.arguments = args
            return d
        }
    }

    /**
     * Dismisses the fragment once the sheet is swiped fully hidden, so it does not stay attached
     * while invisible.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }
    }

    private var cache: HashMap<*, *>? = null
    /**
     * Start of the next page as a decimal string, for example "25" after the first page; null
     * makes the next fetch start at zero and replace the list.
     */
    private var nextOffset: String? = null
    /**
     * True while a request is in flight; loadGroups uses it to drop scroll-triggered requests that
     * arrive meanwhile.
     */
    private var loading: Boolean = false
    /**
     * Set when a page comes back empty or a request fails; while set, any fetch with a non-null
     * offset fails at once without a network call.
     */
    private var endReached: Boolean = false

    private var adapter: StickyCommonUserAdapter? = null
    private var listener: SelectionListener? = null
    private var fragmentManager: FragmentManager? = null
    private var layoutManager: LinearLayoutManager? = null
    
    private var titleView: TextView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * isAdmin is passed to GroupsApi as the admin, editor and moderator filter at once.
     */
    private var isAdmin = false
    private var isAdd = false

    private var post: Post? = null
    private var photo: Photo? = null
    private var video: Video? = null
    
    @BindView(R.id.dialog_toolbar)
    lateinit var mToolbar: FrameLayout

    override fun onResume() {
        super.onResume()
        swipeRefresh?.isRefreshing = false

        context?.let { mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it)) }
    }

    fun startLoading() {
        loading = true
        // The adapter is read as Any so each known adapter type gets its own loading and empty
        // flags; for any other type only the loading field changes.
        val adapter: Any? = this.adapter
        when (adapter) {
            is CommonUserAdapter -> {
                adapter.setLoading(true)
                adapter.setEmpty(false)
            }
            is CommonAdapter<*> -> {
                adapter.loading = true
                adapter.emptyVisible = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter?.setGlide(Glide.with(this))
    }

    fun stopLoading() {
        val adapter: Any? = this.adapter
        when (adapter) {
            is CommonUserAdapter -> {
                adapter.setLoading(false)
                // The empty view is shown only when the load left no items, for example an
                // admin-only request that returned zero groups.
                adapter.setEmpty(adapter.getItems().size == 0)
            }
            is CommonAdapter<*> -> {
                adapter.loading = false
                adapter.emptyVisible = adapter.items.size == 0
            }
        }

        loading = false
        swipeRefresh?.isRefreshing = false

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    fun reload() {
        loading = true
        // Clearing the offset makes fetchGroups start at zero and clear the old items before
        // adding the new page.
        nextOffset = null
        recyclerView?.adapter?.notifyDataSetChanged()
        // force is false, so the guard in loadGroups never blocks this call even though loading
        // was just set.
        loadGroups(false)
    }

    fun reopen() {
        fragmentManager?.let {
            show(it, tag)
        }
    }

    fun loadGroups(force: Boolean) {
        // Returns only when a load is running and force is true, as when the endless scroller
        // fires again mid-request; calls with force false always go on.
        if (!(!loading || !force)) {
            return
        }
        startLoading()
        fetchGroups(nextOffset, object : VKApiCallback<String> {
            override fun success(next: String) {
                // The returned offset, for example "50" after the second page, is stored before
                // stopLoading redraws the list.
                onError(null)
                setNextOffset(next)
                stopLoading()
            }

            override fun fail(error: VKApiExecutionException) {
                onError(error)
                stopLoading()
            }
        })
    }

    fun setEndReached(endReached: Boolean) {
        this.endReached = endReached
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setting the flag here means scroll-triggered loads are ignored until a load finishes and
        // stopLoading clears it.
        loading = true
    }

    protected fun setNextOffset(nextOffset: String) {
        this.nextOffset = nextOffset
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is the only source of a listener; if it does not implement
        // SelectionListener, clicks still dismiss the sheet but report nothing.
        listener = parentFragment as? SelectionListener
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Crashlytics.log(Log.DEBUG, "ChooseGroupDialog", "onSaveInstanceState")
        // Only non-null attachments are written, so a restore can tell a missing value apart with
        // containsKey.
        outState.putBoolean("SelectGroupActivity.is_admin", isAdmin)
        outState.putBoolean("is_add", isAdd)
        if (post != null)
            outState.putParcelable("SelectGroupActivity.post", post)
        if (photo != null)
            outState.putParcelable("SelectGroupActivity.photo", photo)
        if (video != null)
            outState.putParcelable("SelectGroupActivity.video", video)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)

        // Attachments are filled only if still null, so values already read from the arguments
        // win, while the two flags are overwritten whenever their keys were saved.
        savedInstanceState?.let {
            if (post == null && it.containsKey("SelectGroupActivity.post")) {
                post = it.getParcelable("SelectGroupActivity.post")
            }
            if (photo == null && it.containsKey("SelectGroupActivity.photo")) {
                photo = it.getParcelable("SelectGroupActivity.photo")
            }
            if (video == null && it.containsKey("SelectGroupActivity.video")) {
                video = it.getParcelable("SelectGroupActivity.video")
            }
            if (it.containsKey("SelectGroupActivity.is_admin")) {
                isAdmin = it.getBoolean("SelectGroupActivity.is_admin")
            }
            if (it.containsKey("is_add")) {
                isAdd = it.getBoolean("is_add")
            }
        }

        context?.let { mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it)) }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val view = View.inflate(context, R.layout.dialog_select_group, null)
        recyclerView = view.findViewById(R.id.recycler) as RecyclerView
        ButterKnife.bind(this, view)

        context?.let {
            mToolbar.setBackgroundColor(ThemeUtils.getToolbarColor(it))
            val color = ThemeUtils.getRefreshColor(it)
            swipeRefresh?.setColorSchemeColors(color, color, color)
        }

        // Missing flags default to false; attachments are taken only when their keys are present,
        // so absent ones keep their current value.
        arguments?.let {
            isAdmin = it.getBoolean("SelectGroupActivity.is_admin", false)
            isAdd = it.getBoolean("is_add", false)
            if (it.containsKey("SelectGroupActivity.photo")) {
                photo = it.getParcelable("SelectGroupActivity.photo")
            }
            if (it.containsKey("SelectGroupActivity.video")) {
                video = it.getParcelable("SelectGroupActivity.video")
            }
            if (it.containsKey("SelectGroupActivity.post")) {
                post = it.getParcelable("SelectGroupActivity.post")
            }
        }

        layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager
        adapter = StickyCommonUserAdapter(Glide.with(this))
        adapter!!.setClickListener(object : UsersView.CombinedListener {
            // A tapped group is reported together with the attachments, then the sheet closes.
            override fun onGroupClick(view: View, group: Group?) {
                listener?.onSelectedGroup(group, post, photo, video)
                dismiss()
            }
        })
        recyclerView!!.adapter = adapter
        // Reaching the end of the list asks for the next page with force true, which loadGroups
        // drops while a request is already running.
        recyclerView!!.addOnScrollListener(object : EndlessScrollListener(layoutManager!!) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                loadGroups(true)
            }
        })

        dialog.setContentView(view)

        // After setContentView the inflated view sits inside the bottom sheet container, whose
        // CoordinatorLayout params carry the BottomSheetBehavior.
        val params = (view.parent as View).layoutParams
            as CoordinatorLayout.LayoutParams
        val behavior = params.behavior

        if (behavior is BottomSheetBehavior<*>) {
            val bottomSheetBehavior = behavior as BottomSheetBehavior<*>?
            bottomSheetBehavior!!.setBottomSheetCallback(bottomSheetCallback)
            // Expanding here and again in the show listener opens the sheet at full height instead
            // of the collapsed peek height.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.setOnShowListener(DialogInterface.OnShowListener {
            if (behavior is BottomSheetBehavior<*>) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })

        context?.let { itemDecoration = DividerDecoration(it) }
        itemDecoration?.let { recyclerView?.addItemDecoration(it) }

        titleView = view.findViewById(R.id.title) as TextView
        titleView!!.setText(R.string.group_choose)

        adapter!!.notifyDataSetChanged()

        (view.findViewById(R.id.close) as ImageView).setOnClickListener {
            // The close button reports a null group with close set to true, so the listener can
            // tell cancelling apart from choosing.
            listener?.onSelectedGroup(null, post, photo, video, true)
            dismiss()
        }

        swipeRefresh?.setOnRefreshListener { reload() }

        reload()
    }

    interface SelectionListener {
        /**
         * close defaults to false and is true only in the close-button call, where group is null.
         */
        fun onSelectedGroup(group: Group?, post: Post? = null, photo: Photo? = null, video: Video? = null, close: Boolean = false)
    }

    fun fetchGroups(offset: String?, callback: VKApiCallback<String>?) {
        var count = 0

        // A non-null offset after the end was reached fails at once with code -7, so endless
        // scrolling stops asking; a null offset from reload still goes through.
        if (endReached && offset != null) {
            callback?.fail(VKApiExecutionException(-7, "ChooseGroupDialog.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        if (offset != null && adapter is StickyCommonUserAdapter) {
            // The string offset is parsed back into the integer start index; with a null offset
            // count stays 0.
            count = offset.toInt()
        }
        GroupsApi.getGroups(offset = count, count = 25, isAdmin = isAdmin, isEditor = isAdmin, isModerator = isAdmin,
        callback = object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(communities: VKApiGetGroupsResponse) {
                // Each success clears the end flag first, and it is set again only when this page
                // is empty.
                setEndReached(false)

                val ownersGroups = communities.items
                if (adapter != null) {
                    if (ownersGroups.size == 0)
                        setEndReached(true)
                    // Only a request with no offset replaces the list; later pages are appended.
                    if (offset == null)
                        adapter?.getItems()?.clear()
                    adapter?.getItems()?.addAll(ownersGroups)
                    // The next offset is count plus the page size, so 0 gives "25" and "25" gives
                    // "50", even when fewer than 25 groups came back.
                    callback?.success((count + 25).toString())
                } else
                    callback?.fail(VKApiExecutionException(-5, "ChooseGroupDialog.willRefresh",
                            false, "Произошла ошибка", Bundle.EMPTY))
            }

            override fun fail(error: VKApiExecutionException) {
                // A failed request also marks the end, so scrolling stops retrying until reload
                // passes a null offset.
                setEndReached(true)
                callback?.fail(error)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    @Suppress("UNUSED_PARAMETER", "EmptyFunctionBlock", "UNUSED")
    protected fun onError(error: VKApiExecutionException?) {}

    fun clearCache() {
        cache?.clear()
    }
}
