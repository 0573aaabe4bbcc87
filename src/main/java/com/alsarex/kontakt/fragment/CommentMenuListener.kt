/*
 * Handles the popup menu shown for a single comment on a post screen. Each menu id leads to one
 * action: opening the list of who liked the comment, handing the comment to the fragment for
 * editing, deleting it through APIManager, or filing a complaint with a numeric reason. Delete and
 * complaint results come back through DeleteCommentCallback and ComplaintCallback. Those callbacks
 * receive this listener and reach the fragment and comment through its public fields.
 */
package com.alsarex.kontakt.fragment

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import com.alsarex.kontakt.model.Comment
import app.post.ui.PostFragment
import app.kontakt.extensions.openLikesForObject

class CommentMenuListener(
    val fragment: PostFragment,
    val comment: Comment,
    val ownerId: Int,
    val accessKey: String) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Nothing opens unless the fragment still has both its post and a context. The post's
            // type is passed on with the comment, and only likes are listed, not reposts.
            R.id.more_who_liked -> {
                fragment.post?.let { post ->
                    fragment.context?.let { context ->
                        context.openLikesForObject(comment = comment,
                                type = post.post_type,
                                repostsOnly = false)
                    }
                }
            }
            R.id.more_edit -> {
                // For editing, this listener only assigns the comment to the fragment's comment
                // property.
                fragment.comment = comment
            }
            R.id.more_delete -> {
                // A comment that is still being sent, or whose sending failed, is not deleted. The
                // user sees a toast instead, and only when the fragment has a context.
                if (comment.isSending || comment.isFailedSending) {
                    fragment.context?.let { context ->
                        Toast.makeText(context, R.string.comment_cant_delete, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The callback keeps this listener so that it can later reach the fragment and
                    // the comment id.
                    APIManager.deleteComment(ownerId, comment.id, accessKey,
                            DeleteCommentCallback(this))
                }
            }
            R.id.action_complain_child_porno,
            R.id.action_complain_drugs_propaganda,
            R.id.action_complain_extrimism,
            R.id.action_complain_insult,
            R.id.action_complain_material_for_adults,
            R.id.action_complain_spam,
            R.id.action_complain_suicide,
            R.id.action_complain_violence -> {
                // Report reason code sent along with the complaint
                val reasonId = when(item.itemId) {
                    // Each complaint item maps to a fixed reason code: for example, the spam item
                    // sends 0 and the suicide item sends 8. The else branch is needed for the when
                    // expression to compile, and it makes unknown ids return false.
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
                APIManager.reportComment(ownerId, comment.id, accessKey,
                        reasonId, ComplaintCallback(this))
            }
            else -> return false
        }
        return false
    }
}
