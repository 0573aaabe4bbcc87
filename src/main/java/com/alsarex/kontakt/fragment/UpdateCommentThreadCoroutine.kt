/*
 * Prepares the replacement comment on the Default dispatcher and waits for it. It then puts the
 * comment where the old one sits in the adapter's items, or appends it if none is found. Last, it
 * notifies the fragment, if one was given.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.fragment.TreeCommentsFragment.CommentReplaceTask
import com.alsarex.kontakt.model.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UpdateCommentThreadCoroutine(private val outer: CommentReplaceTask, private val comment: Comment, private val activity: Activity, private val adapter: CommentsAdapter, private val oldComment: Comment, private val fragment: TreeCommentsFragment?) {

    suspend fun run(scope: CoroutineScope) {
        // The await makes the list change wait until prepareComment has finished with the comment.
        scope.async(Dispatchers.Default) {
            UpdateCommentTaskCoroutine(outer, comment, activity).run()
        }.await()

        // Find the old comment by identity or by id; append the comment if it is not in the list
        var index = -1
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is Comment) {
                // The first Comment matching either test wins. For example, with items
                // [MainComment, A, B] and B.id equal to outer.commentId, index becomes 2. Items
                // that are not Comment are never matched.
                if (oldComment === item || item.id == outer.commentId) {
                    index = i
                    break
                }
            }
        }

        if (index >= 0) {
            adapter.items[index] = comment
            adapter.notifyItemChanged(index)
        }
        else {
            adapter.items.add(comment)
            adapter.notifyItemInserted(adapter.items.size - 1)
        }

        // A null fragment only skips this call. The adapter has already been notified.
        fragment?.onItemsChanged()
    }

}
