/*
 * Applies applyCommentPadding to one loaded comment, reading the width and photoHeight held by the
 * GetCommentThread passed in; run does nothing else.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import app.kontakt.extensions.applyCommentPadding
import com.alsarex.kontakt.model.Comment

/**
 * Фоновая подзадача [GetCommentCoroutine]: применяет
 * [applyCommentPadding] к загруженному комментарию.
 */
internal class GetCommentTask(
    private val comment: Comment,
    private val activity: Activity,
    private val thread: TreeCommentsFragment.GetCommentThread,
) {
    suspend fun run() {
        applyCommentPadding(comment, activity, thread.width, thread.photoHeight)
    }
}
