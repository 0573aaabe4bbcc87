/*
 * Measures a page of wall posts, adds them to the adapter and reports the next offset.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter
import com.alsarex.kontakt.model.Post
import com.vk.api.sdk.VKApiCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.wallThreadRunCoroutine(
    thread: GroupFragment.WallThread,
    activity: Activity?,
    list: MutableList<Post>,
    adapter: GroupHeadingFeedPostAdapter?,
    callback: VKApiCallback<String?>?) {
    // Measuring runs on the main dispatcher and finishes before any adapter change.
    async(Dispatchers.Main) {
        wallThreadTaskCoroutine(thread, activity, list)
    }.await()
    if (thread.query == null) {
        adapter?.clearItems()
    }
    adapter?.items?.addAll(list)
    // The next offset is count plus 20, so a count of 40 gives "60". An empty page sends null
    // instead.
    val offset = (thread.count + 20).toString()
    callback?.success(if (list.isNotEmpty()) offset else null)
}
