/*
 * Re-lays every Post among the adapter's items for the given width and height in the fragment's
 * context. Other items are skipped, and a detached fragment makes it a no-op.
 */
package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter
import com.alsarex.kontakt.model.Post
import app.kontakt.extensions.layoutPostTreeInContext

internal fun resizeCollageTaskCoroutine(
    fragment: GroupFragment,
    adapter: GroupHeadingFeedPostAdapter,
    width: Int,
    height: Int
) {
    val context = fragment.context
    context?.let { c ->
        adapter.items.forEach { investigate ->
            if (investigate is Post)
                investigate.layoutPostTreeInContext(c, width, height)
        }
    }
}
