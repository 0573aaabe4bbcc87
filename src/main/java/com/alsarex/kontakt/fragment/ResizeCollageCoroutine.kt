package com.alsarex.kontakt.fragment

import app.adapter.ProfileFeedAdapter
import kotlinx.coroutines.CoroutineScope

// Block that redraws the feed once the collage has been resized.
internal fun UserFragment.resizeCollageCoroutine(adapter: ProfileFeedAdapter): suspend CoroutineScope.() -> Unit = {
    adapter.notifyDataSetChanged()
}
