/*
 * Applies applyCommentPadding to one updated comment, reading the width and photoHeight held by
 * the UpdateCommentThread passed in; run does nothing else.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import app.kontakt.extensions.applyCommentPadding
import com.alsarex.kontakt.model.Comment

/**
 * Фоновая подзадача [UpdateCommentCoroutine]: применяет
 * [applyCommentPadding] к обновлённому комментарию.
 */
internal class UpdateCommentTask(
    private val comment: Comment,
    private val activity: Activity,
    private val thread: TreeCommentsFragment.UpdateCommentThread,
) {
    suspend fun run() {
        applyCommentPadding(comment, activity, thread.width, thread.photoHeight)
    }
}
