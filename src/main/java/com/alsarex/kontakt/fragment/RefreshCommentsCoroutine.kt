/*
 * Re-prepares every Comment already in the adapter on a background dispatcher, then redraws the
 * whole list with one notifyDataSetChanged call.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.CommentAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshCommentsCoroutine(private val adapter: CommentAdapter, private val count: Int, private val width: Int, private val requestCode: Int, private val fragment: BoardFragment) {

    suspend fun run() {
        coroutineScope {
            async(Dispatchers.Default) {
                // If the fragment has no context, no item is prepared, but the full redraw below
                // still runs.
                fragment.context?.let { ctx ->
                    adapter.getDataSet().forEach { item ->
                        if (item is Comment) {
                            // Items that are not Comment instances are skipped.
                            ThemeUtils.prepareComment(item, ctx, width, requestCode)
                        }
                    }
                }
            }.await()
        }
        adapter.notifyDataSetChanged()
    }

}
