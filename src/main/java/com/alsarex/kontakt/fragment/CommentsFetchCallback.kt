/*
 * Handles the SDK reply to a comments request made around sending a comment. The first returned
 * comment is passed, with the parent comment from params, to addSendingCommentFor at the stored
 * adapter position. An empty reply or an error both fall back to loadComments(true).
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * SDK-callback получения комментария: первый комментарий ответа передаётся
 * в [addSendingCommentFor], иначе и при ошибке — `loadComments(true)`.
 */
@Suppress("DEPRECATION")
internal class CommentsFetchCallback(
    private val fragment: TreeCommentsFragment,
    private val params: TreeCommentsFragment.CommentSendParams,
    private val adapter: CommentsAdapter,
    private val position: Int,
) : VKApiCallback<VKApiGetCommentsResponse> {

    override fun success(result: VKApiGetCommentsResponse) {
        result.items.firstOrNull()?.let { comment ->
            addSendingCommentFor(fragment, params.getParentComment(), comment, adapter, position)
        } ?: fragment.loadComments(true)
    }

    override fun fail(error: VKApiExecutionException) {
        // Errors are neither shown nor retried; a full reload takes the place of the targeted
        // insert.
        fragment.loadComments(true)
    }
}
