/*
 * Receives a newsfeed response for the user screen and passes its items to
 * UserFragment.WallThread, together with the photo size to fit and the fragment's adapter. The
 * activity, adapter, outer callback and items are each wrapped in a WeakReference before being
 * handed over. Errors go to the optional outer callback, whether they come from the request or
 * from a missing adapter. Request errors are also shown in a toast when the fragment has a
 * context.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.ProfileHeadingFeedPostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

class WillRefreshCallback(
    private val tab: Int,
    private val fragment: UserFragment,
    private val filter: String,
    private val callback: VKApiCallback<*>?
) : VKApiCallback<VKApiGetNewsfeedResponse> {

    override fun success(result: VKApiGetNewsfeedResponse) {
        val adapter = fragment.getAdapter() as? ProfileHeadingFeedPostAdapter

        // When the fragment's adapter is not a ProfileHeadingFeedPostAdapter, the outer callback
        // gets an exception with code -5 instead, and nothing else runs.
        if (adapter == null) {
            callback?.fail(VKApiExecutionException(-5, "UserFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
            return
        }

        if (fragment.activity != null) {
            val desiredPhotoHeight = fragment.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val displayMetrics = fragment.resources.displayMetrics
            val globalMargins =
                fragment.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + fragment.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            // Width is the screen width minus both edge margins. For example, a 1080 px screen
            // with margins of 40 and 40 gives 1000.
            val desiredPhotoWidth = displayMetrics.widthPixels - globalMargins
            UserFragment.WallThread(
                WeakReference(fragment.activity), filter, desiredPhotoWidth, desiredPhotoHeight,                 WeakReference(adapter),
                tab,
                WeakReference(callback),
                WeakReference(result.items)
            ).run()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)
        fragment.context?.let { Toast.makeText(it, error.message ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}
