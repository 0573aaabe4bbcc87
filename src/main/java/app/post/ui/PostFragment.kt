package app.post.ui

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import api.APIManager
import app.sticker.repo.StickersRepo
import app.vk.api.VKFave
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import fg.m_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result

class PostFragment : Fragment() {

    /**
     * Swaps a deleted-comment placeholder at index back to the comment it wraps, keeping its
     * position in the list. Items of any other type are left as they are. An index outside items
     * throws.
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

    class PostBookmarkRequest constructor(private val post: Post) :
        () -> Result<Boolean> {
        override fun invoke(): Result<Boolean> {
            return VKFave.addPost(post.owner_id, post.id, accessKey = post.access_key ?: "")
        }
    }

    class VideoBookmarkRequest constructor(private val video: Video) :
        () -> Result<Boolean> {
        override fun invoke(): Result<Boolean> {
            return VKFave.addVideo(video.owner_id, video.id, accessKey = video.access_key)
        }
    }

    class SetVideoFavorite constructor(private val video: Video) :
        () -> Unit {
        override fun invoke(): Unit {
            video.favorite = true
        }
    }

    class SetPostFavorite constructor(private val post: Post) :
        () -> Unit {
        override fun invoke(): Unit {
            post.favorite = true
        }
    }

    private suspend fun removeBookmarkCoroutine(request: () -> Result<Boolean>) {
        // The request runs on the caller's dispatcher. Only the toast switches to Main.
        when (val result: Result<Boolean> = request.invoke()) {
            is Result.Failure -> {
                Log.d("PostFragment", "error while removing bookmark " + result.error)

                withContext(Dispatchers.Main) {
                    notRemovedToastCoroutine()
                }
            }
            else -> {
                // Any result that is not a Failure is assumed to be a Success. Another Result
                // subtype would throw ClassCastException here.
                result as Result.Success<Boolean>
                // A successful call that returns false is only logged, so the user sees no toast.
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

    private suspend fun addBookmarkCoroutine(request: () -> Result<Boolean>, successCallback: () -> Unit) {
        // The request runs on the caller's dispatcher. The toast, the menu change and
        // successCallback run on Main.
        when (val result: Result<Boolean> = request.invoke()) {
            is Result.Failure -> {
                Log.d("PostFragment", "error while adding bookmark " + result.error)

                withContext(Dispatchers.Main) {
                    addBookmarkErrorCoroutine()
                }
            }
            else -> {
                result as Result.Success<Boolean>
                // successCallback runs only when the server returns true. Errors and false results
                // leave the model's favorite flag unchanged.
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

    private fun addBookmarkErrorCoroutine() {
        // With no app context, the toast is skipped without notice.
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.not_added_to_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun addBookmarkSuccessCoroutine(result: Boolean, successCallback: () -> Unit) {
        App.getAppContext()?.let { context ->
            val defaultMessage = if (result) {
                R.string.added_to_bookmarks
            } else {
                R.string.not_added_to_bookmarks
            }

            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }

        // Swaps the menu so that only "remove" shows once the bookmark exists. Nothing changes
        // when optionsMenu is null.
        this.optionsMenu?.findItem(R.id.menu_add_to_favourite)?.isVisible = false
        this.optionsMenu?.findItem(R.id.menu_remove_from_favourite)?.isVisible = true

        successCallback.invoke()
    }

    private suspend fun recentStickersUpdateCoroutine(ksticker: KSticker) {
        val repo = StickersRepo()
        // The event is posted only after the save returns, so listeners that reload recent
        // stickers see the new one.
        repo.saveRecentSticker(ksticker, APIManager.getUserId())
        EventBus.getDefault().post(UpdateRecentStickersEvent())
    }

    private fun notRemovedToastCoroutine() {
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.not_removed_from_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun removedFromBookmarksCoroutine() {
        App.getAppContext()?.let { context ->
            val defaultMessage = R.string.removed_from_bookmarks
            Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    class FirstCommentCallback constructor(private val fragment: PostFragment, private val draft: CommentDraft) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(result: VKApiGetCommentsResponse) {
            // An empty list or a failure falls back to a full refresh instead of a partial update.
            if (result.items.size > 0) {
                // Uses the draft's own offset as the position, unlike CommentAtIndexCallback,
                // which takes an explicit index.
                fragment.updateComment(draft.comment3, m_2.P(result.items), draft.offset)
            } else {
                fragment.refreshAfterUpdate(true)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    class CommentAtIndexCallback constructor(private val fragment: PostFragment, private val draft: CommentDraft, private val index: Int) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(comments: VKApiGetCommentsResponse) {
            if ((comments.items.size > 0))
                fragment.updateComment(draft.comment3, m_2.P(comments.items), index)
            else
                fragment.refreshAfterUpdate(true)
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    class SendStickerCommentCallback constructor(private val fragment: PostFragment, private val index: Int) :
        VKApiCallback<VKApiGetCommentsResponse> {

        override fun success(result: VKApiGetCommentsResponse) {
            if ((result.items.size > 0)) {
                // No draft is passed for a sticker comment.
                fragment.updateComment(null, m_2.P(result.items), index)
            } else {
                fragment.refreshAfterUpdate(true)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.refreshAfterUpdate(true)
        }
    }

    class CloseCommentsCallback constructor(private val mPost: Post, private val fragment: PostFragment) :
        VKApiCallback<Boolean> {
        override fun success(result: Boolean) {
            onCommentsClosed(result)
        }

        fun onCommentsClosed(result: Boolean) {
            // A false result changes nothing and shows no toast.
            if (result) {
                // Flags flip before setAttachments so the redraw offers "open" instead of "close".
                mPost.can_open_comments = true
                mPost.can_close_comments = false
                fragment.setAttachments(fragment.post, fragment.photo, fragment.video, fragment.product)

                val context = fragment.context
                // The toast is shown only while the fragment still has a context.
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

    class OpenCommentsCallback constructor(private val post: Post, private val fragment: PostFragment) :
        APIManager.ActionCallback() {

        override fun onError(e: VKApiExecutionException?) {
            // The base handling runs first. The toast is extra.
            super.onError(e)

            val context = fragment.context

            if (null != context) {
                // Falls back to a generic message when the exception or its message is null.
                val message = e?.message ?: context.getString(R.string.an_error_occurred)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onSuccess() {
            // Mirrors CloseCommentsCallback: the flags are set before the redraw.
            post.can_open_comments = false
            post.can_close_comments = true
            fragment.setAttachments(fragment.post, fragment.photo, fragment.video, fragment.product)

            val context = fragment.context

            if (null != context) {
                Toast.makeText(context, R.string.post_comments_opened, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
