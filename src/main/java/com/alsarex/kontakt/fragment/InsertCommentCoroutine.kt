/*
 * Adds one comment to the board list. The comment is first prepared on a background dispatcher.
 * After that, on the caller's dispatcher, the code updates the adapter's count and width and
 * inserts the comment at the end or the start, depending on the fragment's order. It then scrolls
 * to that same end.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.adapter.CommentAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class InsertCommentCoroutine(private val adapter: CommentAdapter, private val context: Context, private val width: Int, private val requestCode: Int, private val count: Int, private val fragment: BoardFragment, private val comment: Comment) {

    suspend fun run() {
        coroutineScope {
            // The await holds insertion back until preparation finishes, so the adapter never
            // receives an unprepared comment.
            async(Dispatchers.Default) {
                ThemeUtils.prepareComment(comment, context, width, requestCode)
            }.await()
        }
        adapter.setCount(count)
        adapter.setWidth(width)
        // In a reversed list, new comments go last: with 5 items the comment lands at index 5, and
        // notifyItemInserted gets that same index.
        if (fragment.isReversed()) {
            val last = adapter.getDataSet().size
            adapter.getDataSet().add(comment)
            adapter.notifyItemInserted(last)
        } else {
            adapter.getDataSet().add(0, comment)
            adapter.notifyItemInserted(0)
        }
        if (fragment.isReversed()) {
            fragment.scrollToEnd()
        } else {
            fragment.scrollToStart()
        }
    }

}
