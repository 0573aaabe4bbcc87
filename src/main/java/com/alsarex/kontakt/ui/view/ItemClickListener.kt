/*
 * Turns taps reported by ExpandableTextView into navigation. A group or user id is wrapped in a
 * new Group or User parcelable and passed under a fixed extras key to GroupActivity or
 * UserActivity. A comment tap re-renders that comment in the PostBodyView this listener was
 * created with. Post taps and post actions do nothing.
 */
package com.alsarex.kontakt.ui.view

import android.view.View

import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ExpandableTextView.ExpandableTextListener

import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.startActivityWithParcelables


class ItemClickListener(private val postBodyView: PostBodyView) : ExpandableTextListener {

    override fun onGroupClick(view: View, group: Int) {
        // The group's name comes from the group_name string resource, so the opened screen
        // receives only the id plus that fixed text.
        val group = Group(group, view.context.getString(R.string.group_name))
        view.context?.startActivityWithParcelables(
            GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group)
        )
    }

    override fun onPostClick(view: View, post: Post) {
        //no-op
    }

    override fun onCommentClick(view: View, comment: Comment) {
        if (comment == null) return
        // Re-renders the comment in the owning view, passing true for showAllText so the text is
        // shown in full. This reuses the view's current glide, which must already be set.
        postBodyView.showComment(
            view.context.isAutoPlayGifs(),
            comment,
            postBodyView.glide,
            true,
            postBodyView.videoListener
        )
    }

    override fun onUserClick(view: View, user: Int) {
        val user = User(user, view.context.getString(R.string.profile_name), view.context.getString(R.string.profile_last_name))
        view.context?.startActivityWithParcelables(
            UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user)
        )
    }

    override fun onPostAction(view: View, post: Post) {
        //no-op
    }
}
