package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import api.APIManager
import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.vk.api.sdk.VKApiProgressListener
import com.vk.sdk.api.model.VKApiVideo
import app.kontakt.extensions.applyCommentPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import ui.callback.Result as SyncResponse
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import upload.UploadListener

class BoardFragment : AbstractCommonFragment() {
    /**
     * Replaces the row holding the old version of this comment, or inserts it as new if no row
     * matches, then scrolls to where new comments appear.
     */
    suspend fun CoroutineScope.applyComment(adapter: CommentListAdapter, oldComment: Comment?, refresher: UpdateCommentThread, comment: Comment, fragment: BoardFragment?, activity: Activity) {
        // Padding is computed off the main thread before the list is touched
        val preparingResult = async(Dispatchers.IO) {
            comment.applyCommentPadding(activity, refresher.width, refresher.photoHeight)
        }
        // The list is changed only after padding finishes, so the adapter never shows an unpadded
        // comment.
        preparingResult.await()
        // A row matches if it is the same object as oldComment or its id equals
        // refresher.position; -1 means no match.
        val position = adapter.items.indexOfFirst { it is Comment && (it === oldComment || it.id == refresher.position) }
        if (position >= 0) {
            adapter.items[position] = comment
            adapter.notifyItemChanged(position)
        } else if (refresher.isReversed) {
            // Taken before the add, so it is the index of the new last row, e.g. 5 rows means the
            // new row is at 5.
            val itemCount = adapter.items.size
            adapter.items.add(comment)
            adapter.notifyItemInserted(itemCount)
        } else {
            adapter.items.add(0, comment)
            adapter.notifyItemInserted(0)
        }
        // Reversed lists grow at the bottom and others at the top, so the scroll follows the new
        // comment.
        if (refresher.isReversed) {
            fragment?.scrollToEnd()
        } else {
            fragment?.scrollToStart()
        }
    }

    suspend fun CoroutineScope.processComment(adapter: CommentListAdapter, marginHorizontal: Int, width: Int, comment: Comment, photoSizes: Int, context: Context) {
        val preparingResult = async(Dispatchers.IO) {
            comment.applyCommentPadding(context, width, photoSizes)
        }
        preparingResult.await()
        // Margin and width are set before the insert, so the new row is laid out with them.
        adapter.setHorizontalMargin2(marginHorizontal)
        adapter.setLayoutWidth2(width)
        if (isReversed) {
            val itemCount = adapter.items.size
            adapter.items.add(comment)
            adapter.notifyItemInserted(itemCount)
        } else {
            adapter.items.add(0, comment)
            adapter.notifyItemInserted(0)
        }
        if (isReversed) {
            scrollToEnd()
        } else {
            scrollToStart()
        }
    }

    private class PhotosUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            // The shared counter picks the attachment being uploaded, so it must move on only
            // after that upload returns.
            listener?.onAttachmentProgress(draft.photoAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    private class DocsUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            listener?.onAttachmentProgress(draft.docAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    private class VideosUploadProgressListener(
            private val listener: UploadListener?,
            private val draft: CommentDraft,
            private val counter: AtomicInteger) : VKApiProgressListener {
        override fun onProgress(progressPercentage: Int, bytesRead: Int) {
            listener?.onAttachmentProgress(draft.videoAttachments[counter.get()],
                    progressPercentage.toFloat() / bytesRead)
        }
    }

    private suspend fun uploadVideos(file: File,
                                     draft: CommentDraft,
                                     listener: UploadListener?,
                                     counter: AtomicInteger) {
        val requestResult = VKVideoUpload(file, Dispatchers.IO, VideosUploadProgressListener(listener,
                draft,
                counter)).execute()
        // This runs whether or not the upload succeeded, so the attachment always reaches 1f.
        listener?.onAttachmentProgress(draft.videoAttachments[counter.get()], 1f)
        listener?.onProgress(draft.getProgress(counter.get(), "video"))
        // A failed video adds nothing to results, but the chain still goes on.
        if (requestResult is SyncResponse.Success) {
            val video: VKApiVideo = Video()
            video.owner_id = APIManager.userId
            video.id = requestResult.result.toInt()
            draft.results.add(video)
        }

        // Last video uploaded: move on, otherwise upload the next one
        if (draft.videos.size - 1 == counter.get()) {
            beginPhotoUpload(draft, listener)
        } else {
            // Advanced before the next upload, so progress reports go to the next attachment.
            counter.incrementAndGet()
            continueVideoUpload(draft, counter, listener)
        }
    }

    private suspend fun uploadPhotos(file: File,
                                     draft: CommentDraft,
                                     listener: UploadListener?,
                                     counter: AtomicInteger) {
        val requestResult = VKPhotosUpload(file, file.name, photoOwnerId = groupId,
                dispatcher = Dispatchers.IO,
                callback = PhotosUploadProgressListener(listener,
                        draft,
                        counter)).execute()
        listener?.onAttachmentProgress(draft.photoAttachments[counter.get()], 1f)
        listener?.onProgress(draft.getProgress(counter.get(), "photo"))
        if (requestResult is SyncResponse.Success) {
            draft.results.add(requestResult.result)
        }

        // Last photo uploaded: move on, otherwise upload the next one
        if (draft.photos.size - 1 == counter.get()) {
            beginDocUpload(draft, listener)
        } else {
            counter.incrementAndGet()
            continuePhotoUpload(draft, counter, listener)
        }
    }

    private suspend fun uploadDocs(file: File,
                                   draft: CommentDraft,
                                   listener: UploadListener?,
                                   counter: AtomicInteger) {
        val requestResult = VKDocsUpload(file,
                file.name,
                dispatcher = Dispatchers.IO,
                callback = DocsUploadProgressListener(listener,
                        draft,
                        counter),
                retryCount = 0).execute()
        // With retryCount = 0, a failed document is only logged and the chain still goes on.
        if (requestResult is SyncResponse.Failure) {
            Log.e("BoardFragment", requestResult.error)
        } else {
            // Any result that is not a Failure is treated as a Success.
            val response = (requestResult as SyncResponse.Success<DocsSaveResponse>).result
            // Docs, audio messages and graffiti all join results, in that order.
            response.docs.forEach { draft.results += it }
            response.audioMessages.forEach { draft.results += it }
            response.graffities.forEach { draft.results += it }
        }

        continueUpload(listener, draft, counter, this)
    }
}
