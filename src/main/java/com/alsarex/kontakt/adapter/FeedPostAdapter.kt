package com.alsarex.kontakt.adapter

import android.util.Log
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.PostHeaderView
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result
import app.vk.api.VKFave

class FeedPostAdapter {
    /**
     * Inner so that it can drop posts from the adapter's items and refresh the list. enabled true
     * means the user's posts are shown in the feed again.
     */
    internal inner class UserFeedToggleCallback(private val owner: VKApiOwner, private val enabled: Boolean,
                                                private val showItem: MenuItem?, private val hideItem: MenuItem?,
                                                private val header: PostHeaderView) : APIManager.ActionCallback() {
        private val user: User
            get() {
                // The owner passed in must be a User; any other owner throws ClassCastException on
                // the first access.
                return owner as User
            }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            // The hidden flag is the inverse of enabled. It is stored before the menu check so
            // that the check reads the new state.
            user.set_hidden_from_feed(!enabled)
            if (user.is_hidden_from_feed()) {
                showItem?.isVisible = true
                hideItem?.isVisible = false
            } else {
                // The hide item is offered only for friend statuses 1 and 3; any other status
                // leaves both items hidden.
                if (user.getFriend_status() == 1 || user.getFriend_status() == 3) {
                    showItem?.isVisible = false
                    hideItem?.isVisible = true
                } else {
                    showItem?.isVisible = false
                    hideItem?.isVisible = false
                }
            }
            // Only disabling changes the list. Re-enabling does not bring back posts that were
            // already removed.
            if (!enabled) {
                // Posts of a user hidden from the feed are dropped from the list
                items.removeAll { post -> post is Post && post.getFrom_id() == user.id }
                notifyDataSetChanged()
            }
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, if (enabled) ctx.getString(R.string.newsfeed_enabled) else ctx.getString(R.string.newsfeed_disabled), Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal class WallPostSuccessCallback(private val header: PostHeaderView) : VKApiCallback<Any> {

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

        override fun success(result: Any) {
            // The result must be a Number; any other type throws ClassCastException.
            showSuccessToast((result as Number).toInt())
        }
    }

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
            // With no post bound to the header, only the toast is shown.
            header.post?.set_pinned(true)

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_pined, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal class UnpinPostCallback(private val header: PostHeaderView) : APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            header.post?.set_pinned(false)

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_unpined, Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal class CommentsCloseCallback(private val header: PostHeaderView) : com.vk.api.sdk.VKApiCallback<Any> {

        protected fun handleCommentsClosed(it: Boolean) {
            // true means the comments are now closed, so the post is flipped to allow opening and
            // not closing. false shows a failure toast without going through fail.
            if (it) {
                header.post?.setCan_close_comments(false)
                header.post?.setCan_open_comments(true)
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

        override fun success(result: Any) {
            // A result that is not a Boolean throws ClassCastException.
            handleCommentsClosed(result as Boolean)
        }
    }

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
            header.post?.setCan_close_comments(true)
            header.post?.setCan_open_comments(false)

            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_comments_opened, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Mirrors UserFeedToggleCallback for communities; owner must be a Group.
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
            group.set_hidden_from_feed(!enabled)
            if (group.is_hidden_from_feed()) {
                showItem?.isVisible = true
                hideItem?.isVisible = false
            } else {
                // Only members are offered the hide item once the community is visible again.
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
                items.removeAll { post -> post is Post && post.getFrom_id() == -group.id }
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
     * Inner so that it can call the adapter's removePost.
     */
    internal inner class HidePostCallback2(private val header: PostHeaderView) : APIManager.ActionCallback() {
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, e?.toString()
                        ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            removePost(header.post)
            val ctx = header.context
            ctx?.let {
                Toast.makeText(ctx, R.string.post_hided, Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class DeletePostCallback(private val header: PostHeaderView) : VKApiCallback<Any> {
        protected fun handleDeleted(it: Boolean) {
            removePost(header.post)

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

        override fun success(result: Any) {
            handleDeleted(result as Boolean)
        }
    }

    /**
     * Suspends on the bookmark request. Every toast and menu change is switched to
     * Dispatchers.Main because views and toasts need the main thread.
     */
    private suspend fun removePostFromBookmarks(post: Post, popupMenu: PopupMenu) {
        val result = VKFave.removePostBookmark(post.owner_id, post.id)
        // On failure the post flag and the menu stay as they were; only a log line and a toast
        // record it.
        if (result is Result.Failure) {
            Log.d("CommonAdapter", "error while removing bookmark ${result.error}")
            withContext(Dispatchers.Main) {
                App.context?.let { Toast.makeText(it, R.string.not_removed_from_bookmarks, Toast.LENGTH_SHORT).show() }
            }
            return
        }
        // Any result that is not a Failure is taken to be Success<Boolean>.
        val deleted = (result as Result.Success<Boolean>).result
        // A false result changes nothing and shows no toast.
        if (deleted) {
            post.isFavorite = false
            withContext(Dispatchers.Main) {
                App.context?.let {
                    Toast.makeText(it,
                        if (deleted) R.string.removed_from_bookmarks else R.string.not_removed_from_bookmarks,
                        Toast.LENGTH_SHORT).show()
                }
                // Swap the popup items so that adding to bookmarks is offered again.
                popupMenu.menu.findItem(R.id.menu_add_to_favourite)?.isVisible = true
                popupMenu.menu.findItem(R.id.menu_remove_from_favourite)?.isVisible = false
                contentListener?.get()?.onError(post)
            }
        }
    }
}
