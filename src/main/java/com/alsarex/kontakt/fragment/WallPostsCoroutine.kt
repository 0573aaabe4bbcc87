package com.alsarex.kontakt.fragment

import app.kontakt.extensions.layoutPostTree
import com.alsarex.kontakt.model.Post
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.CoroutineScope

// Block that lays out every post of the list for the given size.
internal fun UserFragment.wallPostsCoroutine(items: VKList<Post>, width: Int, height: Int): suspend CoroutineScope.() -> Unit = {
    for (post in items) {
        // Posts are laid out one by one in list order; an empty list does nothing.
        post.layoutPostTree(width, height)
    }
}
