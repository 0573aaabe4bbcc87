/*
 * Shows one wall post, or a lone video, photo or product turned into a post, with its comments in
 * a RecyclerView and a FlexInputFragment for writing new ones. Arguments fill the post, photo,
 * video and product fields in onCreate. onViewCreated maps a lone item to a post, binds a
 * PostAdapter and starts the comment and item loads. Server callbacks, nested or top-level and
 * each holding the fragment, then edit the adapter's items list in place and notify just the rows
 * they touched. The adapter must be bound before any load, since most methods return early while
 * adapter is null, and a product is fetched before its comments.
 */
package app.post.ui

import android.util.Log
import android.view.Menu
import android.view.View
import android.view.MenuInflater
import android.widget.Toast
import androidx.fragment.app.Fragment
import api.APIManager
import app.sticker.repo.StickersRepo
import app.vk.api.VKFave
import app.vk.api.VKPhotos
import app.vk.api.VideoApi
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.layoutPostTreeInContext
import app.vk.api.MarketApi
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentsLoadMore
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.VKApiProductGetResponse
import com.quavito.flexinput.fragment.FlexInputFragment
import kotlin.jvm.internal.Ref
import android.content.DialogInterface
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.sdk.api.model.VKApiOwner
import app.data.RealmDatabaseManager
import dialogs.DialogHelper
import input.EmojiSelectListener
import app.kontakt.extensions.applyCommentPadding
import app.kontakt.extensions.saveRecentEmoji
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.vk.api.WallApi
import com.alsarex.kontakt.model.Attachments
import com.quavito.flexinput.model.Attachment
import outgoing.OutgoingAttachments
import java.io.File
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.emoji.EmojiStickerPagerFragment
import app.kontakt.extensions.getPaidStickerPacks
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openTreeComments
import app.kontakt.extensions.showStickersPack
import app.util.AppUtils
import app.vk.api.LikesApi
import billing.FeatureFlags
import callbacks.InputListener
import callbacks.MediaListener
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.fragment.CommentMenuListener
import com.alsarex.kontakt.fragment.CommentSendCallback
import com.alsarex.kontakt.fragment.CommentsLoadHandler
import com.alsarex.kontakt.fragment.KeyboardHelper
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.CommentView
import com.bumptech.glide.Glide
import requests.UploadApi
import upload.UploadListener
import java.lang.ref.WeakReference
import app.kontakt.extensions.openVideoViewer
import com.alsarex.kontakt.model.ProgressItem
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import ui.callback.VideoListener

/**
 * The shared state is the four item fields plus the adapter's items list, which every callback
 * edits directly. There is no view before onViewCreated, so adapter is null then and most
 * adapter-based methods quietly return.
 */
class PostFragment : Fragment() {

    /**
     * Swaps a deleted-comment placeholder back for the row it wraps, the one deleteCommentById put
     * in it. A row of any other kind at index is left alone. The index comes from a lookup just
     * made by the caller, so the list must not shift in between.
     */
    private suspend fun restoreCommentCoroutine(adapter: PostAdapter, index: Int) {
        adapter.items[index].let {
            when (it) {
                is DeletedComment -> {
                    adapter.items[index] = it.comment
                    adapter.notifyItemChanged(index)
                }
                is DeletedSubComment -> {
                    adapter.items[index] = it.comment
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Bookmark request for a wall post, shaped as a no-argument function so addBookmarkCoroutine
     * can run it; a post with no access key sends an empty string.
     */
    class PostBookmarkRequest constructor(private val post: Post) :
        () -> Result<Boolean> {
        override fun invoke(): Result<Boolean> {
            return VKFave.addPost(post.owner_id, post.id, accessKey = post.access_key ?: "")
        }
    }

    /**
     * Video counterpart of PostBookmarkRequest; the video's access key is passed on as it is, null
     * included.
     */
    class VideoBookmarkRequest constructor(private val video: Video) :
        () -> Result<Boolean> {
        override fun invoke(): Result<Boolean> {
            return VKFave.addVideo(video.owner_id, video.id, accessKey = video.access_key)
        }
    }

    /**
     * Marks the video as bookmarked locally; its () -> Unit shape fits addBookmarkCoroutine's
     * successCallback, which runs only after the server answered true.
     */
    class SetVideoFavorite constructor(private val video: Video) :
        () -> Unit {
        override fun invoke(): Unit {
            video.isFavorite = true
        }
    }

    /**
     * Post counterpart of SetVideoFavorite, run the same way as a successCallback.
     */
    class SetPostFavorite constructor(private val post: Post) :
        () -> Unit {
        override fun invoke(): Unit {
            post.isFavorite = true
        }
    }

    /**
     * Runs the request inside the caller's coroutine and turns its result into feedback. A Failure
     * is logged and toasts not_removed; a Success of true toasts removed; a Success of false is
     * only logged. Any result other than Failure is cast to Success. Toasts are posted on the main
     * thread.
     */
    private suspend fun removeBookmarkCoroutine(request: () -> Result<Boolean>) {
        when (val result: Result<Boolean> = request.invoke()) {
            is Result.Failure -> {
                Log.d("PostFragment", "error while removing bookmark " + result.error)

                withContext(Dispatchers.Main) {
                    notRemovedToastCoroutine()
                }
            }
            else -> {
                result as Result.Success<Boolean>
                if (result.result) {

                    withContext(Dispatchers.Main) {
                        removedFromBookmarksCoroutine()
                    }
                } else {
                    Log.d("PostFragment", "Failed to remove from Bookmarks")
                }
            }
        }

    }

    /**
     * Same pattern for adding. On true, addBookmarkSuccessCoroutine toasts, swaps the menu items
     * and runs successCallback, all on the main thread; on false nothing changes but a log line.
     */
    private suspend fun addBookmarkCoroutine(request: () -> Result<Boolean>, successCallback: () -> Unit) {
        when (val result: Result<Boolean> = request.invoke()) {
            is Result.Failure -> {
                Log.d("PostFragment", "error while adding bookmark " + result.error)

                withContext(Dispatchers.Main) {
                    addBookmarkErrorCoroutine()
                }
            }
            else -> {
                result as Result.Success<Boolean>
                if (result.result) {

                    withContext(Dispatchers.Main) {
                        addBookmarkSuccessCoroutine(result.result, successCallback)
                    }
                } else {
                    Log.d("PostFragment", "Failed to add to Bookmarks")
                }
            }
        }

    }

    /**
     * Toasts go through the application context, so they can still show after the fragment is
     * detached; nothing is shown when App has no context.
     */
    private fun addBookmarkErrorCoroutine() {
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.not_added_to_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Picks the toast text from result, then hides the add item, shows the remove item and finally
     * runs successCallback.
     */
    private fun addBookmarkSuccessCoroutine(result: Boolean, successCallback: () -> Unit) {
        App.getAppContext()?.let { context ->
            val defaultMessage = if (result) {
                R.string.added_to_bookmarks
            } else {
                R.string.not_added_to_bookmarks
            }

            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }

        // optionsMenu is null until onCreateOptionsMenu stored it; then both item changes are
        // skipped, but successCallback still runs.
        this.optionsMenu?.findItem(R.id.menu_add_to_favourite)?.isVisible = false
        this.optionsMenu?.findItem(R.id.menu_remove_from_favourite)?.isVisible = true

        successCallback.invoke()
    }

    /**
     * Saves the sticker to the current user's recent list, then posts UpdateRecentStickersEvent
     * once the save returns, so subscribers can reload their recent stickers.
     */
    private suspend fun recentStickersUpdateCoroutine(ksticker: KSticker) {
        val repo = StickersRepo()
        repo.saveRecentSticker(ksticker, APIManager.getUserId())
        EventBus.getDefault().post(UpdateRecentStickersEvent())
    }

    /**
     * Failure toast for removing a bookmark, through the application context as the others are.
     */
    private fun notRemovedToastCoroutine() {
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.not_removed_from_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success toast for removing a bookmark.
     */
    private fun removedFromBookmarksCoroutine() {
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.removed_from_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A comment on its way to the server. tempComment is the local row shown meanwhile;
     * applyCommentUpdate matches it by identity and replaces it with the server's version. The
     * other values go to OutgoingAttachments. CommentDraft() holds no temp comment and only empty
     * lists.
     */
    class CommentDraft(
        val tempComment: Comment? = null,
        attachments: Attachments = Attachments(),
        videoFiles: List<File> = emptyList(),
        photoFiles: List<File> = emptyList(),
        docFiles: List<File> = emptyList(),
        videoAttachments: List<Attachment<*>> = emptyList(),
        photoAttachments: List<Attachment<*>> = emptyList(),
        docAttachments: List<Attachment<*>> = emptyList()
    ) : OutgoingAttachments(attachments, videoFiles, photoFiles, docFiles, videoAttachments, photoAttachments, docAttachments)

    /**
     * After a send, hands the server's first comment and the draft's temp row to updateComment,
     * with the draft's offset as index. An empty page or a failed request redraws the whole list
     * instead.
     */
    class FirstCommentCallback constructor(private val fragment: PostFragment, private val draft: CommentDraft) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(result: VKApiGetCommentsResponse) {
            if (result.items.size > 0) {
                fragment.updateComment(draft.tempComment, result.items.first(), draft.offset)
            } else {
                fragment.refreshAfterUpdate(true)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    /**
     * Reloads one existing comment. updateCommentAt builds it with an empty draft, so the new
     * version is matched by its id; an empty page or failure redraws the whole list.
     */
    class CommentAtIndexCallback constructor(private val fragment: PostFragment, private val draft: CommentDraft, private val index: Int) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(comments: VKApiGetCommentsResponse) {
            if ((comments.items.size > 0))
                fragment.updateComment(draft.tempComment, comments.items.first(), index)
            else
                fragment.refreshAfterUpdate(true)
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    /**
     * For a sent sticker there is no temp row (null draft), so the comment either replaces a row
     * with its id or is inserted.
     */
    class SendStickerCommentCallback constructor(private val fragment: PostFragment, private val index: Int) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(result: VKApiGetCommentsResponse) {
            if ((result.items.size > 0)) {
                fragment.updateComment(null, result.items.first(), index)
            } else {
                fragment.refreshAfterUpdate(true)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    /**
     * On true the post can be reopened but not closed again. setAttachments, given the fragment's
     * own current fields, rebuilds the menu and redraws row 0. False changes nothing. A failure
     * toasts the error text; once detached, context is null and nothing shows.
     */
    class CloseCommentsCallback constructor(private val mPost: Post, private val fragment: PostFragment) :
        VKApiCallback<Boolean> {
        override fun success(result: Boolean) {
            onCommentsClosed(result)
        }

        fun onCommentsClosed(result: Boolean) {
            if (result) {
                mPost.can_open_comments = true
                mPost.can_close_comments = false
                fragment.setAttachments(fragment.post, fragment.photo, fragment.video, fragment.product)

                val context = fragment.context
                if (null != context) {
                    Toast.makeText(context, R.string.post_comments_closed, Toast.LENGTH_SHORT).show()
                }
            }
        }


        override fun fail(error: VKApiExecutionException) {
            val context = fragment.context
            if (null != context) {
                Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Mirror of CloseCommentsCallback with the two flags swapped. The base class's onError runs
     * first; the toast then shows the exception's message or, without one, a generic text.
     */
    class OpenCommentsCallback constructor(private val post: Post, private val fragment: PostFragment) :
        APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            val context = fragment.context

            if (null != context) {
                val message = e?.message ?: context.getString(R.string.an_error_occurred)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            post.can_open_comments = false
            post.can_close_comments = true
            fragment.setAttachments(fragment.post, fragment.photo, fragment.video, fragment.product)

            val context = fragment.context

            if (null != context) {
                Toast.makeText(context, R.string.post_comments_opened, Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Lays out the post tree for width w and height h. activity and post are copied to locals
     * because both are mutable and cannot be smart-cast. Nothing happens while either is null.
     */
    private fun layoutPost(w: Int, h: Int) {
        val activity = activity
        val post = post
        if (activity != null && post != null) {
            post.layoutPostTreeInContext(activity, w, h)
        }
    }

    /**
     * Puts the server's comment into the list. First its padding is set, then it replaces the row
     * that stands for it, or a new row is inserted. isReply picks a SubComment wrapper over a
     * plain Comment row.
     */
    private suspend fun applyCommentUpdate(
        adapter: PostAdapter,
        tempComment: Comment?,
        commentId: Int,
        isReply: Boolean,
        comment: Comment,
        views: Int,
        votes: Int,
        context: FragmentActivity,
        score: Int
    ) {
        // Padding runs on IO. The list edits after it run back on the caller's dispatcher, the
        // main thread when called from updateComment's lifecycleScope.
        withContext(Dispatchers.IO) {
            updateCommentState(isReply, views, votes, comment, context, score)
        }

        val items = adapter.items
        // A row stands for the comment when it is the temp comment itself (by identity) or already
        // has the server id. With a null tempComment, only the id can match.
        val tempIndex = items.indexOfFirst { item ->
            (item is Comment && (tempComment === item || item.id == commentId)) ||
            (item is SubComment && (tempComment === item.comment || item.id == commentId))
        }

        if (tempIndex >= 0) {
            // Found: replaced in place, so its position and scroll stay put.
            val finalItem = if (isReply) SubComment(1, comment) else comment
            items[tempIndex] = finalItem
            adapter.notifyItemChanged(tempIndex)
        } else {
            // Not found: a reply goes after its parent and the parent's replies. For example, with
            // rows [C10, S11, S12, C20] a reply to 10 starts at index 1, skips 1 and 2, and is
            // inserted at 3, before C20.
            val insertPosition = if (isReply) {
                var parentIndex = -1
                for (i in items.indices) {
                    val item = items[i]
                    val matches = (item is Comment && item.id == comment.reply_to_comment) ||
                        (item is SubComment && item.id == comment.reply_to_comment)
                    if (matches) {
                        parentIndex = i + 1
                        // Moves past every reply row that follows the parent, whether it belongs
                        // to the parent or not.
                        while (parentIndex < items.size && items[parentIndex] is SubComment) {
                            parentIndex++
                        }
                        break
                    }
                }
                if (parentIndex >= 0) {
                    items.add(parentIndex, SubComment(1, comment))
                    adapter.notifyItemInserted(parentIndex)
                    parentIndex
                } else {
                    items.add(SubComment(1, comment))
                    adapter.notifyItemInserted(items.lastIndex)
                    items.lastIndex
                }
            } else {
                items.add(comment)
                adapter.notifyItemInserted(items.lastIndex)
                items.lastIndex
            }
            // Scrolls only after an insert; a replaced row is left where it is.
            layoutManager.scrollToPosition(insertPosition)
        }
    }

    /**
     * Fetches the product again by its ids and makes it the screen's post and row 0. loadLoneItem
     * calls it on IO, so every UI step switches to Main. productRef receives the fetched product.
     */
    private suspend fun refreshProduct(productRef: Ref.ObjectRef<Product>) {
        var product = productRef.element
        // Joined as owner_id_id; owner -5 and id 42 give "-5_42".
        val itemId = "${product.owner_id}_${product.id}"
        val result = MarketApi.getItemsById(listOf(itemId))

        when (result) {
            is Result.Success -> {
                val response = (result as Result.Success<VKApiProductGetResponse>).result
                val firstProduct = response.items.firstOrNull()
                // An empty answer toasts and returns, leaving product and post as they were.
                if (firstProduct == null) {
                    Log.d("PostFragment", "get product, empty product list")
                    withContext(Dispatchers.Main) {
                        App.getAppContext()?.let { ctx ->
                            Toast.makeText(ctx, ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }
                    return
                }
                product = firstProduct
                productRef.element = product
                // The field is set before mapping, so mapProduct's post and this.product share the
                // fetched product.
                setProduct(product)

                val adapter = adapter as? PostAdapter ?: return
                // The adapter's post is swapped as well, off the main thread, before row 0 is
                // touched.
                post = mapProduct(product)
                adapter.post = post!!

                withContext(Dispatchers.Main) {
                    // Row 0 becomes the product: an empty list or a non-product first row gets it
                    // inserted (notifyItemInserted), while an existing product row is replaced
                    // (notifyItemChanged).
                    var isFirstInsert = true
                    val items = adapter.items
                    if (items.isEmpty()) {
                        items.add(0, product)
                    } else if (items.firstOrNull() is Product) {
                        items[0] = product
                        isFirstInsert = false
                    } else {
                        items.add(0, product)
                    }

                    if (isFirstInsert) {
                        adapter.notifyItemInserted(0)
                    } else {
                        adapter.notifyItemChanged(0)
                    }
                    // onLoadComplete removes any loading row and rebuilds the menu; setBusy(true)
                    // then appends a fresh loading row for the comments loaded next.
                    onLoadComplete()
                    setBusy(true)
                }
            }
            is Result.Failure -> {
                val ex = result.exception
                // VK error 15: access denied
                if (ex != null && ex.code == 15) {
                    // Access denied: pendingScroll is flagged and the whole list becomes a single
                    // access-error row.
                    pendingScroll = true
                    val adapter = adapter as? PostAdapter ?: return
                    withContext(Dispatchers.Main) {
                        val items = adapter.items
                        items.clear()
                        items.add(PostAdapter.AccessErrorItem())

                        val ctx = context
                        val placeholder = ctx?.getString(R.string.post_comments_closed)
                        // The input's placeholder changes only when both the context and its
                        // string exist.
                        if (ctx != null && placeholder != null) {
                            inputFragment?.setPlaceholderText(false, placeholder)
                        }
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    Log.e("PostFragment", "get product error: ${result.error}")
                    withContext(Dispatchers.Main) {
                        App.getAppContext()?.let { ctx ->
                            Toast.makeText(ctx, ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Both failure kinds end the load, which drops the loading row and rebuilds the
                // menu.
                withContext(Dispatchers.Main) {
                    onLoadComplete()
                }
            }
        }
    }

    /**
     * Looked up in the child fragment manager on each access; null until setupInputFragment added
     * it.
     */
    internal val inputFragment: FlexInputFragment?
        get() = childFragmentManager.findFragmentById(R.id.flex_input) as? FlexInputFragment

    /**
     * Needs a PostAdapter and an attached activity, otherwise nothing happens. A reply's padding
     * width is the screen width less the second-level left padding; with width 1080 and a padding
     * of 96 that is 984, while top-level comments get the full 1080. reply_to_comment 0 means a
     * top-level comment.
     */
    internal fun updateComment(draft: Comment?, comment: Comment, index: Int) {
        val adapter = adapter as? PostAdapter ?: return
        val activity = activity ?: return
        val photoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val width = resources.displayMetrics.widthPixels
        lifecycleScope.launch {
            applyCommentUpdate(adapter, draft, comment.id, comment.reply_to_comment != 0, comment,
                (width - resources.getDimension(R.dimen.comment_2level_padding_left)).toInt(), width, activity, photoHeight)
        }
    }

    /**
     * Only a full refresh is done; false does nothing.
     */
    internal fun refreshAfterUpdate(full: Boolean) {
        if (full) adapter?.notifyDataSetChanged()
    }

    /**
     * Stores all four items, rebuilds the options menu and redraws row 0 when the list is not
     * empty.
     */
    internal fun setAttachments(post: Post?, photo: Photo?, video: Video?, product: Product?) {
        this.post = post
        this.photo = photo
        this.video = video
        this.product = product
        activity?.invalidateOptionsMenu()
        if ((adapter?.itemCount ?: 0) > 0) adapter?.notifyItemChanged(0)
    }

    /**
     * Reloads the comment only when a Comment or SubComment row has its id; otherwise nothing is
     * requested.
     */
    internal fun updateCommentAt(commentId: Int) {
        val adapter = adapter as? PostAdapter ?: return
        val index = adapter.items.indexOfFirst { (it is Comment && it.id == commentId) || (it is SubComment && it.id == commentId) }
        if (index < 0) return
        loadPostAt(commentId, CommentAtIndexCallback(this, CommentDraft(), index))
    }

    /**
     * Shows a lone video as the screen's post: a post of type video whose one attachment is the
     * video and whose counters are the video's, so its row plays it, likes it and lists its
     * comments as a post's.
     */
    internal fun mapVideo(video: Video) {
        showItemPost(itemPost("video", video.owner_id, video.id, video.owner, video.date, video.access_key).apply {
            // Title and description joined by a newline with empty parts dropped; title "A" and a
            // null description give "A".
            text = listOf(video.title, video.description).filter { !it.isNullOrEmpty() }.joinToString("\n")
            likes_count = video.likes
            user_likes = video.user_likes
            comments_count = video.comments
            can_post_comment = video.can_comment
            reposts_count = video.reposts_count
            user_reposted = video.user_reposted
            isFavorite = video.isFavorite
            // The video goes both into videos and into vkAttachments.
            videos.add(video)
            vkAttachments.add(video)
        })
    }

    /** Shows a lone photo as the screen's post, as mapVideo does a video. */
    internal fun mapPhoto(photo: Photo) {
        showItemPost(itemPost("photo", photo.owner_id, photo.id, photo.owner, photo.date, photo.access_key).apply {
            text = photo.text ?: ""
            likes_count = photo.likes
            user_likes = photo.user_likes
            comments_count = photo.comments
            can_post_comment = photo.can_comment
            reposts_count = photo.reposts
            user_reposted = photo.user_reposted
            photos.add(photo)
            vkAttachments.add(photo)
        })
    }

    /** A post of [type] standing for the item [id] of [ownerId] (its comments and likes are the item's). */
    private fun itemPost(type: String, ownerId: Int, id: Int, owner: VKApiOwner?, date: Long, accessKey: String?) = Post().apply {
        post_type = type
        type_string = type
        owner_id = ownerId
        from_id = ownerId
        to_id = ownerId
        // The item's id is kept in iid; owner_id, from_id and to_id are all the item's owner.
        iid = id
        this.owner = owner
        from = owner
        this.date = date
        access_key = accessKey
    }

    /** The item's type when this is the post that mapVideo, mapPhoto or mapProduct made of a lone item, else null. */
    private fun Post.loneItemType() = post_type?.takeIf { it == "video" || it == "photo" || it == "market" }

    /** The item's post becomes the screen's and the adapter's post, laid out for the screen's width. */
    private fun showItemPost(post: Post) {
        // resources needs an attached fragment, so the layout is skipped before attach; the
        // adapter's post is swapped either way.
        this.post = post
        if (isAdded) layoutPost(resources.displayMetrics.widthPixels, resources.getDimensionPixelSize(R.dimen.desired_photo_height))
        (adapter as? PostAdapter)?.post = post
    }

    /**
     * Builds an UpdateCommentCoroutine and runs it at once on the caller's thread; a reply gets
     * views as its width, a top-level comment votes.
     */
    private fun updateCommentState(
        isReply: Boolean,
        views: Int,
        votes: Int,
        comment: Comment,
        context: FragmentActivity,
        score: Int
    ): Unit = UpdateCommentCoroutine(isReply, views, votes, comment, context, score)()

    /** A product's post: the product is its row's content, its comments and likes the product's (type market). */
    private fun mapProduct(product: Product): Post = itemPost("market", product.owner_id, product.id, null, product.date, null).apply {
        this.product = product
        // Negative counts are clamped, -1 becomes 0; the 0/1 flags become booleans, and anything
        // but 1 reads as false.
        likes_count = maxOf(product.likes_count, 0)
        user_likes = product.user_likes == 1
        reposts_count = maxOf(product.reposts_count, 0)
        can_post_comment = product.can_comment == 1
        isFavorite = product.isFavorite
    }

    /** Sets the screen's product; refreshProduct calls it off the main thread and rebuilds the menu and the row itself. */
    private fun setProduct(product: Product?) {
        this.product = product
    }

    /** While busy, the list ends in the adapter's loading row. */
    private fun setBusy(busy: Boolean) {
        // Keeps at most one ProgressItem: setBusy(true) twice adds one row, setBusy(false) with
        // none does nothing.
        val adapter = adapter as? PostAdapter ?: return
        val index = adapter.items.indexOfFirst { it is ProgressItem }
        if (busy && index < 0) {
            adapter.items.add(ProgressItem(null))
            adapter.notifyItemInserted(adapter.items.lastIndex)
        } else if (!busy && index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /** A load of the screen's item has ended: the loading row goes and the menu is built for what is shown. */
    fun onLoadComplete() {
        setBusy(false)
        activity?.invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field stays null and onViewCreated later returns without an
        // adapter.
        arguments?.let { args ->
            post = args.getParcelable(PostActivity.POST_TO_DISPLAY)
            photo = args.getParcelable(PostActivity.PHOTO_TO_DISPLAY)
            video = args.getParcelable(PostActivity.VIDEO_TO_DISPLAY)
            product = args.getParcelable(PostActivity.PRODUCT_TO_DISPLAY)
            // A target comment handed in by the feed sets isIgnoreRefresh.
            targetComment = args.getParcelable("com.alsarex.kontakt.adapter.FeedPostAdapter.comment")
            isIgnoreRefresh = targetComment != null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_post, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.run {
            // The layout's toolbar becomes the action bar with an up arrow, only when hosted by an
            // AppCompatActivity.
            setSupportActionBar(view.findViewById(R.id.toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // A lone video, photo or product is shown as a post of its own
        if (post == null) video?.let(::mapVideo) ?: photo?.let(::mapPhoto) ?: product?.let { post = mapProduct(it) }
        // A video wins over a photo and a photo over a product. With no post after this, the
        // screen has no adapter and adapter-based calls return early.
        val post = post ?: return
        // The layout manager is set before the adapter; the private layoutManager getter asserts
        // it is there.
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter holds its listeners weakly, while this fragment keeps them in its own
        // fields, so they live exactly as long as the fragment.
        bindAdapter(PostAdapter(post, Glide.with(this)).apply {
            linkListener = WeakReference(this@PostFragment.videoListener)
            commentListener = WeakReference(this@PostFragment.commentListener)
            loadMoreListener = WeakReference(this@PostFragment.loadMoreListener)
            commentActionListener = WeakReference(this@PostFragment.commentEventListener)
        })
        // The input is set up before the first load, so sends and stickers have a post to go to.
        setupInputFragment()
        // a product's comments follow its row (loadLoneItem)
        if (product == null) loadComments(true)
        loadLoneItem()
    }

    /**
     * A lone video or photo handed with its ids alone (no date: it never came from the server) is
     * loaded by its ids and shown whole as the screen's post; a product is loaded (refreshProduct
     * puts its row first), then its comments.
     */
    private fun loadLoneItem() {
        // Returns Unit explicitly so the lambda matches fail's Unit return.
        val onError = { _: VKApiExecutionException -> context?.let { Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show() }; Unit }
        // Only items with date 0 are fetched; a video or photo with a date is shown as handed.
        val video = video?.takeIf { it.date == 0L }
        val photo = photo?.takeIf { it.date == 0L }
        // A video is fetched first; a photo only when there is no such video; a product only when
        // neither is.
        if (video != null) VideoApi.getVideoById(video, callback = object : VKApiCallback<VKApiExtendedVideosResponse> {
            override fun success(result: VKApiExtendedVideosResponse) {
                // The fetched video becomes the post (mapVideo), then this.video; setAttachments
                // rebuilds the menu and redraws row 0.
                result.items.firstOrNull()?.let { mapVideo(it); setAttachments(post, this@PostFragment.photo, it, product) }
            }
            override fun fail(error: VKApiExecutionException) = onError(error)
        })
        else if (photo != null) VKPhotos.getPhotosByIds(listOf(photo.toGetByIdString()), callback = object : VKApiCallback<VKApiPhotoArrayResponse> {
            override fun success(result: VKApiPhotoArrayResponse) {
                result.firstOrNull()?.let { mapPhoto(it); setAttachments(post, it, this@PostFragment.video, product) }
            }
            override fun fail(error: VKApiExecutionException) = onError(error)
        })
        else product?.let {
            // The product fetch runs on IO; its comments are asked for afterwards on the main
            // thread, whether the fetch worked or not.
            lifecycleScope.launch(Dispatchers.IO) {
                refreshProduct(Ref.ObjectRef<Product>().apply { element = it })
                withContext(Dispatchers.Main) { loadComments(true) }
            }
        }
    }

    /**
     * Loads the post's comments, newest first from the server and shown oldest first; a later page
     * starts after the oldest comment shown (selectedId).
     */
    internal fun loadComments(refresh: Boolean) {
        // Without a post nothing is loaded.
        val post = post ?: return
        val handler = CommentsLoadHandler(this, adapter as? PostAdapter, refresh)
        val onError = { error: VKApiExecutionException ->
            context?.let { Toast.makeText(it, error.message ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
            // the product's loading row goes with a failed load too
            onLoadComplete()
        }
        val type = post.loneItemType()
        if (type != null) {
            // A lone item's comments come as one plain page, handed on as the wall's page
            val adapter = adapter as? PostAdapter ?: return
            // A refresh starts with no start comment and offset 0; a later page starts at
            // selectedId with an offset of 1 from it. Each page asks for 50 comments.
            APIManager.getComments(type, post.owner_id, post.id, if (refresh) null else selectedId, if (refresh) 0 else 1, 50, accessKey = post.access_key,
                callback = LoadCommentsCallback({ page ->
                    page as VKApiGetCommentsResponse
                    // a product's row stands where the handler keeps the post's
                    if (adapter.items.firstOrNull() is Product) adapter.items[0] = post
                    // The plain page is rewrapped as a tree response, with items and count copied,
                    // so the same handler serves walls and lone items.
                    handler.handleResponse(WallTreeCommentsResponse().apply { items = page.items; count = page.count })
                    // Row 0 is set back to the product after the handler ran, and the whole list
                    // is redrawn.
                    post.product?.takeIf { adapter.items.firstOrNull() is Post }?.let { adapter.items[0] = it; adapter.notifyDataSetChanged() }
                }, this, adapter, onError))
            return
        }
        // Wall posts use the tree endpoint directly, with the same paging values.
        WallApi.getComments(post.owner_id, post.id, if (refresh) null else selectedId, offset = if (refresh) 0 else 1, count = 50,
            callback = WallCommentsCallback(handler::handleResponse, adapter as? PostAdapter, this, onError))
    }

    /**
     * Without a context nothing is set up.
     */
    private fun setupInputFragment() {
        val context = context ?: return
        var input = inputFragment
        if (input == null) {
            input = FlexInputFragment()
            // commitNow attaches the new input at once, so the calls below work on an added
            // fragment.
            childFragmentManager.beginTransaction().add(R.id.flex_input, input).commitNow()
        }
        input.setAccentColor(context.getSelectedColor())
        input.setMessageSender(editorSubmitListener)
        input.setMediaListener(stickerListener)
        input.setInputController(KeyboardHelper(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager, this))
        // The emoji and sticker pager is attached only while the add-content dialog is hidden; its
        // sticker listener is the input's own upload callback.
        if (input.isAddContentDialogHidden()) {
            val emojiStickerPagerFragment = EmojiStickerPagerFragment()
            emojiStickerPagerFragment.sendListener = WeakReference(stickerListener)
            emojiStickerPagerFragment.stickerListener = WeakReference(input.getUploadCallback())
            emojiStickerPagerFragment.flexInput = input
            emojiStickerPagerFragment.arguments = Bundle().apply { putString("recipient_sex", "both") }
            input.setAddContentFragment(emojiStickerPagerFragment)
        }
    }

    /**
     * Sends the input's text as a new comment (a reply when a comment's reply was picked), or saves
     * it into the comment being edited.
     */
    private val editorSubmitListener = InputListener { data, _, isEdit, targetId, replyTo, uploadListener ->
        val post = post ?: return@InputListener true
        // The typed text is trimmed before it is sent or saved.
        val text = data.toString().trim()
        if (isEdit) {
            APIManager.editComment(post.owner_id, targetId, text, null, post.post_type, object : APIManager.ActionCallback() {
                override fun onSuccess() {
                    // After an edit is saved, the comment is fetched again so its row shows the
                    // server's text.
                    uploadListener.onSuccess()
                    updateCommentAt(targetId)
                }

                override fun onError(e: VKApiExecutionException?) {
                    super.onError(e)
                    uploadListener.onError()
                    context?.let { Toast.makeText(it, e?.message ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                }
            })
        } else {
            // A replyTo of 0 means no reply and is sent as null.
            APIManager.sendComment(text, null, post.id, post.owner_id, replyTo.takeIf { it != 0 }, post.post_type,
                accessKey = post.access_key, callback = CommentSendCallback(this, null, uploadListener, text))
        }
        // The listener answers true in every path, also when there is no post.
        true
    }

    private val stickerListener: MediaListener = object : MediaListener {
        override fun onMediaClick(view: View, position: Int, item: Any?, extra: Any?, uploadListener: UploadListener?) {
            // Items that are not stickers, or a screen without a post, are ignored.
            val sticker = item as? KSticker ?: return
            val post = post ?: return
            val packs = context?.getPaidStickerPacks() ?: emptyList()
            // As in a topic's comments: VK stickers and owned packs are sent, others show their pack.
            if (!sticker.isVk && !FeatureFlags.isEnabled() && !packs.contains(sticker.packId)) {
                // A sticker that is not sent opens its pack, and only when extra is a
                // KStickersPack.
                val pack = extra as? KStickersPack ?: return
                showStickersPack(pack, childFragmentManager)
                return
            }
            // The upload listener is told 0 progress before anything is sent.
            uploadListener?.onProgress(0F)
            if (!sticker.isVk) {
                lifecycleScope.launch {
                    val attachments = Attachments()
                    // Non-VK stickers are uploaded on IO first; a failed upload reports an error
                    // and sends nothing.
                    if (withContext(Dispatchers.IO) { UploadApi.uploadSticker(sticker, attachments) }) {
                        APIManager.sendComment(null, attachments, post.id, post.owner_id, null, post.post_type,
                            accessKey = post.access_key, callback = CommentSendCallback(this@PostFragment, null, uploadListener, null))
                    } else {
                        uploadListener?.onError()
                    }
                }
                return
            }
            // VK stickers are sent by id; the result is the new comment's id.
            APIManager.sendCommentSticker(sticker.id, post.id, null, post.post_type, ownerId = post.owner_id, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    uploadListener?.onSuccess()
                    // The recent-sticker save runs in its own IO scope, not tied to this
                    // fragment's lifecycle.
                    CoroutineScope(Dispatchers.IO).launch { recentStickersUpdateCoroutine(sticker) }
                    // The new comment is fetched, with the current item count as its index.
                    loadPostAt(result, SendStickerCommentCallback(this@PostFragment, (adapter?.itemCount ?: 0)))
                }

                override fun fail(error: VKApiExecutionException) {
                    uploadListener?.onError()
                    context?.let { Toast.makeText(it, error.message ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    private val videoListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) = openVideoViewer(video)
    }

    private val loadMoreListener = object : PostAdapter.LoadMoreListener {
        override fun onLoadMore() {
            loadComments(false)
        }
    }

    private val commentListener = object : CommentView.CommentActionListener {
        override fun onMoreClick(view: View, comment: Comment, moreFlag: Boolean, photoColumns: Int) {
            val post = post ?: return
            PopupMenu(view.context, view).apply {
                inflate(R.menu.comment_menu)
                // Edit shows only for the user's own comment, no older than 86400 seconds and not
                // sticker-only; a comment 25 hours old has no edit item.
                menu.findItem(R.id.more_edit)?.isVisible = comment.from_id == APIManager.getUserId() && !AppUtils.isOlderThanSeconds(comment.date, 86400L) && !comment.containsOnlySticker()
                // Delete shows for the user's own comments and for any comment under the user's
                // own item.
                menu.findItem(R.id.more_delete)?.isVisible = comment.from_id == APIManager.getUserId() || post.owner_id == APIManager.getUserId()
                // A post without a type is handled as "post".
                setOnMenuItemClickListener(CommentMenuListener(this@PostFragment, comment, post.owner_id, post.post_type ?: "post"))
            }.show()
        }

        override fun onReplyClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?) {
            // The reply preview shows a user's first name, a group's name, or an empty name.
            val name = (comment.from as? User)?.first_name ?: (comment.from as? Group)?.name ?: ""
            inputFragment?.setReplyPreview(view, "", name, comment.text, comment.id, post?.owner_id ?: 0, post?.post_type)
        }

        override fun onLikeClick(view: View, comment: Comment, threadLevel: Int, extendedAttribute: String?) {
            val post = post ?: return
            // Sends the opposite of the current like state: a liked comment gets its like removed.
            // Comments still sending or failed only show a toast.
            if (!comment.isSending && !comment.isFailedSending) {
                LikesApi.addOrDeleteLike(!comment.user_likes, post.post_type, true, comment.id, post.owner_id, "", CommentLikeCallback(comment, this@PostFragment))
            } else {
                Toast.makeText(context, R.string.comment_cant_like, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val commentEventListener = object : PostAdapter.CommentEventListener {
        override fun onCommentRestore(view: View, comment: Comment) = restoreComment(comment.id)

        override fun onSubCommentRestore(view: View, comment: SubComment) = restoreComment(comment.id)

        // Loading more of a thread and tapping its input both open the thread screen for that
        // comment.
        override fun onTreeLoadMore(view: View, comment: Comment) {
            view.context.openTreeComments(comment, post)
        }

        override fun onInputClick(view: View, comment: Comment) {
            view.context.openTreeComments(comment, post)
        }
    }

    /**
     * Restores on the server first; on success the placeholder row is swapped back on the main
     * thread. A failure goes only to the base class's onError.
     */
    private fun restoreComment(commentId: Int) {
        val post = post ?: return
        APIManager.restoreComment(post.post_type ?: "post", post.owner_id, commentId, object : APIManager.ActionCallback() {
            override fun onSuccess() {
                val adapter = adapter as? PostAdapter ?: return
                val index = adapter.items.indexOfFirst { (it is DeletedComment && it.comment.id == commentId) || (it is DeletedSubComment && it.comment.id == commentId) }
                if (index >= 0) lifecycleScope.launch { restoreCommentCoroutine(adapter, index) }
            }
        })
    }

    /**
     * Set when refreshProduct hit an access error.
     */
    internal var pendingScroll: Boolean = false

    /**
     * Start comment id for the next page of comments.
     */
    internal var selectedId: Int = 0

    internal var targetComment: Comment? = null

    /**
     * True when onCreate received a target comment.
     */
    internal var isIgnoreRefresh: Boolean = false

    /**
     * Setting a comment puts the input into edit mode with that comment's id and text; setting
     * null only clears the field.
     */
    internal var comment: Comment? = null
        set(value) {
            field = value
            value?.let {
                inputFragment?.enterRecordMode(it.id)
                inputFragment?.setInputText(it.text)
            }
        }

    /**
     * requireView throws once the view is gone, unlike the nullable adapter getter.
     */
    internal val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.recyclerView)

    /**
     * Only the first adapter is bound; later calls leave it in place.
     */
    internal fun bindAdapter(adapter: PostAdapter) {
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }
    }

    /**
     * Removes the first load-more row, if there is one.
     */
    internal fun removeLoadMoreRow(adapter: PostAdapter) {
        val index = adapter.items.indexOfFirst { it is CommentsLoadMore }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Shows or hides the layout's android.R.id.empty view when it exists.
     */
    internal fun setEmptyState(visible: Boolean) {
        view?.findViewById<View>(android.R.id.empty)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Finds the row by identity with the given object, stores the server id on it and redraws only
     * the first match.
     */
    internal fun runCommentTask(comment: Comment?, adapter: PostAdapter, commentId: Int) {
        for (i in adapter.items.indices) {
            val item = adapter.items[i]
            if ((item is Comment && item === comment) || (item is SubComment && item.comment === comment)) {
                comment?.commentId = commentId
                adapter.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * A lone item's comment is asked for as a one-comment page starting at commentId; a wall
     * comment by id, with owner 0 when there is no post.
     */
    internal fun loadPostAt(commentId: Int, callback: VKApiCallback<VKApiGetCommentsResponse>) {
        val post = post
        // A lone item's comment comes as the one-comment page that starts at it (the API has no single comment of these)
        val type = post?.loneItemType()
        if (post != null && type != null)
            APIManager.getComments(type, post.owner_id, post.id, commentId, 0, 1, accessKey = post.access_key, callback = callback)
        else WallApi.getCommentAsync(post?.owner_id ?: 0, commentId, callback)
    }

    /**
     * Unknown ids are ignored. The row is wrapped in place, so restoreCommentCoroutine can unwrap
     * it at the same position.
     */
    internal fun deleteCommentById(commentId: Int) {
        val adapter = adapter as? PostAdapter ?: return
        val index = adapter.items.indexOfFirst { (it is Comment && it.id == commentId) || (it is SubComment && it.id == commentId) }
        if (index < 0) return
        val item = adapter.items[index]
        // A SubComment becomes a DeletedSubComment and any other row is cast to Comment.
        adapter.items[index] = if (item is SubComment) DeletedSubComment(item) else DeletedComment(item as Comment)
        adapter.notifyItemChanged(index)
    }

    /**
     * Back handling: an open add-content panel is closed first; only otherwise does the activity
     * finish.
     */
    fun finishLoading() {
        val inputFragment = inputFragment
        if (inputFragment != null && inputFragment.isAddContentVisible()) {
            inputFragment.hideAddContent()
        } else {
            activity?.finish()
        }
    }

    /**
     * Null while there is no view.
     */
    internal val adapter: RecyclerView.Adapter<*>?
        get() = view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter

    internal var post: Post? = null

    internal var photo: Photo? = null

    internal var video: Video? = null

    internal var product: Product? = null

    /**
     * Stored by onCreateOptionsMenu so the bookmark code can switch menu items.
     */
    internal var optionsMenu: Menu? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        optionsMenu = menu
    }

    /**
     * Asserted non-null; onViewCreated sets it before any load.
     */
    private val layoutManager: RecyclerView.LayoutManager
        get() = recyclerView.layoutManager!!
}

/**
 * After a like or unlike, takes the new count from the server, flips user_likes and redraws the
 * comment's row.
 */
class CommentLikeCallback(private val comment: Comment, private val fragment: PostFragment) : VKApiCallback<VKApiLikesResponse> {
    override fun success(result: VKApiLikesResponse) {
        comment.likes = result.likes
        comment.user_likes = !comment.user_likes
        comment.can_like = true

        if (fragment.adapter != null && fragment.adapter is PostAdapter) {
            val adapter = fragment.adapter as PostAdapter
            var isAdded = false
            // The first item with this id decides whether it is shown as a top-level comment or as a reply
            val pos = adapter.items.indexOfFirst {
                if (it is Comment && it.id == comment.id) {
                    true
                } else if (it is SubComment && it.id == comment.id) {
                    isAdded = true
                    true
                } else {
                    false
                }
            }
            if (pos >= 0) {
                // A reply row is rewrapped as SubComment(0, comment), a top-level row gets the
                // comment itself.
                adapter.items[pos] = if (isAdded) {
                    SubComment(0, comment)
                } else {
                    comment
                }

                adapter.notifyItemChanged(pos)
            }
        }

    }

    /**
     * A failure only toasts, and only while attached; the comment's state is left as it was.
     */
    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * After a comment action, reloads that comment from the server.
 */
class CommentActionCallback(private val fragment: PostFragment, private val comment: Comment) : VKApiCallback<Boolean> {
    override fun success(result: Boolean) {
        reloadComment(result)
    }

    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reloads whatever the result, as long as the adapter is a PostAdapter.
     */
    fun reloadComment(result: Boolean) {
        if (fragment.adapter is PostAdapter) {
            fragment.updateCommentAt(comment.id)
        }
    }
}

/**
 * Fills in the owner each comment replies to. Only rows with reply_to_user set and no replyToUser
 * yet are touched, so calling it again changes only unresolved rows.
 */
class LoadReplyUsersCallback(private val adapter: PostAdapter) : VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        for (pos in 0 until adapter.items.size) {
            if (adapter.items[pos] is Comment &&
                (adapter.items[pos] as Comment).reply_to_user != 0 &&
                (adapter.items[pos] as Comment).replyToUser == null
            ) {
                val comment = adapter.items[pos] as Comment
                // Positive ids are users, negative ids are groups
                comment.replyToUser = if ((adapter.items[pos] as Comment).reply_to_user > 0) {
                    result.users.get(comment.reply_to_user) as VKApiOwner?
                } else if ((adapter.items[pos] as Comment).reply_to_user < 0) {
                    // A negative id is looked up under its absolute value: -77 reads groups[77].
                    result.groups.get(-comment.reply_to_user) as VKApiOwner?
                } else {
                    null
                }

                adapter.notifyItemChanged(pos)
            } else if (adapter.items[pos] is SubComment) {
                if ((adapter.items[pos] as SubComment).comment.reply_to_user != 0 &&
                    (adapter.items[pos] as SubComment).comment.replyToUser == null
                ) {
                    val comment = (adapter.items[pos] as SubComment).comment
                    comment.replyToUser = if ((adapter.items[pos] as SubComment).comment.reply_to_user > 0) {
                        result.users.get((adapter.items[pos] as SubComment).comment.reply_to_user) as VKApiOwner?
                    } else if ((adapter.items[pos] as SubComment).comment.reply_to_user < 0) {
                        result.groups
                                .get(-(adapter.items[pos] as SubComment).comment.reply_to_user) as VKApiOwner?
                    } else {
                        null
                    }

                    adapter.notifyItemChanged(pos)
                }
            }
        }
    }

    /**
     * A failure is ignored; unresolved rows stay without an owner.
     */
    override fun fail(error: VKApiExecutionException) {

    }
}

/**
 * After a repost, dismisses the dialog and toasts; counters are updated only when the adapter is a
 * FeedPostAdapter.
 */
class RepostPostCallback(private val dialog: DialogInterface, private val fragment: PostFragment) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()

        if (fragment.context != null) {
            Toast.makeText(fragment.context, R.string.wall_post_reposted, Toast.LENGTH_SHORT).show()
        }

        if (fragment.adapter is FeedPostAdapter<*>) {
            fragment.post?.reposts_count = result.repostCount
            fragment.post?.likes_count = result.likesCount

            // Row 0 is redrawn only when the list has items.
            if ((fragment.adapter?.itemCount ?: 0) > 0) {
                fragment.adapter?.notifyItemChanged(0)
            }
        }
    }

    /**
     * On failure the dialog stays open and the error message is toasted.
     */
    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.message, Toast.LENGTH_SHORT).show()
        }
    }
}

class RepostPostListener(private val post: Post, private val group: Group, val fragment: PostFragment) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The post's attachment string is reposted with the typed text to the chosen group; the
        // dialog closes only on success.
        WallApi.repost(post.toAttachmentString().toString(), text, group.id, callback = RepostPostCallback(dialog, fragment))
    }
}

class ComplaintCallback(private val fragment: PostFragment) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)

        if (fragment.context != null) {
            // The toast shows the exception text, or a generic message when there is none.
            val msg = if (e != null) e.toString() else fragment.context?.getString(R.string.an_error_occurred)
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, fragment.getString(R.string.complained), Toast.LENGTH_SHORT).show()
        }
    }
}

class UpdateCollageAction(private val adapter: PostAdapter) {
    operator fun invoke() {
        // Redraws the whole list.
        adapter.notifyDataSetChanged()
    }
}

/**
 * After a repost of a video, copies the new counts onto the video, remaps it as the screen's post
 * and redraws row 0.
 */
class RepostVideoCallback(private val dialog: DialogInterface, private val fragment: PostFragment) : VKApiCallback<VKApiRepostResponse> {
    override fun success(result: VKApiRepostResponse) {
        dialog.dismiss()

        fragment.video?.reposts_count = result.repostCount
        fragment.video?.likes = result.likesCount

        // mapVideo carries the new counts into the post the row shows.
        fragment.video?.let { fragment.mapVideo(it) }

        if ((fragment.adapter?.itemCount ?: 0) > 0) {
            fragment.adapter?.notifyItemChanged(0)
        }

        if (fragment.context != null) {
            Toast.makeText(fragment.context, R.string.wall_video_reposted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On failure the dialog stays open and the error text is toasted.
     */
    override fun fail(error: VKApiExecutionException) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}

class RepostVideoListener(private val video: Video, private val group: Group, val fragment: PostFragment) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The video's attachment string is reposted to the chosen group with the typed text.
        WallApi.repost(video.toAttachmentString().toString(), text, group.id, callback = RepostVideoCallback(dialog, fragment))
    }
}

/**
 * Sets a comment's padding from one of two widths; it runs on whatever thread calls it.
 */
class UpdateCommentCoroutine(
    private val shouldUpdate: Boolean,
    private val old: Int,
    private val new: Int,
    private val comment: Comment,
    private val activity: FragmentActivity,
    private val bubble: Int
) {
    operator fun invoke() {
        // shouldUpdate chooses old, otherwise new; updateComment passes the reply width as old and
        // the full width as new.
        val extra = if (shouldUpdate) old else new
        comment.applyCommentPadding(activity, extra, bubble)
    }
}

class EmojiSelectHandler : EmojiSelectListener {
    override fun onEmojiSelected(emoji: String) {
        // Launched in its own IO scope, not tied to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // The Realm transaction is started from the main thread and saves the emoji under
                // the current user's id; the outcome is only logged.
                RealmDatabaseManager.runTransaction(
                    { realm ->
                        realm.saveRecentEmoji(emoji, APIManager.getUserId())
                    },
                    { Log.i("PostFragment", "Success mEmojiListener") },
                    { Log.e("PostFragment", "Error mEmojiListener") }
                )
            }
            // Posted after runTransaction has returned, so listeners reload their recent emoji.
            EventBus.getDefault().post(UpdateRecentEmojiEvent())
        }
    }
}
