/*
 * Applies an updated comment to the list. UpdateCommentTask runs on a background dispatcher first.
 * Then, on the caller's dispatcher, the matching row is replaced, or the comment is inserted if
 * nothing matches, and the list scrolls. The task decides both the id used for matching and,
 * through isNewComment, whether the code works at the end or the start.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.CommentAdapter
import com.alsarex.kontakt.model.Comment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class UpdateCommentRun(private val task: BoardFragment.UpdateCommentThread, private val comment: Comment, private val activity: Activity, private val adapter: CommentAdapter, private val original: Comment, private val fragment: BoardFragment?) {

    suspend fun run() {
        coroutineScope {
            async(Dispatchers.Default) {
                UpdateCommentTask(comment, activity, task).run()
            }.await()
        }
        // Replace the matching comment in place, otherwise insert it
        var cIndex = -1
        // The first match wins: either the same object as original or a Comment whose id equals
        // task.getActivityRef().
        for (i in 0 until adapter.getDataSet().size) {
            val comm = adapter.getDataSet()[i]
            if (comm is Comment) {
                if (original === comm || comm.id == task.getActivityRef()) {
                    cIndex = i
                    break
                }
            }
        }
        if (cIndex >= 0) {
            // Replacing in place keeps the row's position and redraws only that row.
            adapter.getDataSet()[cIndex] = comment
            adapter.notifyItemChanged(cIndex)
        } else {
            // With no match, a new comment is appended (3 items gives index 3); any other comment
            // goes to index 0.
            if (task.isNewComment()) {
                val last = adapter.getDataSet().size
                adapter.getDataSet().add(comment)
                adapter.notifyItemInserted(last)
            } else {
                adapter.getDataSet().add(0, comment)
                adapter.notifyItemInserted(0)
            }
        }
        // Scrolling depends only on isNewComment, even after an in-place replace; a null fragment
        // skips scrolling.
        if (task.isNewComment()) {
            fragment?.scrollToEnd()
        } else {
            fragment?.scrollToStart()
        }
    }
}
