/*
 * Turns a tree-comments response into post-screen adapter rows: it keeps the post in row 0,
 * measures each comment and its thread, flattens the threads, and inserts them after the post. It
 * then scrolls to a target comment or past the new rows. Last, it asks for the names of the users
 * and groups being replied to, and ReplyOwnerCallback reads the adapter back through getAdapter.
 */
package com.alsarex.kontakt.fragment

import app.post.ui.PostFragment
import android.util.DisplayMetrics
import android.util.Log
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.navigation.ThemeUtils
import api.APIManager
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentsLoadMore
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse

internal class CommentsLoadHandler(
    private val fragment: PostFragment,
    private val adapter: PostAdapter?,
    private val isRefresh: Boolean
) {

    fun handleResponse(result: WallTreeCommentsResponse) {
        // Cleared before the null-adapter return, so it is reset even when nothing is shown.
        fragment.pendingScroll = false
        val adapter = this.adapter ?: return
        if (isRefresh) {
            adapter.items.clear()
        } else {
            fragment.removeLoadMoreRow(adapter)
            fragment.bindAdapter(adapter)
        }
        // Becomes 1 when row 0 holds the post, so every comment index is shifted past it.
        var postOffset = 0
        val post = fragment.post
        // The post is measured and added only when the list is empty, that is, after a refresh or
        // on first load.
        if (adapter.items.isEmpty() && post != null) {
            postOffset = 1
            fragment.context?.apply {
                val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                val desiredPhotoWidth = resources.displayMetrics.widthPixels
                ThemeUtils.measurePost(post, this, desiredPhotoWidth, desiredPhotoHeight)
            }
            adapter.items.add(post)
            adapter.notifyItemChanged(0)
        } else if (adapter.items.isNotEmpty() && adapter.items.first() is Post) {
            postOffset = 1
            // The post row is replaced in place; the !! throws if the fragment has no post here.
            adapter.items[0] = fragment.post!!
            adapter.notifyItemChanged(0)
        }
        // An empty response leaves only the post row, with no scroll and no name lookup.
        if (result.items.isEmpty()) {
            return
        }
        val commentReplyToUserIds = ArrayList<Int>()
        val commentReplyToGroupIds = ArrayList<Int>()
        val comments = result.items
        val replyFlattener = CommentFlattener(ArrayList())
        if (comments.isNotEmpty()) {
            // Stored from the response's last comment, which becomes the first comment row after
            // the reverse below.
            fragment.selectedId = comments.last().id
            if (comments.isNotEmpty()) {
                fragment.context?.apply {
                    var desiredPhotoHeight: Int = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                    var displayMetrics: DisplayMetrics = resources.displayMetrics
                    // With a 1080 px screen, margins of 16 and a 48 px avatar, the photo width is
                    // 1080 - (32 + 32 + 48) = 968.
                    var contentPadding: Int =
                        resources.getDimensionPixelSize(R.dimen.left_edge_margin) * 2 +
                                resources.getDimensionPixelSize(R.dimen.right_edge_margin) * 2 +
                                resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
                    var desiredPhotoWidth: Int = displayMetrics.widthPixels - contentPadding
                    var documentPadding: Float = fragment.resources.getDimension(R.dimen.comment_2level_padding_left)
                    var unlimitedPadding: Int =
                        resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                                resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                                resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
                    // desiredPhotoWidth already leaves out the edge margins and the avatar.
                    var limitedWidth: Float = desiredPhotoWidth - fragment.resources.getDimension(
                        R.dimen.comment_2level_padding_left
                    )
                    // One walker is shared by every top-level comment, and each thread starts at
                    // depth 1 with the narrower second-level width.
                    val threadTreeHelper = CommentTreeWalker(
                        this,
                        desiredPhotoHeight,
                        this@CommentsLoadHandler,
                        commentReplyToUserIds,
                        commentReplyToGroupIds,
                        comments
                    )
                    for (comment in comments) {
                        ThemeUtils.measureComment(
                            comment,
                            this,
                            desiredPhotoWidth,
                            desiredPhotoHeight
                        )
                        // A negative id is stored by its absolute value in the group list, so -15
                        // becomes 15; ids are not de-duplicated.
                        if (comment.reply_to_user > 0) {
                            commentReplyToUserIds.add(comment.reply_to_user)
                        } else if (comment.reply_to_user < 0) {
                            commentReplyToGroupIds.add(-comment.reply_to_user)
                        }
                        threadTreeHelper.walkThread(1, comment, limitedWidth.toInt())
                    }
                }

                // After the reverse, the rows are [lastComment, its replies, load-more, input, …,
                // firstComment, …], so the response order ends up inverted.
                for (comment in comments) {
                    replyFlattener.flatten(0, postOffset, comment)
                }
                // The flattened list was built backwards; restore display order.
                replyFlattener.list.reverse()
            }
        }
        // A jump is requested only when a target comment exists and isIgnoreRefresh is set.
        var scrollToComment =
            fragment.targetComment != null && fragment.isIgnoreRefresh
        var targetPosition = -1
        if (!replyFlattener.list.isEmpty()) {
            if (scrollToComment) {
                targetPosition = replyFlattener.list.indexOfFirst { it is Comment && fragment.targetComment?.commentId == it.commentId }

                // A found row is converted to an adapter index, and both flags are cleared so a
                // later load does not jump again.
                if (targetPosition != -1) {
                    targetPosition += postOffset
                    scrollToComment = false
                    fragment.isIgnoreRefresh = false
                    Log.d("post scrollPos", "add_count = ${replyFlattener.list.size}, pos = $targetPosition")
                }
            }
            adapter.items.addAll(postOffset, replyFlattener.list)
            // With more than 40 top-level comments, a load-more row goes before the comments,
            // pushing a found target down one.
            if (result.items.size > 40) {
                adapter.items.add(postOffset, CommentsLoadMore(-1, result.count))
                if (targetPosition != -1) {
                    targetPosition += 1
                }
            }
            adapter.notifyDataSetChanged()

            // If the target was not found, no scroll happens; otherwise the default is the row
            // just past the inserted block, for example 1 + 30 = 31.
            if (scrollToComment) {
                fragment.setEmptyState(false)
            } else {
                if (targetPosition == -1) {
                    targetPosition = if (result.items.size > 40) {
                        postOffset + 1 + replyFlattener.list.size
                    } else {
                        postOffset + replyFlattener.list.size
                    }
                }
                fragment.recyclerView.scrollToPosition(targetPosition)
            }
        }
        // Names are requested in dative case only when a reply id was collected.
        if (!commentReplyToUserIds.isEmpty() || !commentReplyToGroupIds.isEmpty()) {
            APIManager.getUsersAndGroups(
                commentReplyToUserIds,
                commentReplyToGroupIds,
                nameCase = "dat",
                callback = ReplyOwnerCallback(this)
            )
        }
    }

    /**
     * Lets ReplyOwnerCallback reach the adapter after the lookup returns.
     */
    fun getAdapter(): PostAdapter? {
        return this.adapter
    }
}
