package com.alsarex.kontakt.fragment

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.navigation.ThemeUtils

/**
 * Handles the comment popup menu. Every handled item still returns false, as does any unknown
 * item.
 */
internal class CommentMenuListener(val fragment: TreeCommentsFragment, val view: View?, val comment: Comment, val context: Context): PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more_edit -> {
                fragment.editComment(comment)
            }
            R.id.action_complain_extrimism,
            R.id.action_complain_child_porno,
            R.id.action_complain_drugs_propaganda,
            R.id.action_complain_spam,
            R.id.action_complain_suicide,
            R.id.action_complain_material_for_adults,
            R.id.action_complain_violence,
            R.id.action_complain_insult -> {
                // type: 0 - spam; 1 - child porno; 2 - extremism; 3 - violence; 4 - drug propaganda; 5 - adult material; 6 - insult; 8 - suicide
                val reason: Int = when (item.itemId) {
                    // Code 7 is never sent; suicide maps to 8. An unmatched id returns false
                    // without reporting.
                    R.id.action_complain_spam -> 0
                    R.id.action_complain_child_porno -> 1
                    R.id.action_complain_extrimism -> 2
                    R.id.action_complain_violence -> 3
                    R.id.action_complain_drugs_propaganda -> 4
                    R.id.action_complain_material_for_adults -> 5
                    R.id.action_complain_insult -> 6
                    R.id.action_complain_suicide -> 8
                    else -> return false
                }
                // The report uses the fragment's owner and source type; the result goes to
                // ComplaintCallback.
                CommentRepository
                    .reportComment(fragment.ownerId, comment.id, fragment.sourceType, reason, ComplaintCallback(this))
            }
            R.id.more_who_liked -> {
                // With no view or no view context, nothing is shown.
                view?.context?.run {
                    ThemeUtils.showLikes(this, comment = comment, sourceType = fragment.sourceType, itemId = fragment.ownerId, isPost = false)
                }
            }
            R.id.more_delete -> {
                // Comments that are still sending or whose send failed cannot be deleted; a toast
                // is shown instead.
                if (!comment.isSending && !comment.isFailedSending) {
                    CommentRepository
                        .deleteComment(fragment.ownerId, comment.id, fragment.sourceType, DeleteCommentCallback(this))
                } else {
                    Toast.makeText(context, R.string.comment_cant_delete, Toast.LENGTH_SHORT).show()
                }
            }
            else -> return false
        }
        return false
    }

}
