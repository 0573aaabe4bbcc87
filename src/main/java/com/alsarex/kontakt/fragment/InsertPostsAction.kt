/*
 * Lays out each post's tree against the hosting activity, and does nothing when the fragment is
 * detached.
 */
package com.alsarex.kontakt.fragment

import app.kontakt.extensions.layoutPostTreeInContext
import com.alsarex.kontakt.model.Post

fun GroupFragment.insertPosts(posts: List<Post>, type: Int, start: Int) {
    val fragmentActivity = activity ?: return
    for (item in posts)
        item.layoutPostTreeInContext(fragmentActivity, type, start)
}
