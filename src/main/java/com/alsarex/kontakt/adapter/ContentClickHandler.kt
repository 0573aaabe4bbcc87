/*
 * Turns clicks on content views into navigation. Post clicks, post long clicks and comment clicks
 * do nothing. Group and user requests build a model from the id and string resources, then start
 * GroupActivity or UserActivity with that model as a parcelable extra under a fixed key.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.ui.view.ContentClickListener

internal class ContentClickHandler : ContentClickListener.AttachmentClickListener {

    override fun onPostClick(view: View, post: Post?) {}

    override fun onPostLongClick(view: View, post: Post?) {}

    override fun onCommentClick(view: View, comment: Comment?) {}

    override fun openGroup(view: View, groupId: Int) {
        // The group name is read from the R.string.group_name resource, not looked up by id, so
        // only the id identifies the group.
        val group = Group(groupId,
                view.context.getString(R.string.group_name))
        val context = view.context
        if (context != null) {
            // Each activity receives its model under a different key string, and the receiving
            // side has to read the extra with that same key.
            context.startActivityWithParcelables(GroupActivity::class.java, mapOf(Pair("com.alsarex.kontakt.adapter.FeedPostAdapter.group", group)))
        }
    }

    override fun openUser(view: View, userId: Int) {
        val user = User(userId,
                view.context.getString(R.string.profile_name), view.context.getString(R.string.profile_last_name))
        val context = view.context
        if (context != null) {
            context.startActivityWithParcelables(UserActivity::class.java, mapOf(Pair("com.alsarex.kontakt.adapter.user", user)))
        }
    }
}
