/*
 * Goes through every item in the adapter and prepares a collage for each post, comment and reply.
 * Each call gets the activity, an index from the size task that depends on the item's type, and
 * the same source id.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.SubComment

class CollageUpdateTask(private val coroutine: CollageUpdateCoroutine) {
    fun run() {
        for (obj in coroutine.adapter.items) {
            if (obj is Post) {
                ThemeUtils.preparePostCollage(obj, coroutine.activity, coroutine.sizeTask.getCommentIndex(), coroutine.sizeTask.getSourceId())
            } else if (obj is Comment) {
                ThemeUtils.prepareCommentCollage(obj, coroutine.activity, coroutine.sizeTask.getParentIndex(), coroutine.sizeTask.getSourceId())
            } else if (obj is SubComment) {
                val comment = obj.comment
                // Items of any other type are skipped.
                ThemeUtils.prepareCommentCollage(comment, coroutine.activity, coroutine.sizeTask.getReplyIndex(), coroutine.sizeTask.getSourceId())
            }
        }
    }
}
