/*
 * Restyles one comment on the main thread and waits for that to finish. It then finds the same
 * instance in the adapter, sets its id and refreshes that row.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun TreeCommentsFragment.setCommentId(
    scope: CoroutineScope,
    comment: Comment,
    adapter: CommentsAdapter,
    commentId: Int,
    fontSize: Int,
    padding: Int
) {
    scope.launch(Dispatchers.Main) {
        // With no context the styling is skipped, but the id is still set.
        context?.run {
            ThemeUtils.updateComment(comment, this, fontSize, padding)
        }
    }.join()

    // Matching is by identity, so an equal but separate copy is not found; a result of -1 leaves
    // everything unchanged.
    val index = adapter.items.indexOfFirst {
        (it is Comment) && (comment === it)
    }

    if (index >= 0) {
        (adapter.items[index] as Comment).commentId = commentId
        adapter.refreshItem(index)
    }
}
