/*
 * Recomputes padding and width for every comment in the adapter as a suspending block that takes a
 * coroutine scope. It walks the adapter's item list once. The item's type picks the padding: main
 * comments use mainCommentPadding, plain comments use commentPadding, and sub-comments use
 * subCommentPadding. All three pass the same maxWidth limit.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.MainComment
import com.alsarex.kontakt.model.SubComment
import app.kontakt.extensions.applyCommentPadding
import kotlinx.coroutines.CoroutineScope

internal class ResumeCommentsContinuation(
    private val adapter: CommentsAdapter,
    private val context: Context,
    private val mainCommentPadding: Int,
    private val maxWidth: Int,
    private val commentPadding: Int,
    private val subCommentPadding: Float
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (item in adapter.items) {
            // The types are tested in order, so an item that matches several types takes the first
            // matching branch. Items of any other type are left unchanged.
            if (item is MainComment) {
                val comment = item.comment
                comment.applyCommentPadding(context, mainCommentPadding, maxWidth)
            } else if (item is Comment) {
                val comment = item
                comment.applyCommentPadding(context, commentPadding, maxWidth)
            } else if (item is SubComment) {
                val comment = item.comment
                // toInt truncates toward zero, so a sub-comment padding of 12.7 becomes 12.
                comment.applyCommentPadding(context, subCommentPadding.toInt(), maxWidth)
            }
        }
    }
}
