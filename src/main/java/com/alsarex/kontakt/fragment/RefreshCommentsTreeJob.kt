/*
 * Reapplies theme font sizes and padding to every comment item in the adapter, then calls e() on
 * the fragment's adapter2. The styling runs on the main dispatcher, and the caller suspends until
 * it finishes.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.MainComment
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.navigation.ThemeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun refreshCommentsTree(
    scope: CoroutineScope,
    adapter: CommentsAdapter,
    context: Context,
    fontSizeMain: Int,
    paddingComment: Int,
    fontSizeReply: Int,
    fontSizeSubReply: Float,
    fragment: TreeCommentsFragment
) {
    // join() makes e() run only after every item has been restyled.
    scope.launch(Dispatchers.Main) {
        // Main and sub items are styled through their wrapped comment, while a bare Comment is
        // styled directly; any other item type is skipped.
        adapter.items.forEach { item ->
            if (item is MainComment) {
                item.comment.run {
                    ThemeUtils.updateComment(this, context, fontSizeMain, paddingComment)
                }
            } else if (item is Comment) {
                item.run {
                    ThemeUtils.updateComment(this, context, fontSizeReply, paddingComment)
                }
            } else if (item is SubComment) {
                item.comment.run {
                    // The float size is truncated, so 13.7 is applied as 13.
                    ThemeUtils.updateComment(this, context, fontSizeSubReply.toInt(), paddingComment)
                }
            }
        }
    }.join()

    // Nothing is called when adapter2 is null.
    fragment.adapter2?.e()
}
