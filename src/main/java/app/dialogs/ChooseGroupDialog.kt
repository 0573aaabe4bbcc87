/*
 * Shows a bottom sheet that lists the user's groups page by page. It reports the chosen group to a
 * parent fragment implementing GroupSelectListener, together with any post, photo, video or
 * product passed in the arguments. setupDialog reads the arguments, wires the adapter, scroll
 * listener and sheet behavior, then calls reload. fetchGroups wraps requestGroups with the loading
 * flag and the adapter's loading and empty states, while requestGroups asks GroupsApi for 25
 * groups at a time and stores the next offset as a string. The loading, offset and endReached
 * fields are shared by these calls and decide whether another page is requested.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getToolbarColor
import app.ui.DividerItemDecoration
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import app.adapter.UserListAdapter as StickyCommonUserAdapter
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import ui.callback.EndlessScrollListener

class ChooseGroupDialog : BottomSheetDialogFragment() {

    /**
     * Set in onAttach only when the parent fragment implements the interface; otherwise it stays
     * null and selections and closes are not reported anywhere.
     */
    private var groupListener: GroupSelectListener? = null

    companion object {
        /**
         * The manager is kept so that showDialog can later show this fragment without the caller
         * passing it again.
         */
        fun newInstance(manager: FragmentManager, args: Bundle): ChooseGroupDialog {
            val fragment = ChooseGroupDialog()
            fragment.setFragmentManager(manager)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mToolbar: FrameLayout
    private lateinit var mTitleView: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mDivider: RecyclerView.ItemDecoration

    private var pageSize = 100
    private var isAdmin: Boolean = false
    private var isAdd: Boolean = false
    private var post: Post? = null
    private var photo: Photo? = null
    private var video: Video? = null
    private var product: Product? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * String form of the next page's start index, produced by requestGroups; null means the next
     * request starts from the beginning and replaces the list.
     */
    protected var offset: String? = null
    /**
     * True while a request is in flight; fetchGroups(true) from scrolling is ignored while it is
     * set, so pages are not requested twice.
     */
    private var loading: Boolean = false
    private var adapter: StickyCommonUserAdapter? = null
    protected var error: VKApiExecutionException? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Becomes true after an empty page or a failed request; while true, any request with a
     * non-null start fails at once instead of calling the API.
     */
    var endReached = false

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Dragging the sheet fully down hides it, and this turns that into a normal dismissal
            // of the fragment.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) this@ChooseGroupDialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SelectGroupActivity.is_admin", isAdmin)
        outState.putBoolean("is_add", isAdd)
        post?.let { outState.putParcelable("SelectGroupActivity.post", it) }
        photo?.let { outState.putParcelable("SelectGroupActivity.photo", it) }
        video?.let { outState.putParcelable("SelectGroupActivity.video", it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // Saved values are restored only into fields that are still null, so objects already
            // read from the arguments are kept.
            if (post == null && savedInstanceState.containsKey("SelectGroupActivity.post")) {
                post = savedInstanceState.getParcelable("SelectGroupActivity.post")
            }
            if (photo == null && savedInstanceState.containsKey("SelectGroupActivity.photo")) {
                photo = savedInstanceState.getParcelable("SelectGroupActivity.photo")
            }
            if (video == null && savedInstanceState.containsKey("SelectGroupActivity.video")) {
                video = savedInstanceState.getParcelable("SelectGroupActivity.video")
            }
            if (product == null && savedInstanceState.containsKey("SelectGroupActivity.product")) {
                product = savedInstanceState.getParcelable("SelectGroupActivity.product")
            }
            if (savedInstanceState.containsKey("SelectGroupActivity.is_admin")) {
                isAdmin = savedInstanceState.getBoolean("SelectGroupActivity.is_admin")
            }
            if (savedInstanceState.containsKey("is_add")) {
                isAdd = savedInstanceState.getBoolean("is_add")
            }
        }
        context?.getToolbarColor()?.let { mToolbar.setBackgroundColor(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Gives the adapter a Glide request manager bound to this fragment once the activity
        // exists.
        adapter?.setGlide(Glide.with(this))
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_select_group, null)
        mToolbar = contentView.findViewById(R.id.dialog_toolbar)
        mRecyclerView = contentView.findViewById(R.id.recycler)

        context?.getToolbarColor()?.let { mToolbar.setBackgroundColor(it) }

        val args = arguments
        if (args != null) {
            isAdmin = args.getBoolean("SelectGroupActivity.is_admin", false)
            isAdd = args.getBoolean("is_add", false)
            if (args.containsKey("SelectGroupActivity.photo")) {
                photo = args.getParcelable("SelectGroupActivity.photo")
            }
            if (args.containsKey("SelectGroupActivity.video")) {
                video = args.getParcelable("SelectGroupActivity.video")
            }
            if (args.containsKey("SelectGroupActivity.product")) {
                product = args.getParcelable("SelectGroupActivity.product")
            }
            if (args.containsKey("SelectGroupActivity.post")) {
                post = args.getParcelable("SelectGroupActivity.post")
            }
        }

        val manager = LinearLayoutManager(context)
        layoutManager = manager
        mRecyclerView.layoutManager = manager
        adapter = StickyCommonUserAdapter(Glide.with(this))
        adapter!!.setClickListener(object : UsersView.CombinedListener {
            // group may be null, and it is forwarded as is.
            override fun onGroupClick(view: View, group: Group?) {
                // Whatever was passed in the arguments, "is_add" included, is handed back together
                // with the chosen group.
                groupListener?.onGroupSelected(group, post, photo, video, product, isAdd)
                dismiss()
            }
        })
        mRecyclerView.adapter = adapter
        mRecyclerView.addOnScrollListener(GroupScrollListener(layoutManager!!))
        dialog.setContentView(contentView)

        // The content view's parent is the sheet container whose CoordinatorLayout params carry
        // the BottomSheetBehavior; this lookup only works after setContentView has attached the
        // view.
        val content = contentView.parent as View
        val params = content.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(bottomSheetCallback)
            // The sheet is expanded here and again in the show listener, so it opens at full
            // height rather than peeking.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.setOnShowListener { this.expandSheet(behavior, it) }

        context?.let {
            mDivider = DividerItemDecoration(it)
            mRecyclerView.addItemDecoration(mDivider)
        }

        mTitleView = contentView.findViewById(R.id.title)
        mTitleView.setText(R.string.group_choose)

        adapter?.notifyDataSetChanged()
        contentView.findViewById<ImageView>(R.id.close).setOnClickListener { this.onCloseClicked(it) }
        // Starts the first page load as soon as the views and adapter exist.
        reload()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val fragment = parentFragment
        groupListener =
                if (fragment is GroupSelectListener) fragment
                else null
    }

    private fun expandSheet(behavior: CoordinatorLayout.Behavior<*>?, di: DialogInterface) {
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the fragment as loading from creation, so scroll callbacks cannot start a quiet
        // fetch before reload runs.
        loading = true
    }

    fun showLoading() {
        loading = true
        val adapter = adapter
        adapter?.setLoading(true)
        adapter?.setEmpty(false)
    }

    fun hideLoading() {
        val adapter = adapter
        if (adapter != null) {
            adapter.setLoading(false)
            // The empty state is shown only once loading ends and the adapter holds no items.
            adapter.setEmpty(adapter.items.isEmpty())
        }
        loading = false
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onCloseClicked(view: View) {
        // Closing reports a null group with the interface's defaults, so the listener sees no
        // attachments and edited false.
        groupListener?.onGroupSelected(null)
        dismiss()
    }

    fun reload() {
        loading = true
        // Clearing the offset makes requestGroups start at 0 and clear the adapter's items before
        // adding the new page.
        offset = null
        mRecyclerView.adapter?.notifyDataSetChanged()
        fetchGroups(false)
    }

    fun fetchGroups(quiet: Boolean) {
        // A quiet (scroll-triggered) fetch is skipped while another is running; a non-quiet one,
        // as from reload, always proceeds.
        if (loading && quiet) return
        showLoading()
        requestGroups(offset, object : VKApiCallback<String> {
            override fun success(next: String) {
                error = null
                // The offset is replaced only on success, so after a failure the next attempt asks
                // for the same page again.
                offset = next
                hideLoading()
            }

            override fun fail(error: VKApiExecutionException) {
                // The error is kept for the fragment; hideLoading still runs so the spinner and
                // empty state are updated.
                this@ChooseGroupDialog.error = error
                hideLoading()
            }
        })
    }

    fun setFragmentManager(manager: FragmentManager) {
        this.fragmentManager = manager
    }

    fun showDialog() {
        fragmentManager?.let { show(it, tag) }
    }

    // Loads the next page of groups; on success the listener receives the offset of the following page.
    fun requestGroups(startFrom: String?, listener: VKApiCallback<in String>?) {
        // Only continuation requests are refused at the end; a request with a null start, as from
        // reload, always reaches the API.
        if (endReached && startFrom != null) {
            listener?.fail(VKApiExecutionException(-7, "ChooseGroupDialog.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        // For example, startFrom "25" gives offset 25 and the API is asked for groups 25 to 49;
        // with a null start or no adapter the offset is 0.
        val offset = if (startFrom != null && adapter != null) startFrom.toInt() else 0
        val isAdmin = this.isAdmin
        // The same isAdmin flag is sent for admin, editor and moderator filtering, so these three
        // filters are always enabled or disabled together.
        GroupsApi.getGroups(offset = offset, count = 25, isAdmin = isAdmin, isEditor = isAdmin, isModerator = isAdmin, callback = object : VKApiCallback<VKApiGetGroupsResponse> {
            override fun success(result: VKApiGetGroupsResponse) {
                // Any successful response first clears the end flag, so a later empty page sets it
                // again and a failure leaves it set.
                endReached = false
                val all = result.items
                val adapter = this@ChooseGroupDialog.adapter
                if (adapter != null) {
                    if (all.size == 0) endReached = true
                    // A null start marks a fresh load, so previous items are removed before the
                    // page is added.
                    if (startFrom == null) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(all)
                    // The next offset is the requested offset plus 25, whatever number of items
                    // came back; from offset 25 the listener receives "50".
                    listener?.success((offset + 25).toString())
                } else {
                    // Without an adapter there is nowhere to put the items, so the page is
                    // reported as a failure.
                    listener?.fail(VKApiExecutionException(-5, "ChooseGroupDialog.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // A failure also ends paging; only a reload with a null start can resume it.
                endReached = true
                listener?.fail(error)
            }
        })
    }

    interface GroupSelectListener {
        fun onGroupSelected(group: Group?, post: Post? = null, photo: Photo? = null, video: Video? = null, product: Product? = null, edited: Boolean = false)
    }

    /**
     * Page loads triggered by scrolling go through fetchGroups(true), so they are dropped while a
     * request is already running.
     */
    internal inner class GroupScrollListener(manager: LinearLayoutManager) : EndlessScrollListener(manager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fetchGroups(true)
        }
    }
}
