/*
 * Provides a base fragment that shows a paged list in a RecyclerView, drives page loading through
 * a subclass-supplied requestPage, and shares photo, document-menu and repost handling with the
 * adapters it may hold. The lifecycle wires it together: onCreateView inflates the subclass layout
 * and finds the list, onViewCreated attaches a layout manager and a scroll listener, and
 * onViewCreated, onResume and unhiding each call reloadData. load sets loading flags through
 * showLoading and stores either the returned continuation query or the error. onLoadComplete then
 * calls onLoadStart and updates the loading and empty flags on whichever adapter type is set.
 * Reposts go from group selection, to a comment input dialog, to WallApi.repost, and end with a
 * count update on the matching CommonAdapter row.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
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
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ChooseGroupDialog
import dialogs.DialogHelper
import app.kontakt.extensions.addVideosToAlbum
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.saveDocument
import app.res.ChatHost
import app.vk.api.VKPhotos
import app.vk.api.WallApi
import api.APIManager
import ui.callback.PhotoManager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.adapter.InfoAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.utils.NpaLinearLayoutManager
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

/**
 * Implements the feed-post and group-choice listeners and PhotoManager so adapters and dialogs can
 * call back into the list that hosts them; subclasses supply the layout, the page request,
 * reloadData and onLoadStart.
 */
abstract class AbstractCommonFragment<T> : Fragment(), FeedPostAdapter.GroupSelectListener, ChooseGroupDialog.GroupSelectListener, PhotoManager {
    /**
     * Continuation value passed to requestPage; each successful load replaces it with the value
     * the callback returns, a failure leaves it unchanged, and refresh resets it to null before
     * loading.
     */
    protected var query: String? = null
    /**
     * Set true by onCreate, refresh and showLoading; load drops a request made with clear true
     * while it is set, and isLoadingOrEnded reports it.
     */
    protected var isLoading = false
    /**
     * Error of the most recent page request, or null after a success; it is assigned before
     * onLoadComplete runs, so overrides of onLoadComplete and onLoadStart can read it.
     */
    protected var lastError: VKApiExecutionException? = null
    /**
     * Combined with isLoading in isLoadingOrEnded; this class never changes it.
     */
    internal var isEndReached = false
    /**
     * Its concrete type selects the branch taken in showLoading, onLoadComplete, the photo methods
     * and the repost handlers; it is read separately from recyclerView.adapter, which refresh and
     * onLoadComplete also notify.
     */
    var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Created in onViewCreated and set to null in onDestroy; scrollToEnd and scrollToStart return
     * early while it is null.
     */
    protected var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Assigned in onCreateView from the view with id recyclerView; the non-null assertion there
     * throws if the subclass layout lacks that view.
     */
    protected lateinit var recyclerView: RecyclerView
    /**
     * Held weakly so the fragment does not keep the host alive; it is only set when the context
     * implements ChatHost, and otherwise the scroll listener does nothing.
     */
    protected var listenerRef: WeakReference<ChatHost>? = null

    /**
     * Implementations fetch the page for query and report the next query through success or an
     * error through fail; load passes a VKApiCallback<String?>, which fits this in-projected
     * parameter.
     */
    abstract fun requestPage(query: String?, callback: VKApiCallback<in String>?)

    /**
     * Layout inflated by onCreateView; it must contain a view with id recyclerView.
     */
    abstract fun getLayoutResId(): Int

    // No-op by default.
    override fun loadPhotoSize(callback: VKApiCallback<String?>) {

    }

    /**
     * Replaces the photo with the same id as model in one source and returns its index, or -1 when
     * model is null, no source applies, or no id matches. The sources are exclusive: when feedPost
     * is given, the comment and the adapter are not looked at. Example: photos with ids 5, 7 and 9
     * and a model with id 7 put model at index 1 and return 1.
     */
    override fun updatePhoto(feedPost: Post?, message: Message?, comment: Comment?, model: Photo?): Int {
        model ?: return -1
        val photos: MutableList<Photo>
        if (feedPost != null) {
            photos = feedPost.photos
        } else if (comment != null) {
            photos = comment.photos
        } else {
            if (adapter !is PhotosAdapter) return -1
            photos = (adapter as PhotosAdapter).items
        }

        val index = photos.indexOfFirst { item -> item.id == model.id }

        // A missing id leaves the list unchanged, and the -1 from indexOfFirst is returned as is.
        if (index != -1) {
            photos[index] = model
        }

        return index
    }

    /**
     * Unlike updatePhoto, the sources are tried in turn. When position is out of range for the
     * post's photos, the comment's photos and then the PhotosAdapter items are checked with the
     * same position. Example: a post with 2 photos, position 3 and a comment with 5 photos return
     * the comment's fourth photo.
     */
    override fun getPhoto(feedPost: Post?, message: Message?, comment: Comment?, position: Int): Photo? {
        if (feedPost != null) {
            val list: MutableList<Photo> = feedPost.photos
            if (position >= 0 && position < list.size) {
                return list[position]
            }
        }

        if (comment != null) {
            val photos: MutableList<Photo> = comment.photos
            if (position >= 0 && position < photos.size) {
                return photos[position]
            }
        }

        if (adapter is PhotosAdapter) {
            val list = (adapter as PhotosAdapter).items
            if (position >= 0 && position < list.size) {
                return list[position]
            }
        }

        return null
    }

    /**
     * Each present source is handled on its own and reports onSuccess on its own: post photos,
     * comment photos and a PhotosAdapter. One call can therefore report up to three times. The
     * write only happens when position is in range and model is non-null, while onSuccess is
     * called in either case.
     */
    override fun replacePhoto(feedPost: Post?, message: Message?, comment: Comment?, position: Int, model: Photo?, callback: APIManager.ActionCallback?) {
        if (feedPost != null) {
            run {
                val list: MutableList<Photo> = feedPost.photos
                if (position >= 0 && position < list.size && model != null)
                    list[position] = model
            }
            callback?.onSuccess()
        }

        if (comment != null) {
            run {
                val photos: MutableList<Photo> = comment.photos
                if (position >= 0 && position < photos.size && model != null)
                    photos[position] = model
            }
            callback?.onSuccess()
        }

        if (adapter is PhotosAdapter) {
            val items = (adapter as PhotosAdapter).items
            if (position >= 0 && position < items.size && model != null)
                items[position] = model
            callback?.onSuccess()
        }
    }

    /**
     * Uses the same exclusive order as updatePhoto; returns 0 when neither post nor comment is
     * given and the adapter is not a PhotosAdapter.
     */
    override fun getPhotosSize(feedPost: Post?, message: Message?, comment: Comment?): Int {
        var size = 0
        if (feedPost != null) {
            size = feedPost.photos.size
        } else if (comment != null) {
            size = comment.photos.size
        } else {
            if (adapter is PhotosAdapter)
                size = (adapter as PhotosAdapter).items.size
        }
        return size
    }

    /**
     * Refreshes like, repost, tag and comment data for the photos of a post or comment, with one
     * VKPhotos.getPhotosById request per source. A source is skipped when its isLoadedLikes is
     * already set or it has no photos; if neither qualifies, callback is never called. Post and
     * comment are handled independently, so both can send requests and callback can fire twice.
     */
    override fun onCommentsRequested(feedPost: Post?, message: Message?, comment: Comment?, callback: APIManager.ActionCallback?) {
        // Copies server fields into the matching local photo objects in place rather than
        // replacing them, so any list or adapter holding those objects sees the new values;
        // returned photos with no local id match are ignored.
        val mergePhotos: (List<Photo>, VKApiPhotoArrayResponse)->Unit = { oldPhotos, result->
            result.forEach { photo ->
                oldPhotos.find { element-> element.id == photo.id }?.apply {
                    // A local access key is kept; only a missing or empty one is filled from the
                    // response.
                    if (access_key.isNullOrEmpty()) {
                        access_key = photo.access_key
                    }
                    tags = photo.tags
                    comments = photo.comments
                    likes = photo.likes
                    user_likes = photo.user_likes
                    reposts = photo.reposts
                    user_reposted = photo.user_reposted
                    can_comment = photo.can_comment
                    fields = photo.fields
                }
            }
        }

        // isLoadedLikes is only read here; this method does not set it.
        if (feedPost != null && !feedPost.isLoadedLikes && feedPost.photos.size > 0) {
            VKPhotos.getPhotosById(feedPost.photos, object : VKApiCallback<VKApiPhotoArrayResponse> {
                override fun success(result: VKApiPhotoArrayResponse) {
                    mergePhotos(feedPost.photos, result)
                    callback?.onSuccess()
                }

                override fun fail(error: VKApiExecutionException) {
                    Log.e("AbstractCommonFragment", error.toString())
                    callback?.onError(error)
                }
            })
        }

        if (comment != null && !comment.isLoadedLikes && comment.photos.isNotEmpty()) {
            VKPhotos.getPhotosById(comment.photos, object : VKApiCallback<VKApiPhotoArrayResponse> {
                override fun success(result: VKApiPhotoArrayResponse) {
                    mergePhotos(comment.photos, result)
                    callback?.onSuccess()
                }

                override fun fail(error: VKApiExecutionException) {
                    Log.e("AbstractCommonFragment", error.toString())
                    callback?.onError(error)
                }
            })
        }
    }

    /**
     * Drops the continuation so loading starts over, marks loading, and redraws. It then calls
     * load with clear false, which passes the guard in load even though isLoading was just set
     * true.
     */
    open fun refresh() {
        isLoading = true
        query = null
        recyclerView.adapter?.notifyDataSetChanged()
        load(false)
    }

    /**
     * True while a request is in flight or the end is marked, so callers can avoid starting
     * another request.
     */
    fun isLoadingOrEnded(): Boolean = isLoading || isEndReached

    /**
     * Only a call with clear true is dropped while loading; with clear false the call goes ahead
     * even when isLoading is set, and clear has no other effect here. On success the returned
     * query becomes the next continuation and lastError is reset. On failure query stays as it
     * was, so the same page is asked for again next time. Both paths end in onLoadComplete.
     */
    fun load(clear: Boolean) {
        if (isLoading && clear) return

        showLoading()
        requestPage(query, object : VKApiCallback<String?> {
            override fun success(newQuery: String?) {
                lastError = null
                query = newQuery
                onLoadComplete()
            }

            override fun fail(error: VKApiExecutionException) {
                lastError = error
                onLoadComplete()
            }
        })
    }

    /**
     * Sets the loading flag and hides the empty state on the adapter kinds that have them; it does
     * not notify the adapter itself, so the later redraw in onLoadComplete shows the result.
     */
    fun showLoading() {
        isLoading = true

        when (adapter) {
            is CommonUserAdapter -> {
                (adapter as CommonUserAdapter).loading = true
                (adapter as CommonUserAdapter).empty = false
            }
            is CommonAdapter<*> -> {
                (adapter as CommonAdapter<*>).loading = true
                (adapter as CommonAdapter<*>).emptyVisible = false
            }
            is InfoAdapter -> {
                (adapter as InfoAdapter).loading = true
                (adapter as InfoAdapter).empty = false
            }
        }

    }

    /**
     * Runs the subclass hook onLoadStart first, then clears the adapter's loading flag, sets its
     * empty flag from the item count, and redraws in the way each adapter type needs.
     */
    open fun onLoadComplete() {
        onLoadStart()

        // when takes only the first matching branch, so an adapter matching several types gets
        // only the earliest branch; the order of the branches decides which handling applies.
        when (adapter) {
            is CommonUserAdapter -> {
                (adapter as CommonUserAdapter).loading = false
                (adapter as CommonUserAdapter).empty = (adapter as CommonUserAdapter).items.size == 0
                adapter?.notifyItemChanged((adapter?.itemCount ?: 0) - 1)
                recyclerView.adapter?.notifyDataSetChanged()
            }
            is HeadingFeedPostAdapter -> {
                (adapter as HeadingFeedPostAdapter).loading = false
                (adapter as HeadingFeedPostAdapter).emptyVisible = (adapter as HeadingFeedPostAdapter).items.size == 0
                adapter?.notifyItemChanged((adapter?.itemCount ?: 0) - 1)
                // itemIds is used as the positions added by the last page. Each one is announced
                // with notifyItemInserted so existing rows keep their state, and when none are
                // recorded the whole list is redrawn. The set is cleared afterwards so it starts
                // empty for the next page.
                if ((adapter as HeadingFeedPostAdapter).itemIds.size > 0)
                    for (i in (adapter as HeadingFeedPostAdapter).itemIds)
                        adapter?.notifyItemInserted(i)
                else
                    adapter?.notifyDataSetChanged()

                (adapter as HeadingFeedPostAdapter).itemIds.clear()
            }
            is FeedPostAdapter<*> -> {
                (adapter as FeedPostAdapter<*>).loading = false
                (adapter as FeedPostAdapter<*>).emptyVisible = (adapter as FeedPostAdapter<*>).items.size == 0
                // This adapter type is redrawn in full rather than per insertion, but itemIds is
                // still cleared so entries do not carry over to the next page.
                adapter?.notifyDataSetChanged()

                (adapter as FeedPostAdapter<*>).itemIds.clear()
            }
            is CommonAdapter<*> -> {
                (adapter as CommonAdapter<*>).loading = false
                (adapter as CommonAdapter<*>).emptyVisible = (adapter as CommonAdapter<*>).items.size == 0
                adapter?.notifyItemChanged((adapter?.itemCount ?: 0) - 1)
                recyclerView.adapter?.notifyDataSetChanged()
            }
            is InfoAdapter -> {
                (adapter as InfoAdapter).loading = false
                (adapter as InfoAdapter).empty = (adapter as InfoAdapter).items.size == 0
                adapter?.notifyItemChanged((adapter?.itemCount ?: 0) - 1)
                recyclerView.adapter?.notifyDataSetChanged()
            }
            else -> {
                // Any other adapter type, or a null adapter, only gets a full redraw of whatever
                // recyclerView currently shows.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Called when a page request finishes, before the adapter state is updated.
     */
    abstract fun onLoadStart()

    /**
     * reloadData also runs at the end of onViewCreated, so on first display it runs in both
     * places; implementations have to cope with repeated calls.
     */
    override fun onResume() {
        super.onResume()

        reloadData()
    }

    /**
     * recyclerView is assigned in onCreateView, which runs before this, so recyclerView.run is safe
     * here; refresh and onLoadComplete rely on the same order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new layout manager is made for each view, because a retained fragment can have its
        // view recreated while the instance lives on.
        this.layoutManager = NpaLinearLayoutManager(requireContext())

        // The fragment's context is the hosting activity, so navigation callbacks only reach the
        // host when that activity implements ChatHost.
        val hostContext = context
        if (hostContext is ChatHost) {
            listenerRef = WeakReference<ChatHost>(hostContext)
        }

        recyclerView.run {
            layoutManager = this@AbstractCommonFragment.layoutManager
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // Scrolling down (positive dy) hides the host's bottom navigation and
                    // scrolling up shows it; a dy of 0 changes nothing.
                    when {
                        dy > 0 -> listenerRef?.get()?.hideBottomNavigation()
                        dy < 0 -> listenerRef?.get()?.showBottomNavigation()
                    }
                }
            })
        }

        reloadData()
    }

    /**
     * Called from onViewCreated, onResume and whenever the fragment becomes visible again;
     * subclasses decide how to fill the list again.
     */
    abstract fun reloadData()

    /**
     * Only becoming visible triggers a reload; hiding the fragment does nothing beyond the
     * superclass call.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            reloadData()
        }
    }

    /**
     * Once the field is null, scrollToEnd and scrollToStart return without scrolling.
     */
    override fun onDestroy() {
        layoutManager = null
        super.onDestroy()
    }

    /**
     * retainInstance keeps this object across configuration changes, along with its query, adapter
     * and flags. isLoading starts as true, so a load(true) made before any completion is dropped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true

        isLoading = true
    }

    /**
     * The root is inflated without attaching it, because the fragment manager adds the returned
     * view to parent itself.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(getLayoutResId(), parent, false)

        recyclerView = root.findViewById(R.id.recyclerView)!!

        return root
    }

    /**
     * Delete and edit are always hidden. Copy is shown only for documents owned by someone other
     * than the current user, found by comparing doc.owner_id with APIManager.getUserId().
     */
    fun showDocMenu(view: View, doc: Doc) {
        val uId = APIManager.getUserId()
        PopupMenu(view.context, view).let {
            it.inflate(R.menu.doc_more_menu)

            it.menu.findItem(R.id.more_menu_delete)
                    .setVisible(false)
            it.menu.findItem(R.id.more_menu_edit)
                    .setVisible(false)

            it.menu.findItem(R.id.more_menu_copy)
                    .setVisible(doc.owner_id != uId)

            it.setOnMenuItemClickListener { menuItem -> onDocMenuItemClick(doc, view, menuItem) }
            it
        }.show()
    }

    /**
     * Returns true for every item, so the click counts as handled even for ids not matched here;
     * download and copy are skipped when the fragment has no activity.
     */
    private fun onDocMenuItemClick(doc: Doc, view: View, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.more_menu_open_browser -> doc.openUrl(view.context)
            R.id.more_menu_download -> activity?.let { it.saveDocument(doc) }
            R.id.more_menu_copy -> activity?.let { it.copyDocument(doc) }
        }
        return true
    }

    /**
     * Puts the attachment into the chooser's arguments and passes chooseRepost under the key
     * is_add; onGroupSelected then uses its isAdd flag to choose between adding a video to the
     * group and reposting.
     */
    override fun onSelectGroup(post: Post?, photo: Photo?, video: Video?, product: Product?, chooseRepost: Boolean) {
        ChooseGroupDialog.newInstance(childFragmentManager, Bundle().apply {
            putBoolean("SelectGroupActivity.is_admin", true)
            putBoolean("is_add", chooseRepost)
            post?.let { putParcelable("SelectGroupActivity.post", it) }
            photo?.let { putParcelable("SelectGroupActivity.photo", photo) }
            video?.let { putParcelable("SelectGroupActivity.video", video) }
            product?.let { putParcelable("SelectGroupActivity.product", it) }
        }).showDialog()
    }

    override fun onGroupSelected(group: Group?, post: Post?, photo: Photo?, video: Video?, product: Product?, isAdd: Boolean) {
        if (isAdd) {
            postVideoToGroup(group, post, photo, video)
        } else {
            repostAttachment(group, post, photo, video, product)
        }
    }

    /**
     * Only group and video are used, and a missing group or video ends the call without any
     * message.
     */
    private fun postVideoToGroup(group: Group?, post: Post?, photo: Photo?, video: Video?) {
        if (group == null || video == null) return
        // Groups are addressed as owners by their negative id.
        addVideosToAlbum(this, -group.id, video.id, video.owner_id)
    }

    /**
     * Reposts at most one attachment, in the priority photo, video, product, then post; when
     * several are set, only the first non-null one is shared. Example: a post that also carries a
     * photo reposts just the photo.
     */
    private fun repostAttachment(group: Group?, post: Post?, photo: Photo?, video: Video?, product: Product?) {
        if (group == null) return
        if (photo != null) {
            repostPhoto(group, photo)
        }
        else if (video != null) {
            repostVideo(group, video)
        } else if (product != null) {
            repostProduct(group, product)
        }
        else if (post != null) {
            repostPost(group, post)
        }
    }

    /**
     * Asks for an optional comment and then reposts the photo's attachment string to the group's
     * wall. Cancelling dismisses the dialog without a request. On success the dialog is dismissed
     * and the matching CommonAdapter row takes the new repost and like counts. On failure a toast
     * with the error is the only action.
     */
    private fun repostPhoto(group: Group, photo: Photo) {
        DialogHelper.showTextInputDialog(context,
                hint = getString(R.string.reposts_comment_hint), title = getString(R.string.reposts_comment_title),
                yesLabel = getString(R.string.newsfeed_post), noLabel = getString(R.string.cancel), listener = object : DialogHelper.TextInputListener {
            override fun onTextInput(dialogInterface: DialogInterface, text: String) {
                WallApi.repost(photo.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                    override fun success(reposts: VKApiRepostResponse) {
                        dialogInterface.dismiss()
                        App.context?.let {
                            Toast.makeText(it, R.string.photos_repost_successfully, Toast.LENGTH_SHORT).show()
                        }

                        if (adapter is CommonAdapter<*> && adapter != null) {
                            val items = (adapter as CommonAdapter<*>).items
                            // Only the first photo with the same id is updated, and only its row
                            // is redrawn; adapters of other types keep their old counts.
                            for ((i, entry) in items.withIndex()) {
                                if (entry is Photo && entry.id == photo.id) {
                                    entry.reposts = reposts.repostCount
                                    entry.likes = reposts.likesCount
                                    adapter?.notifyItemChanged(i)
                                    break
                                }
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        App.context?.let {
                            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }

            override fun onCancel(dialogInterface: DialogInterface) {
                dialogInterface.dismiss()
            }
        })
    }

    /**
     * Same flow as repostPhoto, for a post; the matching row's reposts_count and likes_count take
     * the counts from the response.
     */
    private fun repostPost(group: Group, post: Post) {
        DialogHelper.showTextInputDialog(context,
                hint = getString(R.string.reposts_comment_hint), title = getString(R.string.reposts_comment_title),
                yesLabel = getString(R.string.newsfeed_post), noLabel = getString(R.string.cancel), listener = object : DialogHelper.TextInputListener {
            override fun onTextInput(dialogInterface: DialogInterface, text: String) {
                WallApi.repost(post.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                    override fun success(reposts: VKApiRepostResponse) {
                        dialogInterface.dismiss()
                        App.context?.let {
                            Toast.makeText(it, R.string.wall_post_reposted, Toast.LENGTH_SHORT).show()
                        }

                        if (adapter is CommonAdapter<*> && adapter != null) {
                            val items = (adapter as CommonAdapter<*>).items
                            for ((i, entry) in items.withIndex()) {
                                if (entry is Post && entry.id == post.id) {
                                    entry.reposts_count = reposts.repostCount
                                    entry.likes_count = reposts.likesCount
                                    adapter?.notifyItemChanged(i)
                                    break
                                }
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        App.context?.let {
                            Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }

            override fun onCancel(dialogInterface: DialogInterface) {
                dialogInterface.dismiss()
            }
        })
    }

    /**
     * Same flow, except that the adapter row is updated before the success toast, and a failure
     * shows error.message, falling back to the an_error_occurred string when the message is null.
     */
    private fun repostProduct(group: Group, product: Product) {
        DialogHelper.showTextInputDialog(context,
                hint = getString(R.string.reposts_comment_hint), title = getString(R.string.reposts_comment_title),
                yesLabel = getString(R.string.newsfeed_post), noLabel = getString(R.string.cancel),
                listener = object : DialogHelper.TextInputListener {
                    override fun onTextInput(dialogInterface: DialogInterface, text: String) {
                        WallApi.repost(product.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                            override fun success(reposts: VKApiRepostResponse) {
                                dialogInterface.dismiss()
                                if (adapter is CommonAdapter<*> && adapter != null) {
                                    val items = (adapter as CommonAdapter<*>).items
                                    for ((i, entry) in items.withIndex()) {
                                        if (entry is Product && entry.id == product.id) {
                                            entry.reposts_count = reposts.repostCount
                                            entry.likes_count = reposts.likesCount
                                            adapter?.notifyItemChanged(i)
                                            break
                                        }
                                    }
                                }

                                App.context?.let {
                                    Toast.makeText(it, R.string.wall_product_reposted, Toast.LENGTH_SHORT).show()
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                App.context?.let {
                                    Toast.makeText(it, error.message ?: it.getString(R.string.an_error_occurred),
                                        Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }

                    override fun onCancel(dialogInterface: DialogInterface) {
                        dialogInterface.dismiss()
                    }
                })
    }

    /**
     * Same flow, for a video; the matching row's reposts_count and likes take the counts from the
     * response.
     */
    private fun repostVideo(group: Group, video: Video) {
        DialogHelper.showTextInputDialog(context,
                hint = getString(R.string.reposts_comment_hint), title = getString(R.string.reposts_comment_title),
                yesLabel = getString(R.string.newsfeed_post), noLabel = getString(R.string.cancel),
                listener = object : DialogHelper.TextInputListener {
                    override fun onTextInput(dialogInterface: DialogInterface, text: String) {
                        WallApi.repost(video.toAttachmentString().toString(), text, group.id, callback = object : VKApiCallback<VKApiRepostResponse> {
                            override fun success(reposts: VKApiRepostResponse) {
                                dialogInterface.dismiss()
                                App.context?.let {
                                    Toast.makeText(it, R.string.wall_video_reposted,
                                        Toast.LENGTH_SHORT).show()
                                }

                                if (adapter is CommonAdapter<*> && adapter != null) {
                                    val items = (adapter as CommonAdapter<*>).items
                                    for ((i, entry) in items.withIndex()) {
                                        if (entry is Video && entry.id == video.id) {
                                            entry.reposts_count = reposts.repostCount
                                            entry.likes = reposts.likesCount
                                            adapter?.notifyItemChanged(i)
                                            break
                                        }
                                    }
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                App.context?.let {
                                    Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }

                    override fun onCancel(dialogInterface: DialogInterface) {
                        dialogInterface.dismiss()
                    }
                })
    }

    /**
     * Handles group-selection results delivered to this fragment. Request code 201 reposts and 202
     * adds a video, matching the two branches of onGroupSelected. Any other code, a result other
     * than RESULT_OK, or null data is ignored. Each extra is read only when present, and an absent
     * key passes null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                201 ->
                    if (data != null)
                        repostAttachment((if (data.hasExtra("SelectGroupActivity.group")) data.getParcelableExtra<Group>("SelectGroupActivity.group") else null
                        ), (if (data.hasExtra("SelectGroupActivity.post")) data.getParcelableExtra<Post>("SelectGroupActivity.post") else null
                        ), (if (data.hasExtra("SelectGroupActivity.photo")) data.getParcelableExtra<Photo>("SelectGroupActivity.photo") else null
                        ), (if (data.hasExtra("SelectGroupActivity.video")) data.getParcelableExtra<Video>("SelectGroupActivity.video") else null
                        ), (if (data.hasExtra("SelectGroupActivity.product")) data.getParcelableExtra<Product>("SelectGroupActivity.product") else null))

                202 ->
                    if (data != null)
                        postVideoToGroup((if (data.hasExtra("SelectGroupActivity.group")) data.getParcelableExtra<Group>("SelectGroupActivity.group") else null
                        ), (if (data.hasExtra("SelectGroupActivity.post")) data.getParcelableExtra<Post>("SelectGroupActivity.post") else null
                        ), (if (data.hasExtra("SelectGroupActivity.photo")) data.getParcelableExtra<Photo>("SelectGroupActivity.photo") else null
                        ), (if (data.hasExtra("SelectGroupActivity.video")) data.getParcelableExtra<Video>("SelectGroupActivity.video") else null
                        ))
            }
        }
    }

    /**
     * The SNAP_TO_END preference aligns the target with the bottom of the viewport; the target is
     * adapter.itemCount, or 0 when there is no adapter.
     */
    fun scrollToEnd() {
        val scroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_END
            }
        }
        scroller.targetPosition = adapter?.itemCount ?: 0
        // The local copy lets the null check act as a smart cast on the mutable field; without a
        // layout manager nothing scrolls.
        val layoutManager = layoutManager ?: return
        layoutManager.startSmoothScroll(scroller)
    }

    /**
     * The SNAP_TO_START preference aligns position 0 with the top of the viewport.
     */
    fun scrollToStart() {
        val scroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        scroller.targetPosition = 0
        val layoutManager = layoutManager ?: return
        layoutManager.startSmoothScroll(scroller)
    }

    companion object

}
