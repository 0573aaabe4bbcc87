/*
 * Updates a post in the feed on the Default dispatcher, then places it at the top of the adapter
 * held by the thread. For edits, it also stops the fragment's refresh and notifies the edit view.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.ThemeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class UpdatePostCoroutine (
    val thread: PostFragment.UpdatePostThread,
    val post: Post,
    val activity: Activity
) {
    suspend fun run() {
        // run suspends here until updatePostInFeed finishes, so the adapter is only touched after
        // the post is updated.
        coroutineScope {
            val job = async(Dispatchers.Default) {
                ThemeUtils.updatePostInFeed(
                    post, activity,
                    thread.photoIndex,
                    thread.videoIndex
                )
            }
            job.await()
        }
        with (thread.adapterRef.get()) {
            this?.setHeader(post)
            val items = this?.items
            // Slot 0 holds the post. An empty list gets it inserted, a Post already at 0 is
            // replaced, and any other first item is pushed down. If the adapter reference yields
            // null, every step is skipped.
            if (this != null && items != null && items.isEmpty()) {
                items.add(0, post)
                this.notifyItemInserted(0)
            } else if (items?.firstOrNull() is Post) {
                items?.set(0, post)
                this?.notifyItemChanged(0)
            } else {
                items?.add(0, post)
                this?.notifyItemInserted(0)
            }
        }
        if (thread.isEdit) {
            thread.fragmentRef.get()?.stopRefreshing()
            thread.editViewRef?.get()?.onSuccess()
        }
    }
}
