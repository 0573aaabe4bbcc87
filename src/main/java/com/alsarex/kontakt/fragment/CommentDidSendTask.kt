/*
 * Applies applyCommentPadding to one sent comment, reading the width and photoHeight held by the
 * CommentDidSendThread passed in; run does nothing else.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import app.kontakt.extensions.applyCommentPadding
import com.alsarex.kontakt.model.Comment

/**
 * Фоновая подзадача `CommentDidSendThread`: применяет
 * [applyCommentPadding] к отправленному комментарию.
 */
internal class CommentDidSendTask(
    private val comment: Comment,
    private val activity: Activity,
    private val thread: TreeCommentsFragment.CommentDidSendThread,
) {
    suspend fun run() {
        applyCommentPadding(comment, activity, thread.width, thread.photoHeight)
    }
}
