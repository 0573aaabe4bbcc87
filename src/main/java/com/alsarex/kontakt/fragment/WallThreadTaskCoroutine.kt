/*
 * Measures each post for the thread's offset and width in the given activity; with no activity,
 * nothing is measured.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.ThemeUtils

internal fun wallThreadTaskCoroutine(
    thread: GroupFragment.WallThread,
    activity: Activity?,
    posts: MutableList<Post>
) {
    activity?.let {
        posts.forEach { post ->
            ThemeUtils.measurePost(post, it, thread.offset, thread.width)
        }
    }
}
