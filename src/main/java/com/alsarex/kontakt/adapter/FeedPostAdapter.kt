/*
 * An abstract RecyclerView adapter that shows a generic list of feed items followed by one footer
 * row, which is a spinner, an empty message or an all-loaded message depending on the loading and
 * emptyVisible flags. It implements PostView.PostListener, and each PostView created in
 * onCreateViewHolder reports header, footer and body clicks back here through a weak reference.
 * The adapter turns those clicks into activity launches, popup menus and API requests. Nested
 * callback classes receive the request results: they show toasts and flip flags on the shared Post
 * objects, so menus built later offer the opposite action. For hide, delete or feed-ban they also
 * remove posts from items and refresh the whole list. Bookmark changes run as coroutines on the IO
 * dispatcher and switch to the main dispatcher for toasts and menu updates; onBindViewHolder here
 * fills only footer rows, while post and comment rows are filled through the holders' bind
 * methods.
 */
package com.alsarex.kontakt.adapter

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import ui.callback.AttachmentListener
import ui.callback.ResultCallback
import ui.callback.VideoListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.PostFooterView
import com.alsarex.kontakt.ui.view.PostHeaderView
import com.alsarex.kontakt.ui.view.PostView
import com.bumptech.glide.RequestManager
import dialogs.DialogHelper
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openTopicInGroup
import app.kontakt.extensions.openUrl
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.startRepostActivity
import app.kontakt.extensions.openLikesReposts
import app.kontakt.extensions.openLikesForObject
import app.kontakt.extensions.startActivityWithParcelables
import app.kontakt.extensions.startEditPostActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.res.MentionsParser
import viewholder.PostViewHolderBase
import viewholder.ViewHolderBase
import app.vk.api.LikesApi
import app.vk.api.NewsfeedApi
import app.vk.api.WallApi
import android.util.Log
import android.view.MenuItem
import com.alsarex.kontakt.App
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import kotlinx.coroutines.withContext
import ui.callback.Result
import app.vk.api.VKFave

/**
 * T is left open so the list may mix Post with other item kinds; every method here that looks for
 * posts checks with is or as? and skips other items. glide is passed to each post and comment
 * holder for image loading.
 */
abstract class FeedPostAdapter<T>(
    var glide: RequestManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    PostView.PostListener {
    /**
     * Data rows in display order; getItemCount adds one footer row after them. The callbacks below
     * edit this list in place and then call notifyDataSetChanged, so whoever else replaces or
     * edits it must notify the adapter too.
     */
    var items: MutableList<T> = ArrayList()
    /**
     * Chooses the footer when loading is false: true gives the empty-message row (type 8), false
     * gives the all-data-loaded row (type 100).
     */
    var emptyVisible: Boolean = true
    /**
     * Takes precedence over emptyVisible: while true the footer row is the spinner. Setting it
     * does not notify the RecyclerView by itself.
     */
    var loading: Boolean = false
    /**
     * When true, both the empty and the all-loaded footers show the loading-rejected text instead
     * of their normal message; only onBindViewHolder reads it.
     */
    private var loadFailed: Boolean = false
    /**
     * Held weakly so the adapter does not keep the receiver alive; once it is collected, the
     * publish-in-group share item does nothing.
     */
    var groupListener: WeakReference<GroupSelectListener>? = null
    /**
     * Told about bookmark changes: onSuccess with the post after it is added, onError with the
     * post after it is removed. The calls are skipped when the reference is empty or collected.
     */
    var contentListener: WeakReference<ResultCallback>? = null
    /**
     * Decides whether the ignore item appears in both the post menu and the photo menu; it is read
     * each time a menu is built.
     */
    private var showIgnore: Boolean = false
    val itemIds: ArrayList<Int> = ArrayList()

    /**
     * Takes effect on the next popup built; a menu already on screen keeps the visibility it had.
     */
    fun setShowIgnore(show: Boolean) {
        showIgnore = show
    }

    /**
     * Receives the object to publish in a community. Every parameter has a default, so callers
     * name only the one object being shared; onShare always passes repostMode false.
     */
    interface GroupSelectListener {
        fun onSelectGroup(
            post: Post? = null,
            photo: Photo? = null,
            video: Video? = null,
            product: Product? = null,
            repostMode: Boolean = false
        )
    }

    /**
     * Only stores the flag; the footer text changes when the footer row is next bound.
     */
    fun setLoadFailed(loadFailed: Boolean) {
        this.loadFailed = loadFailed
    }

    /**
     * Builds an explicit intent for clz from the view's context and copies each map entry in as a
     * Parcelable extra under its key; an empty map starts the activity with no extras. The post,
     * user and group screens are started this way with fixed key strings.
     */
    fun startActivityWithArgs(
        view: View,
        clz: Class<out AppCompatActivity>,
        parcelable: Map<String, out Parcelable>
    ) {
        val intent = Intent(view.context, clz)

        for ((key, value) in parcelable) {
            intent.putExtra(key, value)
        }
        view.context.startActivity(intent)
    }

    /**
     * Opens the likes or reposts list for what the post shows: the first video of a video post,
     * the first photo of a photo post, the product of a market post, and the post itself for any
     * other type. isRepostMode limits the list to reposts. A video or photo post with an empty
     * list, or a market post without a product, opens nothing.
     */
    private fun openPostContent(view: View, post: Post, isRepostMode: Boolean) {
        val context = view.context

        when (post.post_type) {
            "video" -> {
                (if (post.videos.size > 0) post.videos[0] else null)?.let { video ->
                    context.openLikesForObject(
                        video = video,
                        repostsOnly = isRepostMode
                    )
                }
            }
            "photo" -> {
                (if (post.photos.size > 0) post.photos[0] else null)?.let { photo ->
                    context.openLikesForObject(
                        photo = photo,
                        repostsOnly = isRepostMode
                    )
                }
            }
            "market" -> {
                // Products go through openLikesReposts with an explicit type, owner id and item id
                // instead of openLikesForObject.
                post.product?.let { product ->
                    context.openLikesReposts(
                        "market",
                        product.owner_id,
                        product.id,
                        isRepostMode
                    )
                }
            }
            else -> {
                context.openLikesForObject(post = post, repostsOnly = isRepostMode)
            }
        }
    }

    /**
     * Matches by Post equality, unlike removePost, which compares id and owner_id; non-Post items
     * are skipped. Returns the first matching index, or -1 when nothing matches.
     */
    internal fun findPostIndex(post: Post): Int {
        for (index in 0 until items.size) {
            (items[index] as? Post)?.let {
                if (post == it) {
                    return index
                }
            }
        }

        return -1
    }

    // Removes the first post in the list that has the same id and owner
    internal fun removePost(post: Post?) {
        // A null post, as from a header with no post, is ignored.
        if (post == null)
            return

        var pos = -1

        for (index in 0 until items.size) {
            val item = items[index]
            if (item is Post && item.id == post.id && item.owner_id == post.owner_id) {
                pos = index
                break
            }
        }

        // With no match nothing is removed or redrawn; otherwise the whole list is refreshed
        // rather than only the removed row.
        if (pos >= 0) {
            items.removeAt(pos)
            notifyDataSetChanged()
        }
    }

    /**
     * Reposts a single photo by its attachment string, with an optional message. RepostCallback
     * gets the listener, the photo, the post, this adapter and the view, so it can report the
     * result.
     */
    internal fun repostPhoto(
        view: View,
        message: String?,
        post: Post,
        photo: Photo,
        listener: APIManager.ActionCallback
    ) {
        WallApi.repost(
            photo.toAttachmentString().toString(),
            message,
            callback = RepostCallback(listener, photo, post, this, view)
        )
    }

    /**
     * Inflates menuId into a popup anchored on view and shows it; the listener decides what each
     * item does. Only the complaint menu uses this helper.
     */
    private fun showMenu(menuId: Int, view: View, listener: PopupMenu.OnMenuItemClickListener) {
        val menu = PopupMenu(view.context, view)
        menu.inflate(menuId)
        menu.setOnMenuItemClickListener(listener)
        menu.show()
    }

    /**
     * Only a PostHeaderView opens a menu, because the post comes from its post property. Video,
     * topic, market and note entries and reply posts get no menu. Any type_string starting with
     * photo gets the photo menu; for example, three news photos take the first photo branch and
     * one takes the second, and both call showPhotoMenu. Every other post gets the full post menu
     * with the header's admin flag.
     */
    override fun onMoreClick(view: View) {
        if (view !is PostHeaderView)
            return

        val post = view.post

        if (
            post != null && post.type_string == "video" ||
            (post != null && post.type_string == "topic") ||
            (post != null && post.type_string == "market") ||
            (post != null && post.type_string == "note") ||
            (post != null && post.post_type == "reply")
        ) {
            return
        } else if (post != null && (post.type_string?.startsWith("photo") == true) && post.news_photos.size > 1) {
            showPhotoMenu(view, post)
        } else if (post != null && (post.type_string?.startsWith("photo") == true)) {
            showPhotoMenu(view, post)
        } else if (post != null) {
            showPostMenu(view, post, view.isAdmin())
        }
    }

    override fun onPostAction(view: View, action: Post) {
    }

    /**
     * Builds the three-dot menu for an ordinary post. Each item's visibility is computed from the
     * post's flags, the signed-in user id and isAdmin before the menu is shown. The click listener
     * then starts the chosen request with a callback that holds the header view.
     */
    private fun showPostMenu(view: PostHeaderView, post: Post, isAdmin: Boolean) {
        // The popup is anchored on the header's more icon, not on the whole header.
        val popupMenu = PopupMenu(view.context, view.mMoreImageView)
        popupMenu.inflate(R.menu.post_more_menu)
        // Compared with owner_id and from_id below to decide the delete, report and publish items.
        val userId = APIManager.getUserId()
        val from = post.from
        val delete = popupMenu.menu.findItem(R.id.more_menu_delete)
        val edit = popupMenu.menu.findItem(R.id.more_menu_edit)
        val pin = popupMenu.menu.findItem(R.id.more_menu_pin)
        val unpin = popupMenu.menu.findItem(R.id.more_menu_unpin)
        val commentsOpen = popupMenu.menu.findItem(R.id.more_menu_comments_open)
        val commentsClose = popupMenu.menu.findItem(R.id.more_menu_comments_close)
        val report = popupMenu.menu.findItem(R.id.more_menu_complain)
        val postPosted = popupMenu.menu.findItem(R.id.more_menu_post_postponed)
        val subscribe = popupMenu.menu.findItem(R.id.more_news_enable)
        val unsubscribe = popupMenu.menu.findItem(R.id.more_news_disable)
        val ignore = popupMenu.menu.findItem(R.id.more_ignore_item)
        val whoLiked = popupMenu.menu.findItem(R.id.moreWhoLiked)
        val whoReposted = popupMenu.menu.findItem(R.id.moreWhoReposted)
        val addFavourites = popupMenu.menu.findItem(R.id.menu_add_to_favourite)
        val removeFavourites = popupMenu.menu.findItem(R.id.menu_remove_from_favourite)

        // Delete shows if the server allows it, if the current user owns the wall or wrote the
        // post, or if the header reports admin rights.
        delete.isVisible = post.can_delete || post.owner_id == userId || post.from_id == userId || isAdmin
        edit.isVisible = post.can_edit
        // Pin and unpin never show together: with can_pin true and is_pinned false only pin shows.
        // PinPostCallback and UnpinPostCallback flip is_pinned, so the next menu offers the other
        // item.
        pin.isVisible = post.can_pin && !post.is_pinned
        unpin.isVisible = post.can_pin && post.is_pinned
        commentsOpen.isVisible = post.can_open_comments
        commentsClose.isVisible = post.can_close_comments
        // Report is hidden only when the current user wrote the post.
        report.isVisible = post.from_id != userId
        // Publish-now applies to postponed or suggested posts that the user may delete, and only
        // on the user's own wall or with admin rights.
        postPosted.isVisible =
            (post.post_type == "postpone" || post.post_type == "suggest") && post.can_delete && (post.owner_id == userId || isAdmin)
        ignore.isVisible = showIgnore
        whoLiked.isVisible = post.post_type != "suggest"
        whoReposted.isVisible = post.post_type != "suggest"
        // Exactly one of add and remove shows, following isFavorite, which the bookmark coroutines
        // update after the server answers.
        addFavourites.isVisible = !post.isFavorite
        removeFavourites.isVisible = post.isFavorite

        // The feed enable and disable titles carry the author's name in quotes; which of the two
        // shows depends on the author type and state.
        when (from) {
            is User -> {
                subscribe?.title = view.context.getString(R.string.newsfeed_enable) + " \"" + from.fullName() + "\""
                unsubscribe?.title = view.context.getString(R.string.newsfeed_disable) + " \"" + from.fullName() + "\""

                // An author hidden from the feed gets the enable item. Otherwise a user whose
                // friend_status is 1 or 3 gets the disable item, and any other user gets neither.
                if (from.is_hidden_from_feed) {
                    subscribe?.isVisible = true
                    unsubscribe?.isVisible = false
                } else if (from.friend_status == 1 || from.friend_status == 3) {
                    subscribe?.isVisible = false
                    unsubscribe?.isVisible = true
                } else {
                    subscribe?.isVisible = false
                    unsubscribe?.isVisible = false
                }
            }
            is Group -> {
                subscribe?.title = view.context.getString(R.string.newsfeed_enable) + " \"" + from.name + "\""
                unsubscribe?.title = view.context.getString(R.string.newsfeed_disable) + " \"" + from.name + "\""

                // A visible community the user belongs to gets the disable item; a non-member
                // community gets neither.
                if (from.is_hidden_from_feed) {
                    subscribe?.isVisible = true
                    unsubscribe?.isVisible = false
                } else if (from.is_member) {
                    subscribe?.isVisible = false
                    unsubscribe?.isVisible = true
                } else {
                    subscribe?.isVisible = false
                    unsubscribe?.isVisible = false
                }
            }
            else -> {
                // An author that is neither User nor Group, or a null author, keeps the plain
                // titles and both items stay hidden.
                subscribe?.title = view.context.getString(R.string.newsfeed_enable)
                unsubscribe?.title = view.context.getString(R.string.newsfeed_disable)

                subscribe?.isVisible = false
                unsubscribe?.isVisible = false
            }
        }

        // Some items read view.post again when clicked, while delete, pin, unpin, bookmarks,
        // comments-open and ignore use the post captured when the menu was built.
        val menuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
            val itemId = item.itemId

            when(itemId) {
                R.id.moreMenuCopyLink -> run {
                    view.post
                        ?.let {
                            // Copies the post's URL and confirms with a toast when the view still
                            // has a context.
                            it.urlString().copyToClipboard(view.context)

                            view.context?.let {
                                Toast.makeText(it, R.string.copied, Toast.LENGTH_SHORT).show()
                            }
                        }
                }
                R.id.moreWhoLiked -> run {
                    view.post?.let { openPostContent(view, it, false) }
                }
                R.id.moreWhoReposted -> run {
                    view.post?.let { openPostContent(view, it, true) }
                }
                // DeletePostCallback removes the post from items when the request returns.
                R.id.more_menu_delete -> run { WallApi.deletePost(post.id, post.owner_id, DeletePostCallback(view)) }
                R.id.more_menu_edit -> run {
                    view.post?.let {
                        view.context.startEditPostActivity(it)
                    }
                }
                R.id.more_menu_pin -> run { WallApi.pinPost(post.owner_id, post.id, PinPostCallback(view)) }
                R.id.more_menu_unpin -> run { WallApi.unpinPost(post.owner_id, post.id, UnpinPostCallback(view)) }
                // The bookmark request runs off the main thread; the flag changes once the server
                // has it, so the menu offers the opposite item next time.
                R.id.menu_add_to_favourite -> run { CoroutineScope(Dispatchers.IO).launch { addPostToBookmarks(post, popupMenu) } }
                R.id.menu_remove_from_favourite -> run { CoroutineScope(Dispatchers.IO).launch { removePostFromBookmarks(post, popupMenu) } }
                R.id.more_menu_comments_open -> run { WallApi.openComments(post.owner_id, post.id, CommentsOpenCallback(view)) }
                // A header without a post sends id 0 here.
                R.id.more_menu_comments_close -> run { WallApi.closeComments(post.owner_id, view.post?.id ?: 0, CommentsCloseCallback(view)) }
                // The publish-postponed item calls editPost with the header post's owner, text and
                // id; WallPostSuccessCallback reports the Boolean result.
                R.id.more_menu_post_postponed -> run { WallApi.editPost(context = view.context, ownerId = view.post?.owner_id, message = view.post?.text, postId = view.post?.id, callback = WallPostSuccessCallback(view)) }
                // Opens a second popup of complaint reasons anchored on the same more icon.
                R.id.more_menu_complain -> run { showComplainMenu(view.post, view.mMoreImageView) }
                // enable is true here and false under more_news_disable, because it compares
                // itemId with the disable id. The ban update goes by user id or by community id,
                // depending on the author. The callbacks get both menu items so they can swap
                // them, and when disabling they drop that author's posts from items.
                R.id.more_news_enable -> {
                    val enable = itemId != R.id.more_news_disable
                    if (from is User) {
                        NewsfeedApi.updateBan(enable, userId = from.id, callback = UserFeedToggleCallback(from, enable, subscribe, unsubscribe, view))
                    }else if (from is Group) {
                        NewsfeedApi.updateBan(enable, groupId = from.id, callback = GroupFeedToggleCallback(from, enable, subscribe, unsubscribe, view))
                    }
                }
                R.id.more_news_disable -> run {
                    val enable = itemId != R.id.more_news_disable
                    if (from is User) {
                        NewsfeedApi.updateBan(enable, userId = from.id, callback = UserFeedToggleCallback(from, enable, subscribe, unsubscribe, view))
                    }else if (from is Group) {
                        NewsfeedApi.updateBan(enable, groupId = from.id, callback = GroupFeedToggleCallback(from, enable, subscribe, unsubscribe, view))
                    }
                }
                // Ignores the entry by type_string, owner and id, and sends an empty type when
                // type_string is null. HidePostCallback2 then removes the post locally.
                R.id.more_ignore_item -> run { NewsfeedApi.ignoreItem(post.type_string ?: "", post.owner_id, post.id, HidePostCallback2(view)) }
                R.id.more_open_browser -> run {
                    view.context?.let {
                        // Opens the post URL through openUrl only when both a context and a post
                        // are present.
                        view.post?.urlString()?.let { url ->
                            url.openUrl(it)
                        }
                    }
                }
                else -> return@OnMenuItemClickListener false
            }

            return@OnMenuItemClickListener false
        }

        popupMenu.setOnMenuItemClickListener(menuItemClickListener)
        popupMenu.show()
    }

    /**
     * Menu for photo feed entries. Of the six items looked up, five are hidden outright and the
     * ignore item follows showIgnore.
     */
    private fun showPhotoMenu(view: PostHeaderView, post: Post) {
        val popupMenu = PopupMenu(view.context, view.mMoreImageView)
        popupMenu.inflate(R.menu.news_photo_menu)
        val edit = popupMenu.menu.findItem(R.id.more_ignore_item)
        val whoLiked = popupMenu.menu.findItem(R.id.more_who_liked)
        val whoReposted = popupMenu.menu.findItem(R.id.more_who_reposted)
        val openBrowser = popupMenu.menu.findItem(R.id.more_open_browser)
        val copy = popupMenu.menu.findItem(R.id.more_menu_copy_link)
        val complaint = popupMenu.menu.findItem(R.id.more_menu_complain)

        edit.isVisible = showIgnore
        whoLiked.isVisible = false
        whoReposted.isVisible = false
        openBrowser.isVisible = false
        copy.isVisible = false
        complaint.isVisible = false

        popupMenu.setOnMenuItemClickListener { item ->
            val itemId = item.itemId
            when(itemId) {
                R.id.moreMenuCopyLink -> run {
                    view.post
                        ?.let {
                            it.urlString().copyToClipboard(view.context)

                            view.context?.let {
                                Toast.makeText(it, it.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                            }
                        }
                }
                R.id.moreWhoLiked -> run {
                    view.post?.let { openPostContent(view, it, false) }
                }
                R.id.moreWhoReposted -> run {
                    view.post?.let { openPostContent(view, it, true) }
                }
                // The ignored item id defaults to the header post's id but switches to post_id
                // when there is one news photo, or one photo that is the only attachment. Example:
                // type_string photo with one news photo gives item_id = post_id; three news photos
                // and two photos keep item_id = id.
                R.id.more_ignore_item -> run {
                    val owner_id = view.post?.owner_id ?: 0
                    var item_id = view.post?.id ?: 0

                    if (post.type_string?.startsWith("photo") == true && post.news_photos.size == 1) {
                        item_id = view.post?.post_id ?: 0
                    } else if (post.type_string?.startsWith("photo") == true && post.photos.size == 1 && post.vkAttachments.size == 1) {
                        item_id = view.post?.post_id ?: 0
                    }

                    NewsfeedApi.ignoreItem(view.post?.type_string ?: "", owner_id, item_id, HidePostCallback2(view))
                }
                R.id.more_menu_complain -> run { showComplainMenu(view.post, view.mMoreImageView) }
                R.id.more_open_browser -> run {
                    view.context?.let {
                        view.post?.urlString()?.let { url ->
                            url.openUrl(it)
                        }
                    }
                }
            }

            return@setOnMenuItemClickListener false
        }

        popupMenu.show()
    }

    /**
     * Maps each reason item to a fixed numeric code and reports the post with it. Any other item
     * returns false before a request is made. That return is what lets reason be a val assigned
     * once in each listed branch. A null post sends nothing; the post is reported by owner_id and
     * post_id with the type post.
     */
    private fun showComplainMenu(post: Post?, view: View) {
        showMenu(R.menu.post_more_complain_menu, view, PopupMenu.OnMenuItemClickListener { item ->
            val itemId = item.itemId
            val reason: Int

            when (itemId) {
                R.id.postMoreComplainReasonChildPorno -> run { reason = 1 }
                R.id.postMoreComplainReasonDrugsPropaganda -> run { reason = 4 }
                R.id.postMoreComplainReasonExtrimism -> run { reason = 2 }
                R.id.postMoreComplainReasonInsult -> run { reason = 6 }
                R.id.postMoreComplainReasonMaterialForAdults -> run { reason = 5 }
                R.id.postMoreComplainReasonSpam -> run { reason = 0 }
                R.id.postMoreComplainReasonSuicide -> run { reason = 8 }
                R.id.postMoreComplainReasonViolence -> run { reason = 3 }
                else -> return@OnMenuItemClickListener false
            }

            post?.let {
                APIManager.reportObject(it.owner_id, it.post_id, "post", reason, CommonAdapter.ComplaintCallback(view))
            }

            return@OnMenuItemClickListener false
        })
    }

    /**
     * Opens PostActivity for the comments. A single news photo, or a single photo attachment, is
     * also passed under the photo key, and a single video under the video key; anything else
     * passes only the post. The news-photo check accepts any type_string starting with photo,
     * while the other two branches need an exact type.
     */
    override fun onComments(view: View, action: Post) {
        if (action.type_string?.startsWith("photo") == true && action.news_photos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.photo" to action.news_photos.get(0)
                )
            )
        } else if (action.type_string == "photo" && action.photos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.photo" to action.photos.get(0)
                )
            )
        } else if (action.type_string == "video" && action.videos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.video" to action.videos.get(0)
                )
            )
        } else {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action)
            )
        }
    }

    /**
     * Likes or unlikes the object the post stands for. The first argument is the negation of
     * user_likes, so an item already liked gets unliked. LikeCallback receives the post and the
     * footer to show the result.
     */
    override fun onLike(view: View, action: Post) {
        if (view !is PostFooterView)
            return

        var type: String? = "post"
        var id = action.id
        // A null or empty access key is sent as an empty string; the !! is reached only when the
        // key is non-empty.
        val accessKey = if (TextUtils.isEmpty(action.access_key)) "" else action.access_key!!
        // The type comes from post_type when it is non-empty. Otherwise it is photo for a
        // photo-type entry with news photos, and post for anything else.
        if (TextUtils.isEmpty(action.post_type)) {
            if (action.type_string?.startsWith("photo") == true && action.news_photos.isNotEmpty())
                type = "photo"
        } else {
            type = action.post_type
        }

        // The id switches to the first attached photo or video, or to the product id. Example:
        // post_type empty, type_string photo, one news photo gives type photo, and then id =
        // photos[0].id if photos is non-empty, or else the post's own id.
        when (type) {
            "photo" -> run { if (action.photos.size > 0) id = action.photos[0].id }
            "video" -> run { if (action.videos.size > 0) id = action.videos[0].id }
            "market" -> run { action.product?.let { id = it.id } }
        }

        LikesApi.addOrDeleteLike(
            !action.user_likes,
            type,
            false,
            id,
            action.owner_id,
            accessKey,
            CommonAdapter.LikeCallback(
                action, view
            )
        )
        
    }

    override fun onGroupClick(view: View, groupId: Int) {
        // The group screen gets a Group holding only the id and a placeholder name string.
        val group = Group(groupId, view.context.getString(R.string.group_name))

        view.context?.let {
            it.startActivityWithParcelables(
                GroupActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group)
            )
        }
    }

    override fun onCommentClick(view: View, action: Comment) {
        
    }

    override fun onWhoLiked(view: View, post: Post) {
        // Same as the who-liked menu item: the likes list, not reposts.
        openPostContent(view, post, false)
    }

    /**
     * Share popup anchored on the footer's share button. A post with a product and a post_type
     * that is null or post gets the product share menu; every other post gets the standard share
     * menu.
     */
    override fun onShare(view: View, action: Post) {
        if (view !is PostFooterView)
            return
        val context = view.context
        val popupMenu = PopupMenu(view.context, view.shareButton)
        var position = R.menu.post_share_menu

        if (action.product != null) {
            position =
                if (action.post_type == null || action.post_type == "post") R.menu.post_share_product_menu else R.menu.post_share_menu
        }

        popupMenu.inflate(position)
        popupMenu.setOnMenuItemClickListener { item ->
            val id = item.itemId

            when (id) {
                // Publishing picks the most specific object, checked in this order: a single news
                // photo, a single photo that is the only attachment, a single video that is the
                // only attachment, the product of a market post, and otherwise the whole post.
                // Without a live groupListener nothing happens.
                R.id.shareMenuPublishInGroup -> run {
                    if (action.type_string?.startsWith("photo") == true && action.news_photos.size == 1) {
                        groupListener?.get()?.onSelectGroup(
                            photo = action.news_photos[0],
                            repostMode = false
                        )
                    } else if (action.post_type == "photo" && action.photos.size == 1 && action.vkAttachments.size == 1) {
                        groupListener?.get()?.onSelectGroup(
                            photo = action.photos[0],
                            repostMode = false
                        )
                    } else if (action.post_type == "video" && action.videos.size == 1 && action.vkAttachments.size == 1) {
                        groupListener?.get()?.onSelectGroup(
                            video = action.videos[0],
                            repostMode = false
                        )
                    } else if (action.post_type == "market" && action.product != null) {
                        groupListener?.get()?.onSelectGroup(
                            product = action.product,
                            repostMode = false
                        )
                    } else {
                        groupListener?.get()?.onSelectGroup(
                            post = action,
                            repostMode = false
                        )
                    }
                }
                // Uses the same selection order as publishing, but hands the object to the repost
                // activity so it can be sent in a message.
                R.id.shareMenuSendViaMessage -> run {
                    if (action.type_string?.startsWith("photo") == true && action.news_photos.size == 1) {
                        context.startRepostActivity(photo = action.news_photos[0])
                    } else if (action.post_type == "photo" && action.photos.size == 1 && action.vkAttachments.size == 1) {
                        context.startRepostActivity(photo = action.photos[0])
                    } else if (action.post_type == "video" && action.videos.size == 1 && action.vkAttachments.size == 1) {
                        context.startRepostActivity(video = action.videos[0])
                    } else if (action.post_type == "market" && action.product != null) {
                        context.startRepostActivity(product = action.product)
                    } else {
                        context.startRepostActivity(post = action)
                    }
                }
                // Asks for an optional comment in a text input dialog. RepostDialogListener gets
                // the post, this adapter, the footer and the context to act on the answer.
                R.id.shareMenuTellFriends -> run {
                    val hint = context.resources.getString(R.string.reposts_comment_hint)
                    val title = context.resources.getString(R.string.reposts_comment_title)
                    val okBtn = context.resources.getString(R.string.newsfeed_post)
                    val cancelBtn = context.resources.getString(R.string.cancel)
                    DialogHelper.showTextInputDialog(
                        context,
                        hint = hint,
                        title = title,
                        yesLabel = okBtn,
                        noLabel = cancelBtn,
                        listener = CommonAdapter.RepostDialogListener(action, this, view, context)
                    )
                }
            }

            return@setOnMenuItemClickListener false
        }

        popupMenu.show()
    }

    /**
     * Routes a tap on the post body. The checks run in order, so a video entry with exactly one
     * video opens that video before any later branch is tried.
     */
    override fun onPostClick(view: View, action: Post) {
        if (action == null) return

        if (action.type_string == "video" && action.videos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.video" to action.videos[0]
                )
            )
        } else if (action.type_string == "topic") {
            // abs makes the group id positive whatever the sign of source_id; for example, -123
            // gives 123. The topic is built from the entry's post_id and text.
            val groupId = Math.abs(action.source_id)
            val topic = Topic()
            topic.topicId = action.post_id
            topic.title = action.text
            // The topic is marked closed when the entry does not allow comments.
            topic.isClosed = !action.can_post_comment
            view.context.openTopicInGroup(topic, groupId)
        } else if (action.post_type == "reply") {
            // A reply opens a new Post that holds only owner_id, post_id (also stored as iid) and
            // empty text, so PostActivity receives ids instead of the reply's own content.
            val post = Post()

            post.owner_id = action.owner_id
            post.iid = action.post_id
            post.post_id = action.post_id
            post.text = ""

            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.post" to post)
            )
        } else if (action.type_string == "market" || action.type_string == "note") {

        } else if (action.type_string?.startsWith("photo") == true && action.news_photos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.photo" to action.news_photos.get(0)
                )
            )
        } else if (action.type_string == "photo" && action.photos.size == 1) {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf(
                    "com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action,
                    "com.alsarex.kontakt.adapter.PostActivity.photo" to action.photos.get(0)
                )
            )
        } else {
            startActivityWithArgs(
                view,
                PostActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.post" to action)
            )
        }
    }

    /**
     * Opens the author's profile: UserActivity for a user, GroupActivity for a community. A null
     * post, a null author or another owner type does nothing.
     */
    override fun onHeaderClick(view: View, post: Post?) {
        if (post != null) {
            val from = post.from
            if (from != null) {
                if (from is User) {
                    startActivityWithArgs(
                        view,
                        UserActivity::class.java,
                        mapOf("com.alsarex.kontakt.adapter.user" to from)
                    )
                } else if (from is Group) {
                    startActivityWithArgs(
                        view,
                        GroupActivity::class.java,
                        mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to from)
                    )
                }
            }
        }
    }

    override fun onUserClick(view: View, userId: Int) {
        // Builds a User from the id with placeholder first and last name strings, which is what
        // the profile screen receives.
        val firstName = view.context.getString(R.string.profile_name)
        val lastName = view.context.getString(R.string.profile_last_name)
        val user = User(userId, firstName, lastName)

        view.context?.let {
            it.startActivityWithParcelables(
                UserActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.user" to user)
            )
        }
    }

    override fun getItemCount(): Int {
        // Always one more than items: the last row is the footer, and it is there even when items
        // is empty.
        return items.size + 1
    }

    /**
     * Example: items has 3 entries, loading false, emptyVisible true. Positions 0 to 2 get super's
     * type, which is 0 (VIEW_TYPE_ITEM) in RecyclerView.Adapter, and position 3 gets 8. With
     * loading true, position 3 gets VIEW_TYPE_LOADING instead.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            if (loading) {
                return VIEW_TYPE_LOADING
            } else if (emptyVisible) {
                return 8 // empty item
            }

            // 100 marks the all-data-loaded footer; onCreateViewHolder matches the same literal.
            return 100;
        }

        return super.getItemViewType(position)
    }

    /**
     * Fills only the footer holders. loadFailed replaces the normal message of both the empty and
     * the all-loaded footer. The spinner is tinted again with the selected color on every bind.
     * Post, comment and load-more holders pass through every branch untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingHolder) {
            val context = holder.itemView.context
            holder.progressBar?.apply {
                isIndeterminate = true
            }
            val color = context.getSelectedColor()
            holder.progressBar?.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        } else if (holder is EmptyHolder && loadFailed) {
            holder.messageView.text = holder.messageView.context.resources.getString(R.string.user_rejected_loading)
        } else if (holder is EmptyHolder) {
            holder.messageView.text = holder.messageView.context.resources.getString(R.string.empty_list)
        } else if (holder is AllDataLoadedHolder && loadFailed) {
            holder.messageView.text = holder.messageView.context.resources.getString(R.string.user_rejected_loading)
        } else if (holder is AllDataLoadedHolder) {
            holder.messageView.text = holder.messageView.context.resources.getString(R.string.list_all_data_loaded)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Both post types share PostHolder; only the layout differs, card_post_single for
            // VIEW_TYPE_ITEM_SINGLE and card_post for the rest.
            VIEW_TYPE_ITEM, VIEW_TYPE_ITEM_SINGLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(if (viewType == VIEW_TYPE_ITEM_SINGLE) R.layout.card_post_single else R.layout.card_post, parent, false)

                val holder = PostHolder(view, glide)
                // The PostView reports its clicks back to this adapter through a weak reference.
                holder.postView.listener = WeakReference(this)

                holder
            }
            VIEW_TYPE_COMMENT -> {
                val commentView = CommentView(parent.context).apply {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and as tall as its
                    // content.
                    layoutParams = LinearLayoutCompat.LayoutParams(-1, -2)
                }
                CommentHolder(commentView, glide)
            }
            VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_loading_item, parent, false)
                LoadingHolder(view)
            }
            VIEW_TYPE_COMMENT_LOAD_MORE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comment_load_more, parent, false)
                LoadMoreHolder(view)
            }
            8 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_empty_item, parent, false)
                EmptyHolder(view)
            }
            100 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_all_data_loaded_item, parent, false)
                AllDataLoadedHolder(view)
            }
            else -> {
                // Unknown view types fall back to an empty-message row, so a type not listed here
                // shows as an empty footer.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_empty_item, parent, false)
                EmptyHolder(view)
            }
        }
    }

    /**
     * Holder for a PostView. The size fields start at placeholder values and are copied into the
     * view on each bind, so their setters must be called before bindPost or bindCompactPost to
     * affect that bind.
     */
    class PostHolder(view: View, private val glide: RequestManager) : PostViewHolderBase(view) {
        val postView: PostView = view.findViewById<PostView>(R.id.postContainer)!!
        internal var screenHeight: Int = 100
        internal var layoutWidth: Int = 100
        internal var horizontalMargin: Int = 32
        internal var commentsLayoutWidth: Int = 100
        internal var commentsHorizontalMargin: Int = 32

        fun setHorizontalMargin(margin: Int) {
            horizontalMargin = margin
        }

        fun setCommentsHorizontalMargin(margin: Int) {
            commentsHorizontalMargin = margin
        }

        fun setLayoutWidth(width: Int) {
            layoutWidth = width
        }

        fun setCommentsLayoutWidth(width: Int) {
            commentsLayoutWidth = width
        }

        fun setScreenHeight(height: Int) {
            screenHeight = height
        }

        /**
         * Stores the post on the holder and tags the item view with the holder, so code holding
         * only the view can get back to it. It then copies the sizes and binds the post together
         * with comments through bindWithComments, with null as the second argument.
         */
        fun bindPost(
            post: Post,
            showFull: Boolean,
            animation: Boolean,
            isAdmin: Boolean,
            position: Int,
            photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
            videoListener: WeakReference<VideoListener>?,
            attachmentListener: WeakReference<AttachmentListener>?
        ) {
            setPost(post)
            itemView.setTag(this)

            postView.horizontalMargin = horizontalMargin
            postView.layoutWidth = layoutWidth
            postView.screenHeight = screenHeight
            postView.horizontalMarginComments = commentsHorizontalMargin
            postView.layoutWidthComments = commentsLayoutWidth
            postView.bindWithComments(
                post,
                null,
                showFull,
                animation,
                isAdmin,
                position,
                glide,
                photoClickListener,
                videoListener,
                attachmentListener
            )
        }

        /**
         * Same setup as bindPost, but calls PostView.bindPost instead of bindWithComments;
         * showFull defaults to false.
         */
        fun bindCompactPost(
            post: Post,
            showFull: Boolean = false,
            animation: Boolean,
            isAdmin: Boolean,
            position: Int,
            photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
            videoListener: WeakReference<VideoListener>?,
            attachmentListener: WeakReference<AttachmentListener>?
        ) {
            setPost(post)
            itemView.setTag(this)

            postView.horizontalMargin = horizontalMargin
            postView.layoutWidth = layoutWidth
            postView.screenHeight = screenHeight
            postView.horizontalMarginComments = commentsHorizontalMargin
            postView.layoutWidthComments = commentsLayoutWidth
            postView.bindPost(
                post,
                null,
                showFull,
                animation,
                isAdmin,
                position,
                glide,
                photoClickListener,
                videoListener,
                attachmentListener
            )
        }
    }

    /**
     * Holder wrapping a CommentView created in code. As with PostHolder, its size fields reach the
     * view only when bindComment runs.
     */
    class CommentHolder(commentView: CommentView, private val glide: RequestManager) : ViewHolderBase(commentView) {
        private val commentView: CommentView
        internal var layoutWidth: Int = 100
        internal var horizontalMargin: Int = 32
        internal var screenHeight: Int = 100

        init {
            this.commentView = commentView
        }

        fun setHorizontalMargin(margin: Int) {
            horizontalMargin = margin
        }

        fun setLayoutWidth(width: Int) {
            layoutWidth = width
        }

        fun setScreenHeight(height: Int) {
            screenHeight = height
        }

        /**
         * Stores the comment, tags the view with the holder and copies the sizes. It then passes
         * position, type, nestingLevel and all listeners straight to CommentView.bind with glide.
         */
        fun bindComment(
            comment: Comment,
            position: Int,
            type: String,
            noAttachmentShadow: Boolean,
            nestingLevel: Int,
            photoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
            videoListener: WeakReference<VideoListener>?,
            attachmentListener: WeakReference<AttachmentListener>?,
            listener: WeakReference<CommentView.CommentActionListener>?
        ) {
            setComment(comment)
            commentView.tag = this
            commentView.layoutWidth = layoutWidth
            commentView.horizontalMargin = horizontalMargin
            commentView.screenHeight = screenHeight
            commentView.bind(
                comment,
                position,
                type,
                noAttachmentShadow,
                nestingLevel,
                glide,
                photoClickListener,
                videoListener,
                attachmentListener,
                listener
            )
        }
    }

    /**
     * Footer for an empty list, and also the fallback for unknown view types; its text is set in
     * onBindViewHolder.
     */
    class EmptyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageView: TextView = view.findViewById<TextView>(R.id.message)!!
    }

    /**
     * Footer shown once the list has no more to load, unless loadFailed switches its text.
     */
    class AllDataLoadedHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageView: TextView = view.findViewById<TextView>(R.id.message)!!
    }

    /**
     * Spinner footer. It is tinted at creation and again in onBindViewHolder; when the layout has
     * no progress_bar, both steps are skipped.
     */
    class LoadingHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar? = view.findViewById(R.id.progress_bar)

        init {
            progressBar?.apply {
                isIndeterminate = true
            }
            val context = view.context
            val color = context.getSelectedColor()
            progressBar?.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    class LoadMoreHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val loadMoreView: TextView = view.findViewById<TextView>(R.id.loadMoreText)!!

        /**
         * Shows how many comments the next load brings, capped at 50, along with the total and its
         * plural word. Example: totalCount 130 and loadCount 20 give 110, shown as 50; totalCount
         * 30 and loadCount 20 give 10.
         */
        fun bindLoadMore(loadCount: Int, totalCount: Int, clickListener: View.OnClickListener?) {
            loadMoreView.apply {
                setTextColor(context.getSelectedColor())
                var leftToLoad = totalCount - loadCount
                leftToLoad = if (leftToLoad > 50) 50 else leftToLoad
                val format = resources.getString(R.string.comments_show)
                val text = String.format(format, leftToLoad, totalCount, totalCount.pluralize(context.resources.getStringArray(R.array.number_comments)))
                setText(text)
                setOnClickListener(clickListener)
            }
        }
    }

    /**
     * VIEW_TYPE_ITEM equals the default item type 0. The footer types 8 and 100 are literals in
     * getItemViewType and onCreateViewHolder, so new constants must avoid those values.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_ITEM_SINGLE = 1
        const val VIEW_TYPE_COMMENT = 2
        const val VIEW_TYPE_LOADING = 3
        const val VIEW_TYPE_COMMENT_LOAD_MORE = 4
    }

    /**
     * Inner so it can edit the adapter's items. It gets the post author and the enable flag, and
     * owner must be a User, because the user getter casts it.
     */
    internal inner class UserFeedToggleCallback(private val owner: VKApiOwner, private val enabled: Boolean,
                                                private val showItem: MenuItem?, private val hideItem: MenuItem?,
                                                private val header: PostHeaderView) : APIManager.ActionCallback() {
        private val user: User
            get() {
                return owner as User
            }

        /**
         * Toasts the exception text, or a generic error when e is null; no local state changes.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * After the server change, this repeats the menu rules of showPostMenu: a hidden author
         * gets the enable item, and a friend with status 1 or 3 gets the disable item. The
         * MenuItems belong to the popup that started the request.
         */
        override fun onSuccess() {
            user.is_hidden_from_feed = !enabled
            if (user.is_hidden_from_feed) {
                showItem?.isVisible = true
                hideItem?.isVisible = false
            } else {
                if (user.friend_status == 1 || user.friend_status == 3) {
                    showItem?.isVisible = false
                    hideItem?.isVisible = true
                } else {
                    showItem?.isVisible = false
                    hideItem?.isVisible = false
                }
            }
            if (!enabled) {
                // Posts of a user hidden from the feed are dropped from the list
                items.removeAll { post -> post is Post && post.from_id == user.id }
                notifyDataSetChanged()
            }
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, if (enabled) ctx.getString(R.string.newsfeed_enabled) else ctx.getString(R.string.newsfeed_disabled), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reports the publish-postponed request: true gives the posted toast, while false or a failure
     * gives an error toast. It changes no local state.
     */
    internal class WallPostSuccessCallback(private val header: PostHeaderView) : VKApiCallback<Boolean> {

        protected fun showSuccessToast(result: Int) {
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.wall_posted_successfully, Toast.LENGTH_SHORT).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, error.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun success(result: Boolean) {
            // The argument passed to showSuccessToast is not read; the toast text is fixed.
            if (result) showSuccessToast(1)
            else header.context?.let { Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Marking the header's post as pinned makes the next menu show unpin instead of pin; on error
     * the flag stays as it was.
     */
    internal class PinPostCallback(private val header: PostHeaderView) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            header.post?.is_pinned = true

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_pined, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Inverse of PinPostCallback; its error toast is always the generic message.
     */
    internal class UnpinPostCallback(private val header: PostHeaderView) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            header.post?.is_pinned = false

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_unpined, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On true, flips the post's comment flags so the next menu offers opening comments. False
     * shows a failure toast and keeps the flags. A failure toasts the error message.
     */
    internal class CommentsCloseCallback(private val header: PostHeaderView) : com.vk.api.sdk.VKApiCallback<Boolean> {

        protected fun handleCommentsClosed(it: Boolean) {
            if (it) {
                header.post?.can_close_comments = false
                header.post?.can_open_comments = true
                val ctx = header.context
                ctx?.let {
                    Toast.makeText(ctx, R.string.post_comments_closed, Toast.LENGTH_SHORT).show()
                }
            } else {
                val ctx = header.context
                ctx?.let {
                    Toast.makeText(ctx, R.string.post_comments_closed_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun fail(error: VKApiExecutionException) {
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, error.message, Toast.LENGTH_SHORT).show()
            }
        }

        override fun success(result: Boolean) {
            handleCommentsClosed(result)
        }
    }

    /**
     * Flips the comment flags the other way, so the next menu offers closing comments.
     */
    internal class CommentsOpenCallback(private val header: PostHeaderView) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            header.post?.can_close_comments = true
            header.post?.can_open_comments = false

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_comments_opened, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Community counterpart of UserFeedToggleCallback; owner must be a Group for the cast in the
     * group getter.
     */
    internal inner class GroupFeedToggleCallback(private val owner: VKApiOwner, private val enabled: Boolean,
                                                 private val showItem: MenuItem?, private val hideItem: MenuItem?,
                                                 private val header: PostHeaderView)
        : APIManager.ActionCallback() {
        private val group: Group
            get() {
                return owner as Group
            }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: header.context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            group.is_hidden_from_feed = !enabled
            if (group.is_hidden_from_feed) {
                showItem?.isVisible = true
                hideItem?.isVisible = false
            } else {
                // A visible community the user belongs to gets the disable item, and a non-member
                // gets neither, as in showPostMenu.
                if (group.is_member) {
                    showItem?.isVisible = false
                    hideItem?.isVisible = true
                } else {
                    showItem?.isVisible = false
                    hideItem?.isVisible = false
                }
            }
            if (!enabled) {
                // Community posts carry the negated community id as author
                items.removeAll { post -> post is Post && post.from_id == -group.id }
                notifyDataSetChanged()
            }
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, if (enabled)
                    R.string.newsfeed_enabled else
                    R.string.newsfeed_disabled, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The post is captured when the callback is created, so the entry that was ignored is the one
     * removed, even if the header shows another post by the time the response comes.
     */
    internal inner class HidePostCallback2(private val header: PostHeaderView) : APIManager.ActionCallback() {
        private val post = header.post

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            removePost(post)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_hided, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Captures the header's post at creation, as HidePostCallback2 does. handleDeleted removes
     * that post from items through removePost and shows the deleted toast.
     */
    inner class DeletePostCallback(private val header: PostHeaderView) : VKApiCallback<Boolean> {
        private val post = header.post

        protected fun handleDeleted(it: Boolean) {
            removePost(post)

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_deleted, Toast.LENGTH_SHORT).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, error.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun success(result: Boolean) {
            handleDeleted(result)
        }
    }

    // The request itself runs off the main thread; UI updates switch to the main dispatcher.
    private suspend fun addPostToBookmarks(post: Post, menu: PopupMenu) {
        // A missing access key is sent as an empty string.
        val result = VKFave.addPost(post.owner_id, post.id, post.access_key ?: "")
        if (result is Result.Failure) {
            Log.d("CommonAdapter", "error while adding bookmark ${result.error}")
            withContext(Dispatchers.Main) {
                App.context?.let { Toast.makeText(it, R.string.not_added_to_bookmarks, Toast.LENGTH_SHORT).show() }
            }
            return
        }
        // The cast holds because a Failure has already returned. A false result ends here without
        // changing the flag or the menu.
        val isNewPost = (result as Result.Success<Boolean>).result
        if (!isNewPost) return
        post.isFavorite = true
        withContext(Dispatchers.Main) {
            App.context?.let { Toast.makeText(it, if (isNewPost) R.string.added_to_bookmarks else R.string.not_added_to_bookmarks, Toast.LENGTH_SHORT).show() }
            menu.menu.findItem(R.id.menu_add_to_favourite)?.setVisible(false)
            menu.menu.findItem(R.id.menu_remove_from_favourite)?.setVisible(true)
            // contentListener learns of the added bookmark through onSuccess with the post.
            contentListener?.get()?.onSuccess(post)
        }
    }

    /**
     * Removes the bookmark on the calling IO thread; a failure is logged and toasted on the main
     * thread. Only a true result clears isFavorite, swaps the menu items back and calls
     * contentListener.onError with the post.
     */
    private suspend fun removePostFromBookmarks(post: Post, popupMenu: PopupMenu) {
        val result = VKFave.removePost(post.owner_id, post.id)
        if (result is Result.Failure) {
            Log.d("CommonAdapter", "error while removing bookmark ${result.error}")
            withContext(Dispatchers.Main) {
                App.context?.let { Toast.makeText(it, R.string.not_removed_from_bookmarks, Toast.LENGTH_SHORT).show() }
            }
            return
        }
        val deleted = (result as Result.Success<Boolean>).result
        if (deleted) {
            post.isFavorite = false
            withContext(Dispatchers.Main) {
                App.context?.let {
                    Toast.makeText(it,
                        if (deleted) R.string.removed_from_bookmarks else R.string.not_removed_from_bookmarks,
                        Toast.LENGTH_SHORT).show()
                }
                popupMenu.menu.findItem(R.id.menu_add_to_favourite)?.isVisible = true
                popupMenu.menu.findItem(R.id.menu_remove_from_favourite)?.isVisible = false
                contentListener?.get()?.onError(post)
            }
        }
    }
}
