/*
 * Reacts to the SDK reply for a comments request tied to a send. The first returned comment is
 * inserted through addSendingCommentFor, using the parent comment from params and the stored
 * position. Otherwise the comment list is reloaded.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * SDK-callback получения комментария: первый комментарий ответа передаётся
 * в [addSendingCommentFor]; при пустом ответе или ошибке — `loadComments(true)`.
 */
@Suppress("DEPRECATION")
internal class CommentsLoadCallback(
    private val fragment: TreeCommentsFragment,
    private val params: TreeCommentsFragment.CommentSendParams,
    private val adapter: CommentsAdapter,
    private val position: Int,
) : VKApiCallback<VKApiGetCommentsResponse> {

    override fun success(result: VKApiGetCommentsResponse) {
        // Only the first item is used, and any further items in the reply are ignored.
        if (result.items.size > 0) {
            val comment = result.items.first()
            addSendingCommentFor(fragment, params.getParentComment(), comment, adapter, position)
        } else {
            fragment.loadComments(true)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // A failed request gets the same full reload as an empty reply.
        fragment.loadComments(true)
    }
}
