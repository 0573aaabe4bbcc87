/*
 * Recomputes the padding of every Comment in the adapter for the given screen widths on the IO
 * dispatcher, then rebinds all rows.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentListAdapter
import com.alsarex.kontakt.model.Comment
import app.kontakt.extensions.applyCommentPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.onResumeCoroutine(
        adapter: CommentListAdapter,
        boardFragment: BoardFragment,
        appScreenWidth: Int,
        mainScreenWidth: Int
) {
    // Calling await straight after async just runs the loop on IO and suspends until it ends;
    // without a context no padding changes, but the adapter is still notified.
    this.async(Dispatchers.IO) {
        boardFragment.context?.let { context ->
            for (item in adapter.items) {
                (item as? Comment)?.applyCommentPadding(context, appScreenWidth, mainScreenWidth)
            }
        }
    }.await()
    // Runs back on the caller's dispatcher, which must be main for RecyclerView notifications.
    adapter.notifyDataSetChanged()
}
