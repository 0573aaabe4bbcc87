/*
 * Gives list screens a RecyclerView adapter base whose rows are the items followed by one extra
 * footer row, plus nested callbacks for like, repost, complaint and hide actions on posts. The
 * loading and emptyVisible flags pick the footer's view type, which onCreateViewHolder turns into
 * a loading holder, an empty-message holder or a blank view. Like and repost callbacks write the
 * server's counts back into the Post and, when the post wraps a single photo, video or product,
 * into that attachment too. They then refresh the footer view or the adapter row that shows the
 * post.
 */
package com.alsarex.kontakt.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.PostFooterView
import com.alsarex.kontakt.ui.view.PostHeaderView
import com.bumptech.glide.RequestManager
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import dialogs.DialogHelper
import app.vk.api.WallApi
import app.kontakt.extensions.getSelectedColor

/**
 * Base list adapter: the items plus one trailing row that shows loading, the empty list or
 * nothing. It also holds the callbacks for post actions: like, repost, complain and hide.
 */
open class CommonAdapter<T>(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Item positions run from 0 to items.size - 1, and position items.size is always the footer
     * row.
     */
    val items: MutableList<T> = ArrayList()
    /**
     * Checked before emptyVisible when picking the footer type, so while loading is true the
     * spinner shows even if emptyVisible is also true.
     */
    var loading: Boolean = false
    var emptyVisible: Boolean = false

    interface AdapterListener {
        fun showChooseGroupDialog(post: Post?, photo: Photo?, video: Video?, isAdd: Boolean)
    }

    companion object {
        /**
         * Footer view types; onCreateViewHolder builds a holder only for loading and empty, and
         * any other type, including VIEW_TYPE_EMPTY_HEADER, gets a blank view.
         */
        private const val VIEW_TYPE_LOADING = 3
        private const val VIEW_TYPE_EMPTY = 8
        private const val VIEW_TYPE_EMPTY_HEADER = 100
    }

    /**
     * The extra row is the footer, so an empty list still has one row; with 3 items the count is 4
     * and position 3 is the footer.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Example: loading false and emptyVisible true gives VIEW_TYPE_EMPTY, and both false gives
        // VIEW_TYPE_EMPTY_HEADER, a blank row.
        if (position >= items.size) return if (loading) VIEW_TYPE_LOADING else if (emptyVisible) VIEW_TYPE_EMPTY else VIEW_TYPE_EMPTY_HEADER
        // Item rows get the default type from RecyclerView.Adapter unless a subclass overrides
        // this method.
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING -> FeedPostAdapter.LoadingHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_loading_item, parent, false))
            VIEW_TYPE_EMPTY -> FeedPostAdapter.EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false))
            else -> GlideRecyclerAdapter.BlankViewHolder(View(parent.context))
        }
    }

    /**
     * Only the two footer holders are bound here; any other holder is left unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FeedPostAdapter.LoadingHolder) {
            holder.progressBar?.isIndeterminate = true
            // Tints the spinner with the selected color using MULTIPLY, so it follows that color
            // setting.
            holder.progressBar?.indeterminateDrawable?.setColorFilter(holder.itemView.context.getSelectedColor(), PorterDuff.Mode.MULTIPLY)
        } else if (holder is FeedPostAdapter.EmptyHolder) {
            holder.messageView.text = holder.messageView.context.resources.getString(R.string.empty_list)
        }
    }

    /**
     * Reports the result of a complaint as a toast; onError runs the base handling first and shows
     * the exception text, or a generic message when the exception is null.
     */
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
     * On success the like count comes from the response, but user_likes is flipped locally rather
     * than read from it. The first matching branch wins, so a post whose type_string contains
     * "photo" and has one news photo updates only that photo, even if a product is also set.
     */
    class LikeCallback(private val post: Post, private val view: View) : VKApiCallback<VKApiLikesResponse> {
        override fun success(result: VKApiLikesResponse) {
            post.likes_count = result.likes
            post.user_likes = !post.user_likes
            if (post.type_string != null && post.type_string!!.contains("photo") && (post.news_photos.size == 1)) {
                post.news_photos[0].likes = post.likes_count
                post.news_photos[0].user_likes = post.user_likes
            } else if (post.post_type == "photo" && (post.photos.size == 1) && post.vkAttachments.size == 1) {
                post.photos[0].likes = post.likes_count
                post.photos[0].user_likes = post.user_likes
            } else if (post.post_type == "video" && (post.videos.size == 1) && post.vkAttachments.size == 1) {
                post.videos[0].likes = post.likes_count
                post.videos[0].user_likes = post.user_likes
            } else if (post.product != null) {
                post.product?.let {
                    it.likes_count = post.likes_count
                    // The product keeps its like flag as an Int, so true is stored as 1 and false
                    // as 0.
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
     * Receives the text the user typed in the repost dialog and sends the repost that matches the
     * post's content, passing a callback that dismisses the dialog when the repost succeeds.
     */
    class RepostDialogListener(private val post: Post,
                               private val adapter: FeedPostAdapter<*>,
                               private val view: View,
                               private val context: Context

    ) : DialogHelper.TextInputListener {

        override fun onCancel(dialog: DialogInterface) {

            dialog.dismiss()

        }

        /**
         * The branches are tried in order: news photo, single photo attachment, wall photo, single
         * video, market product, and finally the whole post as the fallback.
         */
        override fun onTextInput(dialog: DialogInterface, text: String) {
            if (post.type_string != null && post.type_string!!.contains("photo") && post.news_photos.size == 1) {
                val photo: Photo = post.news_photos[0]
                // All three photo branches send the repost through adapter.repostPhoto and differ
                // only in the callback class they pass.
                adapter.repostPhoto(view, text, post, photo, PhotoDialogDismissCallback(dialog))
            } else if (post.post_type == "photo" && post.photos.size == 1 && post.vkAttachments.size == 1) {
                val photo: Photo = post.photos[0]
                adapter.repostPhoto(view, text, post, photo, PhotoAttachDismissCallback(dialog))
            } else if (post.post_type == "wall_photo" && post.photos.size == 1 && post.vkAttachments.size == 1) {
                val photo: Photo = post.photos[0]
                adapter.repostPhoto(view, text, post, photo, WallPhotoDismissCallback(dialog))
            } else if (post.post_type == "video" && post.videos.size == 1 && post.vkAttachments.size == 1) {
                val video: Video = post.videos[0]
                // The video is reposted as an attachment string, so the repost points at the video
                // itself, not at the wrapping post.
                WallApi.repost(video.toAttachmentString().toString(), text, callback = VideoRepostCallback(dialog, post, adapter, context))
            } else if (post.post_type == "market" && post.product != null) {
                val product: Product = post.product!!
                WallApi.repost(product.toAttachmentString().toString(), text, callback = MarketRepostCallback(dialog, adapter, post, context))
            } else {
                WallApi.repost(post.toAttachmentString().toString(), text, callback = PostRepostCallback(dialog, post, adapter, context))
            }
        }

        /**
         * Closes the dialog only on success; on error the dialog stays open after the base
         * handling runs.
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
                                  private val adapter: FeedPostAdapter<*>, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            /**
             * Copies the new counts into both the video and the post and marks both as reposted
             * and liked, so the video viewer and the feed row agree.
             */
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                post.videos[0].likes = result.likesCount
                post.videos[0].reposts_count = result.repostCount
                post.videos[0].user_reposted = true
                post.videos[0].user_likes = true
                post.likes_count = result.likesCount
                post.reposts_count = result.repostCount
                post.user_reposted = true
                post.user_likes = true
                // A negative index means the post is no longer in the list, so no row is
                // refreshed.
                val w: Int = adapter.findPostIndex(post)
                if (w >= 0) {
                    adapter.notifyItemChanged(w)
                }
                context?.let {
                    Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // The toast shows the exception's text.
                val msg: String? = error.toString() ?: context.resources.getString(R.string.an_error_occurred)

                context?.let {
                    Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        class MarketRepostCallback(private val dialog: DialogInterface, private val adapter: FeedPostAdapter<*>, private val post: Post, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            /**
             * Unlike the video and post callbacks, this one changes no counts on the post or
             * product; it only closes the dialog and redraws the row.
             */
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                val w: Int = adapter.findPostIndex(post)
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

        class PostRepostCallback(private val dialog: DialogInterface, private val post: Post, private val adapter: FeedPostAdapter<*>, private val context: Context
        ) : VKApiCallback<VKApiRepostResponse> {
            /**
             * Same update as the video callback but only on the post, whose row is then refreshed
             * if findPostIndex still finds it.
             */
            override fun success(result: VKApiRepostResponse) {
                dialog.dismiss()
                post.likes_count = result.likesCount
                post.reposts_count = result.repostCount
                post.user_reposted = true
                post.user_likes = true
                val w = adapter.findPostIndex(post)
                if (w >= 0) {
                    adapter.notifyItemChanged(w)
                }
                context?.let {
                    Toast.makeText(it, R.string.wall_repost_successfully, Toast.LENGTH_SHORT).show()
                }
            }

            /**
             * The toast shows the exception's text.
             */
            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    Toast.makeText(it, if (error.toString() != null) error.toString() else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On success removes the header's post from the adapter and shows a confirmation; on error
     * shows the error text.
     */
    class HidePostCallback(private val adapter: FeedPostAdapter<*>, private val view: PostHeaderView) : APIManager.ActionCallback() {
        private val post = view.post

        /**
         * The base handling runs first, then the toast shows the exception text, or a generic
         * message when the exception is null.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            view.context?.let {
                Toast.makeText(it, if (e != null) e.toString() else it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }

        }

        override fun onSuccess() {
            // The post is read from the header when the callback is created, so the post the user
            // chose to hide is the one removed.
            adapter.removePost(post)
            view.context?.let {
                Toast.makeText(it, R.string.post_hided, Toast.LENGTH_SHORT).show()
            }

        }
    }
}
