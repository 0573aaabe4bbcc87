/*
 * Applies a loaded page of threaded comments to the comments adapter. It removes the load-more and
 * progress placeholders, or clears everything on refresh, and keeps the parent comment pinned as
 * item 0. It then lays out every comment and nested reply to the free text width and inserts the
 * built items after that header. Reply-target ids gathered during layout are resolved in one
 * request at the end.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.CommentsLoadMore
import com.alsarex.kontakt.model.MainComment
import com.alsarex.kontakt.model.ProgressItem
import app.kontakt.extensions.applyCommentPadding
import api.APIManager
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse

internal class CommentsResponseHandler(
    private val fragment: TreeCommentsFragment,
    private val refresh: Boolean,
) : Function1<WallTreeCommentsResponse, Unit> {

    override fun invoke(parsedResponse: WallTreeCommentsResponse) {
        applyCommentsResponse(parsedResponse)
    }

    private fun applyCommentsResponse(parsedResponse: WallTreeCommentsResponse) {
        // Reset before the adapter check, so it is cleared even when no CommentsAdapter is
        // attached.
        fragment.isLoadingThread = false

        val adapter = fragment.adapter as? CommentsAdapter ?: return

        val reply_image_size = fragment.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val displayMetrics = fragment.resources.displayMetrics
        val items = adapter.items

        if (!refresh) {
            var removed = false

            // Only the first placeholder of each kind is removed, and the progress index is looked
            // up after the load-more removal has shifted the list.
            val loadMoreIndex = items.indexOfFirst { it is CommentsLoadMore }
            if (loadMoreIndex != -1) {
                items.removeAt(loadMoreIndex)
                removed = true
            }

            val progressIndex = items.indexOfFirst { it is ProgressItem }
            if (progressIndex != -1) {
                items.removeAt(progressIndex)
                removed = true
            }

            if (removed) adapter.notifyDataSetChanged()
        } else {
            items.clear()
        }

        val listResponseCount = parsedResponse.count
        fragment.rootComment?.thread_count = listResponseCount

        // offset becomes 1 when a header holds position 0, so loaded comments land after it.
        var offset = 0
        val mainComment = adapter.parentComment
        if (mainComment != null) {
            // An empty list gets the header with a full refresh, an existing header is replaced in
            // place, and anything else gets it inserted in front.
            when {
                items.isEmpty() -> {
                    items.add(0, MainComment(0, mainComment))
                    adapter.notifyDataSetChanged()
                }
                items.firstOrNull() is MainComment -> {
                    items[0] = MainComment(0, mainComment)
                    adapter.notifyItemChanged(0)
                }
                else -> {
                    items.add(0, MainComment(0, mainComment))
                    adapter.notifyItemInserted(0)
                }
            }
            offset = 1
        }

        val repliedToUsers = java.util.ArrayList<Int>()
        val repliedToGroups = java.util.ArrayList<Int>()

        val list = parsedResponse.items
        if (!list.isEmpty()) {
            fragment.lastCommentId = list.last().id

            val ctx = fragment.getContext()

            // Without a context no layout is done and no reply ids are collected, yet the items
            // are still added.
            if (ctx != null) {
                // For example, a 1080px screen with 16px margins and a 48px avatar leaves 1080 -
                // (32 + 32 + 48) = 968px for text.
                val nonTextSize = ctx.resources.getDimensionPixelSize(R.dimen.left_edge_margin) * 2 +
                        ctx.resources.getDimensionPixelSize(R.dimen.right_edge_margin) * 2 +
                        ctx.resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
                val desired_text_width = displayMetrics.widthPixels - nonTextSize
                fragment.resources.getDimension(R.dimen.comment_2level_padding_left)
                // Nested replies use this narrower width at every depth, since the recursion
                // passes it unchanged.
                val nestedTextWidth = desired_text_width - fragment.resources
                    .getDimension(R.dimen.comment_2level_padding_left)

                // lays out nested replies and collects the ids of the users and groups they answer to
                fun collectThreadReplies(level: Int, comment: Comment, width: Int) {
                    for (threadComment in comment.thread_items) {
                        threadComment.applyCommentPadding(ctx, width, reply_image_size)
                        // Positive reply_to_user is a user id, negative is a group stored negated,
                        // and zero is skipped.
                        if (threadComment.reply_to_user > 0) {
                            repliedToUsers.add(threadComment.reply_to_user)
                        } else if (threadComment.reply_to_user < 0) {
                            repliedToGroups.add(-threadComment.reply_to_user)
                        }
                        collectThreadReplies(level + 1, threadComment, width)
                    }
                }

                for (comment in list) {
                    comment.applyCommentPadding(ctx, desired_text_width, reply_image_size)
                    if (comment.reply_to_user > 0) {
                        repliedToUsers.add(comment.reply_to_user)
                    } else if (comment.reply_to_user < 0) {
                        repliedToGroups.add(-comment.reply_to_user)
                    }
                    collectThreadReplies(1, comment, nestedTextWidth.toInt())
                }
            }

            val commentList = fragment.buildCommentItems(list)
            items.addAll(offset, commentList)

            // With more than 40 items, a load-more marker carrying the total count goes ahead of
            // the new comments.
            if (parsedResponse.items.size > 40) {
                items.add(offset, CommentsLoadMore(-1, parsedResponse.count))
            }

            adapter.notifyDataSetChanged()

            // Scrolls just past the new comments, one slot further when the marker exists; for
            // example, header + marker + 50 comments gives 52.
            if (parsedResponse.items.size > 40) {
                fragment.scrollToPosition(offset + 1 + commentList.size)
            } else {
                fragment.scrollToPosition(offset + commentList.size)
            }
        }

        if (repliedToUsers.isNotEmpty() || repliedToGroups.isNotEmpty()) {
            APIManager.getUsersAndGroups(
                repliedToUsers, repliedToGroups,
                nameCase = "dat",
                callback = UsersGroupsResolveCallback(adapter)
            )
        }
    }
}
