/*
 * Handles the SDK reply after a sticker is sent. The first returned comment goes to
 * addSendingCommentFor at the stored position, and an empty reply or an error triggers
 * loadComments(true).
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * SDK-callback после отправки стикера: первый комментарий ответа передаётся
 * в [addSendingCommentFor]; при пустом ответе или ошибке — `loadComments(true)`.
 */
@Suppress("DEPRECATION")
internal class StickerCommentsCallback(
    private val fragment: TreeCommentsFragment,
    private val adapter: CommentsAdapter,
    private val position: Int,
) : VKApiCallback<VKApiGetCommentsResponse> {

    override fun success(result: VKApiGetCommentsResponse) {
        if (result.items.size > 0) {
            val comment = result.items.first()
            // No params are held here, so the comment is added with a null parent comment.
            addSendingCommentFor(fragment, null, comment, adapter, position)
        } else {
            fragment.loadComments(true)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.loadComments(true)
    }
}
