/*
 * Base fragment for a pull-to-refresh RecyclerView list that loads data page by page and lets the
 * user repost photos, videos and posts to a community. The subclass supplies the layout and a page
 * loader, and sets the adapter; loadPosts passes the stored nextFrom cursor to loadPageData and
 * wraps each page in startLoading/stopLoading, which set the loading and empty flags on whichever
 * adapter type is installed. The scroll listener hides or shows the host's bottom navigation, and
 * swipe-to-refresh calls reload. Reposting and adding videos start from showChooseGroupDialog or
 * an activity result and end in repostToWall or addVideoToGroup. The PhotoManager methods read and
 * replace photos in a post, then a comment, and otherwise in a PhotosAdapter.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import app.res.ChatHost
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.adapter.InfoAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import api.APIManager.AccountManager
import api.APIManager.ActionCallback as ApiCallback
import app.vk.api.VKPhotos
import app.vk.api.VideoApi
import app.vk.api.WallApi
import com.alsarex.kontakt.dialogs.ChooseGroupDialog
import dialogs.DialogHelper
import ui.callback.PhotoManager
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.NpaLinearLayoutManager
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

/**
 * Generic list fragment; T is not referenced in this class body, so subclasses use it only for
 * their own typing.
 */
abstract class CommonScrollableFragment<T> : Fragment(), CommonAdapter.AdapterListener, ChooseGroupDialog.SelectionListener, PhotoManager {

    /**
     * Bound by ButterKnife in onCreateView and again in onViewCreated; it is lateinit, so touching
     * it before the view exists throws.
     */
    @BindView(R.id.refreshContainer)
    lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Found by id R.id.feed in the inflated layout, so every layout from getLayoutRes must contain
     * that view; cleared in onDestroyView.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Set by subclasses through setAdapter; startLoading and stopLoading switch on its runtime
     * type, and it is kept across view destruction.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    private var listenerRef: WeakReference<ChatHost>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Paging cursor from the last successful page; null means the first page, and a failed load
     * leaves it unchanged so a retry asks for the same page.
     */
    private var nextFrom: String? = null
    /**
     * True from startLoading (or reload) until stopLoading; loadPosts(true) uses it to drop
     * refresh requests that arrive mid-load.
     */
    private var loading = false
    /**
     * Only stored and exposed here; the loading logic in this class never reads it.
     */
    private var hasMore = false

    abstract fun getLayoutRes(): Int

    open fun loadInitialData() {}

    /**
     * Contract for subclasses: fetch the page that starts at nextFrom, then call success with the
     * next cursor or fail with the error, because only these callbacks call stopLoading and reset
     * the flags.
     */
    abstract fun loadPageData(nextFrom: String?, callback: VKApiCallback<in String>)

    override fun loadPhotoSize(callback: VKApiCallback<String?>) {

    }

    protected fun handleError(error: VKApiExecutionException?) {

    }

    /**
     * Drops the view and layout manager references so the fragment holds no views after they are
     * destroyed; the adapter and cursor survive for when the view is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        layoutManager = null
        recyclerView = null
    }

    override fun onResume() {
        super.onResume()

        // Clears a spinner that may have been left showing while the fragment was paused, then
        // reapplies the accent color in case the theme changed.
        refreshLayout.isRefreshing = false
        context?.run {
            val colorPrimary = ThemeUtils.getAccentColor(this)
            refreshLayout.setColorSchemeColors(colorPrimary, colorPrimary, colorPrimary)
        }
    }

    /**
     * Resets paging to the first page. It sets loading before loadPosts(false), so a
     * loadPosts(true) call arriving during the reload returns early. The adapter is notified
     * before the new page arrives; clearing the items is left to the subclass's loader.
     */
    open fun reload(){
        loading = true
        nextFrom = null
        recyclerView?.adapter?.notifyDataSetChanged()
        loadPosts(false)
    }

    /**
     * The refresh flag only matters while a load is running. For example, with loading = true,
     * loadPosts(true) returns at once, while loadPosts(false) still starts another request.
     */
    fun loadPosts(refresh: Boolean) {
        if (loading && refresh) {
            return
        }

        startLoading()
        // The cursor is read when the request starts, so a reload that resets it mid-request
        // affects only later calls.
        loadPageData(nextFrom, object : VKApiCallback<String?> {
            override fun success(result: String?) {
                handleError(null)
                // A null result stores null, the same value reload uses to request the first page.
                nextFrom = result
                stopLoading()
            }

            override fun fail(error: VKApiExecutionException) {
                handleError(error)
                stopLoading()
            }
        })
    }

    /**
     * Puts the adapter into its loading state and hides any empty placeholder. When switches on
     * the runtime type and takes the first matching branch, so CommonUserAdapter is tested before
     * CommonAdapter; any other adapter type only gets the fragment's flag.
     */
    fun startLoading() {
        loading = true
        val currentAdapter = adapter
        when (currentAdapter) {
            is CommonUserAdapter -> {
                currentAdapter.setLoading(true)
                currentAdapter.setEmpty(false)
            }
            is CommonAdapter<*> -> {
                currentAdapter.loading = true
                currentAdapter.emptyVisible = false
            }
            is InfoAdapter -> {
                currentAdapter.loading = true
                currentAdapter.empty = false
            }
        }
    }

    /**
     * Ends a load: clears both loading flags and the refresh spinner, then marks the adapter empty
     * when it holds zero items. For example, a CommonAdapter with no items gets emptyVisible =
     * true and redraws its last row. Branch order matters because when takes the first match: the
     * feed adapters come before CommonAdapter, so they get a full redraw and their itemIds set is
     * cleared.
     */
    fun stopLoading() {
        loading = false
        refreshLayout.isRefreshing = false
        val currentAdapter = adapter
        when (currentAdapter) {
            is CommonUserAdapter -> {
                currentAdapter.setLoading(false)
                currentAdapter.setEmpty(currentAdapter.getItems().size == 0)
                // itemCount - 1 addresses the last row, where the loading and empty state appear
                // to be drawn; the full notifyDataSetChanged that follows redraws everything
                // anyway.
                currentAdapter.notifyItemChanged(currentAdapter.itemCount - 1)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
            is HeadingFeedPostAdapter -> {
                currentAdapter.loading = false
                currentAdapter.emptyVisible = currentAdapter.items.size == 0
                currentAdapter.notifyDataSetChanged()
                // itemIds is cleared only after the redraw has been requested; it is emptied after
                // every finished load, whether it succeeded or failed.
                currentAdapter.itemIds.clear()
            }
            is FeedPostAdapter<*> -> {
                currentAdapter.loading = false
                currentAdapter.emptyVisible = currentAdapter.items.size == 0
                currentAdapter.notifyDataSetChanged()
                currentAdapter.itemIds.clear()
            }
            is CommonAdapter<*> -> {
                currentAdapter.loading = false
                currentAdapter.emptyVisible = currentAdapter.items.size == 0
                currentAdapter.notifyItemChanged(currentAdapter.itemCount - 1)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
            is InfoAdapter -> {
                currentAdapter.loading = false
                currentAdapter.empty = currentAdapter.items.size == 0
                currentAdapter.notifyItemChanged(currentAdapter.itemCount - 1)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
            else -> recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Reapplies the accent color when a hidden fragment is shown again, because the onResume
        // path does not run when only visibility changes.
        if (!hidden) {
            context?.run {
                val colorPrimary = ThemeUtils.getAccentColor(this)
                refreshLayout.setColorSchemeColors(colorPrimary, colorPrimary, colorPrimary)
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Lets this fragment and its subclasses contribute options menu items.
        setHasOptionsMenu(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Inflates the subclass layout and binds views here as well as in onViewCreated, so
     * recyclerView and refreshLayout are ready as soon as the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(getLayoutRes(), container,false)
        ButterKnife.bind(this, rootView)
        recyclerView = rootView.findViewById(R.id.feed)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)
        recyclerView = view.findViewById(R.id.feed)
        // A new layout manager is created on every view creation, because onDestroyView drops the
        // old one along with its RecyclerView.
        layoutManager = NpaLinearLayoutManager(requireContext())

        val context = context
        if (context != null && context is ChatHost) {
            // The host is held through a weak reference so the scroll listener does not keep the
            // activity alive. Bars are never toggled when the context is not a ChatHost.
            listenerRef = WeakReference<ChatHost>(context)
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // dy is the vertical scroll since the last callback; a dy of 0, as in a layout pass,
            // leaves the bars unchanged.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Hide the bars while scrolling down, show them again when scrolling up
                if (dy > 0) {
                    // The weak reference returns null once the host is collected, and the safe
                    // call then skips the toggle.
                    listenerRef?.get()?.hideBottomNavigation()
                } else if (dy < 0) {
                    listenerRef?.get()?.showBottomNavigation()
                }
            }
        })

        context?.run {
            val colorPrimary = ThemeUtils.getAccentColor(this)
            refreshLayout.setColorSchemeColors(colorPrimary, colorPrimary, colorPrimary)
        }

        // A swipe always goes through reload, so it restarts from the first page rather than
        // loading the next one.
        refreshLayout.setOnRefreshListener{
            reload()
        }
    }

    /**
     * Runs every time the fragment becomes visible, including return from the back stack, so
     * subclasses overriding loadInitialData must tolerate repeated calls; the default does
     * nothing.
     */
    override fun onStart() {
        super.onStart()

        loadInitialData()
    }

    fun getHasMore(): Boolean {
        return hasMore
    }

    fun setHasMore(moreData: Boolean) {
        hasMore = moreData
    }

    protected fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    protected fun setRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
    }

    protected fun getAdapter(): RecyclerView.Adapter<*>? {
        return adapter
    }

    protected fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        this.adapter = adapter
    }

    protected fun getLayoutManager(): RecyclerView.LayoutManager? {
        return layoutManager
    }

    protected fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        this.layoutManager = layoutManager
    }

    protected fun getNextFrom(): String? {
        return nextFrom
    }

    protected fun setNextFrom(nextFrom: String?) {
        this.nextFrom = nextFrom
    }

    protected fun getListenerRef(): WeakReference<ChatHost>? {
        return listenerRef
    }

    protected fun isLoading(): Boolean {
        return loading
    }

    /**
     * Results other than RESULT_OK are ignored. The extras keys match the ones
     * showChooseGroupDialog puts in its arguments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                // Repost the chosen item to the selected group's wall
                201 -> {
                    if (data != null) {
                        val group: Group? = data.getParcelableExtra("SelectGroupActivity.group")
                        val post: Post? = data.getParcelableExtra("SelectGroupActivity.post")
                        val photo: Photo? = data.getParcelableExtra("SelectGroupActivity.photo")
                        val video: Video? = data.getParcelableExtra("SelectGroupActivity.video")
                        // Needs a group and at least one item; repostToWall then opens a dialog
                        // for each item that is non-null.
                        if (group != null && (post != null || photo != null || video != null)) {
                            repostToWall(group, post, photo, video)
                        }
                    }
                }

                // Add the chosen video to the selected group
                202 -> {
                    if (data != null) {
                        val group: Group? = data.getParcelableExtra("SelectGroupActivity.group")
                        val post: Post? = data.getParcelableExtra("SelectGroupActivity.post")
                        val photo: Photo? = data.getParcelableExtra("SelectGroupActivity.photo")
                        val video: Video? = data.getParcelableExtra("SelectGroupActivity.video")
                        // Any of the three items passes this check, but addVideoToGroup returns
                        // early unless a video was sent.
                        if (group != null && (post != null || photo != null || video != null)) {
                            addVideoToGroup(group, post, photo, video)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the video to the community's videos. The group id is negated because the VK API
     * identifies communities by negative owner ids; only the video is used, and the outcome is
     * reported with a toast if the fragment is still attached.
     */
    private fun addVideoToGroup(group: Group?, post: Post?, photo: Photo?, video: Video?) {
        if (group == null || video == null) {
            return

        }
        VideoApi.addVideo(video.owner_id, video.id, -group.id, object : VKApiCallback<Int> {
            override fun success(result: Int) {
                context?.run {
                    Toast.makeText(this, R.string.videos_added, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.run {
                    Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Opens one comment dialog for each non-null item: photo, then video, then post. If more than
     * one is set, several dialogs open one after another. Each confirmed dialog reposts that item
     * to the group's wall with the entered text as the message.
     */
    private fun repostToWall(group: Group?, post: Post?, photo: Photo?, video: Video?) {
        if (group == null) {
            return
        }
        if (photo != null) {
            DialogHelper.showTextInputDialog(
                    context,
                    hint = getString(R.string.reposts_comment_hint),
                    title = getString(R.string.reposts_comment_title),
                    yesLabel = getString(R.string.newsfeed_post),
                    noLabel = getString(R.string.cancel),
                    listener = object : DialogHelper.TextInputListener {
                        override fun onTextInput(dialog: DialogInterface, text: String) {
                            // Posts the photo's attachment string with the comment. The dialog is
                            // dismissed only on success, so after a failure it stays open for
                            // another try.
                            WallApi.repost(photo.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                                override fun success(result: VKApiRepostResponse) {
                                    dialog.dismiss()
                                    context?.run {
                                        Toast.makeText(this, R.string.photos_repost_successfully, Toast.LENGTH_SHORT).show()
                                    }
                                    // Copies the new counts into the listed photo, but only when
                                    // the adapter is a CommonAdapter. For example, items [Post 5,
                                    // Photo 7] and a repost of photo 7 give index 1, so only row 1
                                    // is redrawn; the break stops at the first match.
                                    val currentAdapter = getAdapter()
                                    if (currentAdapter is CommonAdapter<*>) {
                                        var index = -1
                                        for ((i, o) in currentAdapter.items.withIndex()) {
                                            if (o is Photo && o.id == photo.id) {
                                                index = i
                                                break
                                            }
                                        }
                                        // An index of -1 means the photo is not in the current
                                        // list, and the UI is left as it is.
                                        if (index >= 0) {
                                            (currentAdapter.items[index] as? Photo)?.reposts = result.repostCount
                                            (currentAdapter.items[index] as? Photo)?.likes = result.likesCount
                                            getAdapter()?.notifyItemChanged(index)
                                        }
                                    }
                                }

                                override fun fail(error: VKApiExecutionException) {
                                    context?.run {
                                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
        }
        if (video != null) {
            DialogHelper.showTextInputDialog(
                    context,
                    hint = getString(R.string.reposts_comment_hint),
                    title = getString(R.string.reposts_comment_title),
                    yesLabel = getString(R.string.newsfeed_post),
                    noLabel = getString(R.string.cancel),
                    listener = object : DialogHelper.TextInputListener {
                        override fun onTextInput(dialog: DialogInterface, text: String) {
                            // Same flow as the photo case, using the video's attachment string;
                            // success writes reposts_count and likes on the matching listed video.
                            WallApi.repost(video.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                                override fun success(result: VKApiRepostResponse) {
                                    dialog.dismiss()
                                    context?.run {
                                        Toast.makeText(this, R.string.wall_video_reposted, Toast.LENGTH_SHORT).show()
                                    }

                                    val currentAdapter = getAdapter()
                                    if (currentAdapter is CommonAdapter<*>) {
                                        var index = -1
                                        for ((i, o) in currentAdapter.items.withIndex()) {
                                            if (o is Video && o.id == video.id) {
                                                index = i
                                                break
                                            }
                                        }
                                        if (index >= 0) {
                                            (currentAdapter.items[index] as? Video)?.reposts_count = result.repostCount
                                            (currentAdapter.items[index] as? Video)?.likes = result.likesCount
                                            getAdapter()?.notifyItemChanged(index)
                                        }
                                    }
                                }

                                override fun fail(error: VKApiExecutionException) {
                                    context?.run {
                                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
        }

        // Post reposts follow the same pattern; unlike the photo and video cases, the failure
        // toast shows the error message and falls back to a generic string when the message is
        // null.
        if (post != null) {
            DialogHelper.showTextInputDialog(
                    context,
                    hint = getString(R.string.reposts_comment_hint),
                    title = getString(R.string.reposts_comment_title),
                    yesLabel = getString(R.string.newsfeed_post),
                    noLabel = getString(R.string.cancel),
                    listener = object : DialogHelper.TextInputListener {
                        override fun onTextInput(dialog: DialogInterface, text: String) {
                            WallApi.repost(post.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                                override fun success(result: VKApiRepostResponse) {
                                    dialog.dismiss()
                                    context?.run {
                                        Toast.makeText(this, R.string.wall_post_reposted, Toast.LENGTH_SHORT).show()
                                    }
                                    val currentAdapter = getAdapter()
                                    if (currentAdapter is CommonAdapter<*>) {
                                        var index = -1
                                        for ((i, o) in currentAdapter.items.withIndex()) {
                                            if (o is Post && o.id == post.id) {
                                                index = i
                                                break
                                            }
                                        }
                                        if (index >= 0) {
                                            (currentAdapter.items[index] as? Post)?.reposts_count = result.repostCount
                                            (currentAdapter.items[index] as? Post)?.likes_count = result.likesCount
                                            getAdapter()?.notifyItemChanged(index)
                                        }
                                    }
                                }

                                override fun fail(error: VKApiExecutionException) {
                                    context?.run {
                                        Toast.makeText(this, error.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }

                        override fun onCancel(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
        }
    }

    /**
     * The first non-null source wins: a post's photo count, then a comment's, then the
     * PhotosAdapter's item count; with none of them, 0.
     */
    override fun getPhotosSize(post: Post?, message: Message?, comment: Comment?): Int {
        post?.also { return it.photos.size }
        comment?.also { return it.photos.size }

        val currentAdapter = getAdapter()
        if (currentAdapter is PhotosAdapter) {
            return currentAdapter.items.size
        }
        return 0
    }

    /**
     * Replaces the photo whose id matches in the first non-null source and returns its position,
     * or -1 when the id is absent. A post or comment that is present ends the search even when it
     * has no match, so the adapter is consulted only when both are null.
     */
    override fun updatePhoto(post: Post?, message: Message?, comment: Comment?, photo: Photo?): Int {
        post?.also {
            for ((i, p) in it.photos.withIndex()) {
                if (p.id == photo?.id) {
                    it.photos[i] = photo!!
                    return i
                }
            }
            return -1
        }
        comment?.also {
            for ((i, p) in it.photos.withIndex()) {
                if (p.id == photo?.id) {
                    it.photos[i] = photo!!
                    return i
                }
            }
            return -1
        }

        val currentAdapter = getAdapter()
        if (currentAdapter is PhotosAdapter) {
            for ((i, p) in currentAdapter.items.withIndex()) {
                if (p.id == photo?.id) {
                    currentAdapter.items[i] = photo!!
                    return i
                }
            }
            return -1
        }

        return -1
    }

    /**
     * Returns the photo at index from the first source where the index is in range; an
     * out-of-range index falls through to the next source. For example, a post with 3 photos and
     * index 3 falls through to the comment, then the adapter, then null.
     */
    override fun getPhoto(post: Post?, message: Message?, comment: Comment?, index: Int): Photo? {
        post?.also { if (it.photos.size > index && index >= 0) return it.photos[index] }
        comment?.also { if (it.photos.size > index && index >= 0) return it.photos[index] }

        val currentAdapter = getAdapter()
        if (currentAdapter is PhotosAdapter) {
            if (currentAdapter.items.size > index && index >= 0) return currentAdapter.items[index]
        }

        return null
    }

    /**
     * Unlike the other lookups, each non-null source is processed in turn rather than returning at
     * the first one. The photo is written only when the index is in range and result is non-null,
     * yet onSuccess is called for each processed source either way.
     */
    override fun replacePhoto(post: Post?, message: Message?, comment: Comment?, index: Int, result: Photo?, callback: ApiCallback?) {
        post?.also {
            if (it.photos.size > index && index >= 0) result?.also { r -> it.photos[index] = r }
            callback?.onSuccess()
        }

        comment?.also {
            if (it.photos.size > index && index >= 0) result?.also { r -> it.photos[index] = r }
            callback?.onSuccess()
        }

        val currentAdapter = getAdapter()
        if (currentAdapter is PhotosAdapter) {
            if (currentAdapter.items.size > index && index >= 0) result?.also { r -> currentAdapter.items[index] = r }
            callback?.onSuccess()
        }
    }

    /**
     * Fills in likes, reposts, comments and access data for the photos of a post or comment, but
     * only when isLoadedLikes is false and there is at least one photo; otherwise the callback is
     * not invoked at all.
     */
    override fun onCommentsRequested(post: Post?, message: Message?, comment: Comment?, callback: ApiCallback?) {
        post?.also { p ->
            if (!p.isLoadedLikes && p.photos.size > 0) {
                // Fetches fresh copies of the photos and copies their fields onto the existing
                // objects by id, so anything already holding those photo objects sees the update;
                // loaded photos with no matching id are skipped.
                VKPhotos.getPhotosById(p.photos, object : VKApiCallback<VKApiPhotoArrayResponse> {
                    override fun success(loaded: VKApiPhotoArrayResponse) {
                        for (lPhoto in loaded) {
                            for (photo in p.photos) {
                                if (photo.id == lPhoto.id) {
                                    photo.access_key = lPhoto.access_key
                                    photo.tags = lPhoto.tags
                                    photo.comments = lPhoto.comments
                                    photo.likes = lPhoto.likes
                                    photo.user_likes = lPhoto.user_likes
                                    photo.reposts = lPhoto.reposts
                                    photo.user_reposted = lPhoto.user_reposted
                                    photo.can_comment = lPhoto.can_comment
                                    photo.fields = lPhoto.fields
                                    break
                                }
                            }
                        }
                        // Signals success once every loaded photo has been matched, whatever the
                        // match count; isLoadedLikes itself is not changed here.
                        callback?.onSuccess()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        Log.e("CommonScrollableF", error.toString())
                        callback?.onError(error)
                    }
                })
            }
        }
        // Same refresh for a comment's photos. When both a post and a comment are given, two
        // requests run, and the callback can fire once for each.
        comment?.also { c ->
            if (!c.isLoadedLikes && c.photos.size > 0) {
                VKPhotos.getPhotosById(c.photos, object : VKApiCallback<VKApiPhotoArrayResponse> {
                    override fun success(loaded: VKApiPhotoArrayResponse) {
                        for (lPhoto in loaded) {
                            for (photo in c.photos) {
                                if (photo.id == lPhoto.id) {
                                    photo.access_key = lPhoto.access_key
                                    photo.tags = lPhoto.tags
                                    photo.comments = lPhoto.comments
                                    photo.likes = lPhoto.likes
                                    photo.user_likes = lPhoto.user_likes
                                    photo.reposts = lPhoto.reposts
                                    photo.user_reposted = lPhoto.user_reposted
                                    photo.can_comment = lPhoto.can_comment
                                    photo.fields = lPhoto.fields
                                    break
                                }
                            }
                        }
                        callback?.onSuccess()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        Log.e("CommonScrollableF", error.toString())
                        callback?.onError(error)
                    }
                })
            }
        }
    }

    /**
     * Opens the community chooser with the item to share stored under the same keys
     * onActivityResult reads. isAdd is handed back through onSelectedGroup to choose between
     * adding a video and reposting. The non-null assertion on fragmentManager throws if the
     * fragment is not attached.
     */
    override fun showChooseGroupDialog(post: Post?, photo: Photo?, video: Video?, isAdd: Boolean) {
        val fragment = ChooseGroupDialog.newInstance(fragmentManager!!, Bundle().apply {
            putBoolean("SelectGroupActivity.is_admin", true)
            putBoolean("is_add", isAdd)
            post?.apply { putParcelable("SelectGroupActivity.post", this) }
            photo?.apply { putParcelable("SelectGroupActivity.photo", this) }
            video?.apply { putParcelable("SelectGroupActivity.video", this) }
        })
        fragment.reopen()
    }

    /**
     * Chooser result: isAdd true adds the video to the community, and false reposts every given
     * item to its wall.
     */
    override fun onSelectedGroup(group: Group?, post: Post?, photo: Photo?, video: Video?, isAdd: Boolean) {
        if (!isAdd) {
            repostToWall(group, post, photo, video)
        } else {
            addVideoToGroup(group, post, photo, video)
        }
    }

    /**
     * Shows a popup for a document. Delete and edit are always hidden, and copy is shown only when
     * the document belongs to another user; download runs only while an activity is attached. The
     * listener returns true for every item, so each click counts as handled, including ids without
     * a branch.
     */
    fun showDocMenu(view: View, doc: Doc) {
        val currentUserId = AccountManager.getCurrentUserId()
        val popup = PopupMenu(view.context, view)
        popup.inflate(R.menu.doc_more_menu)
        val deleteMenu = popup.menu.findItem(R.id.more_menu_delete)
        val editMenu = popup.menu.findItem(R.id.more_menu_edit)
        val copyMenu = popup.menu.findItem(R.id.more_menu_copy)

        deleteMenu.isVisible = false
        editMenu.isVisible = false
        // Only documents of other users can be copied
        copyMenu.isVisible = doc.owner_id != currentUserId

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.more_menu_copy -> {
                        ThemeUtils.copyDoc(this@CommonScrollableFragment, doc)
                    }

                    R.id.more_menu_download -> {
                        activity?.run {
                            ThemeUtils.downloadDoc(this, doc)
                        }
                    }

                    R.id.more_menu_open_browser -> {
                        doc.openUrl(view.context)
                    }
                }
                return true
            }
        })
        popup.show()
    }

    companion object {

    }
}
