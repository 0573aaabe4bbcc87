/*
 * Runs ThemeUtils.prepareComment on one comment, using the favorite color and source type of the
 * owning CommentReplaceTask, with no adapter or list changes.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.fragment.TreeCommentsFragment.CommentReplaceTask
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils

class UpdateCommentTaskCoroutine(private val outer: CommentReplaceTask, private val comment: Comment, private val activity: Activity) {

    suspend fun run() {
        ThemeUtils.prepareComment(comment, activity, outer.favoriteColor, outer.sourceType)
    }

}
