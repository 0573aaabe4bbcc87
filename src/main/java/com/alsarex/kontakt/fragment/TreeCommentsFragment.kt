package com.alsarex.kontakt.fragment

import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import app.settings.BaseRecyclerFragment
import com.alsarex.kontakt.adapter.CommentsAdapter
import app.data.PendingList
import upload.UploadListener
import tasks.AbstractTask
import app.util.FileDownloader
import keyboard.InputController
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.DeletedComment
import com.alsarex.kontakt.model.DeletedSubComment
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.SubComment
import ui.callback.Result
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class TreeCommentsFragment : BaseRecyclerFragment<Comment>() {

    class CommentsCallback(private val callback: (VKApiGetCommentsResponse) -> Unit, private val fragment: TreeCommentsFragment):
            VKApiCallback<VKApiGetCommentsResponse> {
        override fun success(result: VKApiGetCommentsResponse) {
            callback(result)
        }

        override fun fail(error: VKApiExecutionException) {
            // The toast is shown only while the fragment still has a context.
            fragment.context?.let {
                Toast.makeText(it, error.errorMsg ?: "error VKWall.getComment", Toast.LENGTH_SHORT).show()
            }
        }
    }

    class WallCommentsCallback(private val callback: (WallTreeCommentsResponse) -> Unit, private val fragment: TreeCommentsFragment):
            VKApiCallback<WallTreeCommentsResponse> {
        override fun success(result: WallTreeCommentsResponse) {
            callback(result)
        }

        override fun fail(error: VKApiExecutionException) {
            // Clearing the flag on failure lets a later thread load start instead of staying
            // blocked.
            fragment.isLoadingThread = false
        }
    }

    class UsersGroupsCallback(private val adapter: CommentsAdapter) : VKApiCallback<KontactUsersGroupsResponse> {
        override fun success(result: KontactUsersGroupsResponse) {
            val list = ArrayList<Int>()
            // Only entries whose replyToUser is still unresolved are filled in, so items resolved
            // earlier are not overwritten or redrawn.
            adapter.items.forEachIndexed { i, any ->
                if (any is Comment && any.reply_to_user != 0 && any.replyToUser == null) {
                    // A positive reply_to_user is looked up among users; a negative one is a
                    // group, looked up by its absolute value, so -15 reads groups[15].
                    any.replyToUser =
                            if (any.reply_to_user > 0) result.users[any.reply_to_user]
                            else if (any.reply_to_user < 0) result.groups[-any.reply_to_user]
                            else null
                    list.add(i)
                }
                else if (any is SubComment) {
                    val item = any.comment
                    if (item.reply_to_user != 0 && item.replyToUser == null) {
                        item.replyToUser =
                                if (item.reply_to_user > 0) result.users[item.reply_to_user]
                                else if (item.reply_to_user < 0) result.groups[-item.reply_to_user]
                                else null
                        list.add(i)
                    }
                }
            }
            // Indices are collected first and refreshed afterwards, one change notice per updated
            // row.
            list.forEach {
                adapter.notifyItemChanged(it)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            Log.e("TreeCommentsFragment", error.errorMsg ?: "error getUsersAndGroupsById")
        }
    }

    class CacheClearingTask: AbstractTask() {
        override fun execute() {
            PendingList.pending.clear()
        }
    }

    class KeyboardCallback(private val manager: InputMethodManager, private val fragment: TreeCommentsFragment)
        : InputController {
        override fun showKeyboard(editText: EditText?) {
            if(editText == null) return
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        override fun hideKeyboard() {
            // The window token comes from the input fragment's view and is null when that fragment
            // or view is absent.
            manager.hideSoftInputFromWindow(fragment.getInputFragment()?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private suspend fun restoreComment(comment: Comment) {
        coroutineScope {
            // Round trip through the IO dispatcher before the adapter is updated
            val task = async(Dispatchers.IO) {
                context?.let { }
            }
            task.await()
            (getAdapter() as? CommentsAdapter)?.let { adapter ->
                var index = -1
                // The loop does not stop at a match, so if several deleted entries share the id,
                // the last one is restored.
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    if (item is DeletedComment && item.comment.id == comment.id) {
                        index = i
                    }
                }
                if (index >= 0) {
                    val item = adapter.items[index]
                    // Re-checking the type lets the compiler smart-cast the element, since
                    // adapter.items can hold any item type.
                    if (item is DeletedComment) {
                        adapter.items[index] = item.comment
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    private suspend fun restoreSubComment(comment: SubComment) {
        coroutineScope {
            // Round trip through the IO dispatcher before the adapter is updated
            val task = async(Dispatchers.IO) {
                context?.let { }
            }
            task.await()
            (getAdapter() as? CommentsAdapter)?.let { adapter ->
                var index = -1
                for (i in 0 until adapter.items.size) {
                    val item = adapter.items[i]
                    if (item is DeletedSubComment && item.comment.id == comment.id) {
                        index = i
                    }
                }
                if (index >= 0) {
                    val item = adapter.items[index]
                    if (item is DeletedSubComment) {
                        adapter.items[index] = item.comment
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    private suspend fun sendKontactSticker(sticker: KSticker, listener: UploadListener? = null, reply_to_comment_id: Int? = null) {
        val ext = sticker.originalUri?.let {
            // Takes everything after the last '/', so "a/b.png" gives "b.png"; when the URI ends
            // in '/', minOf keeps the start at lastIndex and the result is that final "/".
            return@let it.substring(minOf(it.lastIndexOf('/') + 1, it.lastIndex))
        }
        // A null file from the download ends the call here without notifying the listener; only an
        // upload failure reaches onError.
        val file = withContext(Dispatchers.IO) {
            FileDownloader.downloadFile(context, sticker.originalUri, "sticker${sticker.id}$ext")
        } ?: return

        val stickerImage = VKPhotosUpload(
            file,
            file.name,
            progressListener = UploadProgressListener(listener),
            dispatcher = Dispatchers.IO
        ).execute()

        // The temporary file is deleted before the result is checked, so it is removed whether the
        // upload succeeded or failed.
        file.delete()
        when(stickerImage) {
            is Result.Failure -> listener?.onError()
            is Result.Success -> {
                val attachments = Attachments().apply {
                    add(stickerImage.result)
                }
                // The reply target falls back from the explicit argument to the current comment's
                // id, and finally to 0.
                val id = reply_to_comment_id ?: getComment()?.id ?: 0
                sendPlainCommentFor(CommentSendParams(replyToCommentId = id, attachments = attachments), listener)
            }
        }
    }

    class UploadProgressListener(private val listener: UploadListener?): VKApiProgressListener {
        override fun onProgress(uploaded: Int, length: Int) {
            // This reports a fraction of the upload, for example 512 of 2048 bytes gives 0.25.
            listener?.onProgress(uploaded.toFloat() / length.toFloat())
        }
    }
}
