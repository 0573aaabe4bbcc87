/*
 * Prepares a comment through SendCommentTaskCoroutine on the Default dispatcher and waits for it.
 * It then appends the comment to the end of the adapter's items and notifies that position. Last,
 * it tells the fragment its items changed.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.fragment.TreeCommentsFragment.CommentLoadTask
import com.alsarex.kontakt.model.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SendCommentThreadCoroutine(private val outer: CommentLoadTask, private val comment: Comment, private val activity: Activity) {

    suspend fun run(scope: CoroutineScope) {
        val job = scope.async(Dispatchers.Default) {
            SendCommentTaskCoroutine(outer, comment, activity).run()
        }
        job.await()

        // The adapter and fragment are each read from their references at this point. If one get()
        // returns null, only that step is skipped.
        outer.adapterReference.get()?.let {
            it.items.add(comment)
            it.notifyItemInserted(it.items.size - 1)
        }

        outer.fragmentReference.get()?.onItemsChanged()
    }

}
