/*
 * Runs CollageUpdateTask in the given scope and waits for it before calling adapter.e(), so that
 * call never comes before every item's collage has been prepared.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.PostAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class CollageUpdateCoroutine(
    val sizeTask: PostFragment.AdapterSizeTask,
    val adapter: PostAdapter,
    val activity: Activity
) {
    suspend fun run(scope: CoroutineScope) {
        // Rebuild the collages of all items before refreshing the list
        val task = scope.async {
            CollageUpdateTask(this@CollageUpdateCoroutine).run()
        }
        task.await()
        adapter.e()
    }
}
