package com.alsarex.kontakt.adapter

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.PostFooterView
import com.alsarex.kontakt.ui.view.PostHeaderView
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import dialogs.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result as SyncResponse
import app.vk.api.VKFave
import app.vk.api.WallApi

/**
 * Base adapter that holds the callbacks for post actions: like, repost, complain, hide and
 * bookmark.
 */
open class CommonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ComplaintCallback(private val view: View) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            view.context?.let {
                Toast.makeText(it, if (e != null) e.toString() else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            view.context?.let {
                Toast.makeText(it, R.string.complained, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Applies a like or unlike result to the post and its single attachment, then redraws the
     * footer. The view must be a PostFooterView.
     */
    class LikeCallback(private val post: Post, private val view: View) : VKApiCallback<VKApiLikesResponse> {
        override fun success(result: VKApiLikesResponse) {
            post.likes_count = result.likes
            // The server returns only the new count, so the liked flag is flipped from its
            // previous state; this assumes the request toggled the like the post was showing.
            post.user_likes = !post.user_likes
            // A post wrapping exactly one photo, video or product mirrors its count and flag onto
            // that item, so screens showing the item alone agree with the feed. The news photo
            // branch is checked first.
            if (post.type_string != null && post.type_string!!.contains("photo") && (post.news_photos.size == 1)) {
                (post.news_photos[0] as Photo).likes = post.likes_count
                (post.news_photos[0] as Photo).user_likes = post.user_likes
            } else if (post.post_type == "photo" && (post.photos.size == 1) && post.vkAttachments.size == 1) {
                (post.photos[0] as Photo).likes = post.likes_count
                (post.photos[0] as Photo).user_likes = post.user_likes
            } else if (post.post_type == "video" && (post.videos.size == 1) && post.vkAttachments.size == 1) {
                (post.videos[0] as Video).likes = post.likes_count
                (post.videos[0] as Video).user_likes = post.user_likes
            } else if (post.product != null) {
                post.product?.let {
                    it.likes_count = post.likes_count
                    // The product stores its liked flag as an Int, 1 or 0, not a Boolean.
                    it.user_likes = if (post.user_likes) 1 else 0
                }
            }
            (view as PostFooterView).updateLikes(post)
        }

        override fun fail(error: VKApiExecutionException) {
            (view as PostFooterView).context?.let {
                Toast.makeText(it, if (error.message != null) error.message else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles the repost dialog. The entered text is sent as the repost comment, and the dialog
     * closes only after the repost succeeds.
     */
    class RepostDialogListener(private val post: Post,
                               private val adapter: CommonAdapter,
                               private val view: View,
                               private val context: Context

    ) : DialogHelper.TextInputListener {

        /**
         * Cancelling closes the dialog without sending anything.
         */
        override fun onCancel(dialog: DialogInterface) {

            dialog.dismiss()

        }

        override fun onTextInput(dialog: DialogInterface, text: String) {
            // Single-photo posts are reposted through createPhotoCommentFor. Video, market and all
            // other posts go through WallApi.repost with the matching attachment string. The
            // branches must stay in this order because a post can satisfy several of them.
            if (post.type_string != null && post.type_string!!.contains("photo") && post.news_photos.size == 1) {
                val photo: Photo = post.news_photos[0] as Photo
                adapter.createPhotoCommentFor(view, text, post, photo, PhotoDialogDismissCallback(dialog))
            } else if (post.post_type == "photo" && post.photos.size == 1 && post.vkAttachments.size == 1) {
                val photo: Photo = post.photos[0] as Photo
                adapter.createPhotoCommentFor(view, text, post, photo, PhotoAttachDismissCallback(dialog))
            } else if (post.post_type == "wall_photo" && post.photos.size == 1 && post.vkAttachments.size == 1) {
                val photo: Photo = post.photos[0] as Photo
                adapter.createPhotoCommentFor(view, text, post, photo, WallPhotoDismissCallback(dialog))
            } else if (post.post_type == "video" && post.videos.size == 1 && post.vkAttachments.size == 1) {
                val video: Video = post.videos[0] as Video
                WallApi.repost(video.toAttachmentString().toString(), text, callback = VideoRepostCallback(dialog, post, adapter, context))
            } else if (post.post_type == "market" && post.product != null) {
                val product: Product = post.product!!
                WallApi.repost(product.toAttachmentString().toString(), text, callback = MarketRepostCallback(dialog, adapter, post, context))
            } else {
                WallApi.repost(post.toAttachmentString().toString(), text, callback = PostRepostCallback(dialog, post, adapter, context))
            }
        }

        /**
         * On error the dialog stays open, so the user can retry with the same text. Only success
         * closes it.
         */
        class PhotoDialogDismissCallback(private val dialog: DialogInterface) : APIManager.ActionCallback() {
            override fun onError(e: VKApiExecutionException?) {
                super.onError(e)
            }

            override fun onSuccess() {
                dialog.dismiss()
            }
        }

        class PhotoAttachDismissCallback(private val dialog: DialogInterface) : APIManager.ActionCallback() {
            override fun onError(e: VKApiExecutionException?) {
                super.onError(e)
            }

            override fun onSuccess() {
                dialog.dismiss()
            }
        }

        class WallPhotoDismissCallback(private val dialog: DialogInterface) : APIManager.ActionCallback() {
            override fun onError(e: VKApiExecutionException?) {
                super.onError(e)
            }

            override fun onSuccess() {
                dialog.dismiss()
            }
        }

        class VideoRepostCallback(private val dialog: DialogInterface, private val post: Post,
                                  private val adapter: CommonAdapter, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                // The video and its post are both updated, so either view shows the new counts and
                // flags.
                dialog.dismiss()
                (post.videos[0] as Video).likes = result.likesCount
                (post.videos[0] as Video).reposts_count = result.repostCount
                (post.videos[0] as Video).user_reposted = true
                (post.videos[0] as Video).user_likes = true
                post.likes_count = result.likesCount
                post.reposts_count = result.repostCount
                post.user_reposted = true
                post.user_likes = true
                // A negative index means the post is no longer in this adapter's list, and no row
                // is refreshed.
                val w: Int = adapter.indexOfPost(post)
                if (w >= 0) {
                    adapter.notifyItemChanged(w)
                }
                context?.let {
                    Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                val msg: String? = error.toString() ?: context.resources.getString(R.string.an_error_occurred)

                context?.let {
                    Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        class MarketRepostCallback(private val dialog: DialogInterface, private val adapter: CommonAdapter, private val post: Post, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                // Only the row is refreshed here; no counters or flags are copied from the result.
                val w: Int = adapter.indexOfPost(post)
                if (w >= 0) {
                    adapter.notifyItemChanged(w)
                }
                context?.let {
                    Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                val msg: String? = error.toString()
                context?.let {
                    Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        class PostRepostCallback(private val dialog: DialogInterface, private val post: Post, private val adapter: CommonAdapter, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                post.likes_count = result.likesCount
                post.reposts_count = result.repostCount
                post.user_reposted = true
                post.user_likes = true
                val w = adapter.indexOfPost(post)
                if (w >= 0) {
                    adapter.notifyItemChanged(w)
                }
                context?.let {
                    Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    Toast.makeText(it, if (error.toString() != null) error.toString() else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On success, the post shown in the header is removed from the adapter.
     */
    class HidePostCallback(private val adapter: CommonAdapter, private val view: PostHeaderView) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            view.context?.let {
                Toast.makeText(it, if (e != null) e.toString() else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }

        }

        override fun onSuccess() {
            // The post is read from the header when the call succeeds, so the post currently bound
            // to that header is the one removed.
            adapter.removePost(view.post)
            view.context?.let {
                Toast.makeText(it, R.string.post_hided, Toast.LENGTH_SHORT).show()
            }

        }
    }

    // The request itself runs off the main thread; UI updates switch to the main dispatcher.
    private suspend fun addPostToBookmarks(post: Post, menu: PopupMenu) {
        // A missing access key is sent as an empty string.
        val result = VKFave.addPost(post.owner_id, post.id, post.access_key ?: "")
        if (result is SyncResponse.Failure) {
            Log.d("CommonAdapter", "error while adding bookmark ${result.error}")
            // Toasts and menu changes must run on the main thread, while this function may be
            // resumed elsewhere.
            withContext(Dispatchers.Main) {
                App.context?.let { Toast.makeText(it, R.string.not_added_to_bookmarks, Toast.LENGTH_SHORT).show() }
            }
            return
        }
        // A successful response carries a Boolean; false means the post was not newly added.
        val isNewPost = (result as SyncResponse.Success<Boolean>).result
        // When nothing new was added, the favorite flag, the menu and the listener are left
        // unchanged and no toast is shown.
        if (!isNewPost) return
        post.favorite = true
        withContext(Dispatchers.Main) {
            App.context?.let { Toast.makeText(it, if (isNewPost) R.string.added_to_bookmarks else R.string.not_added_to_bookmarks, Toast.LENGTH_SHORT).show() }
            // Hiding "add" and showing "remove" keeps the menu consistent with post.favorite set
            // above.
            menu.menu.findItem(R.id.menu_add_to_favourite)?.setVisible(false)
            menu.menu.findItem(R.id.menu_remove_from_favourite)?.setVisible(true)
            getContentListener()?.get()?.onSuccess(post)
        }
    }
}
