/*
 * Passes a newsfeed page for the group to GroupFragment.WallThread, which fills the fragment's
 * feed adapter and answers the caller's callback. A missing adapter gets the synthetic -5 error,
 * and API failures go to that callback and also appear as a toast.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

class NewsfeedCallback internal constructor(private val groupId: Int, private val fragment: GroupFragment, private val query: String, private val offset: Int, private val count: Int, private val callback: VKApiCallback<*>?) : VKApiCallback<VKApiGetNewsfeedResponse> {

    override fun success(result: VKApiGetNewsfeedResponse) {
        val adapter: GroupHeadingFeedPostAdapter? = fragment.getFeedAdapter() as? GroupHeadingFeedPostAdapter
        if (adapter != null) {
            // The star-typed callback is cast to VKApiCallback<String>? so that WallThread accepts
            // it, and run() executes on the current thread.
            GroupFragment.WallThread(
                WeakReference(fragment.activity),
                WeakReference(fragment),
                query,
                offset,
                count,
                WeakReference(adapter),
                groupId,
                WeakReference(callback as VKApiCallback<String>?),
                WeakReference(result.items)
            ).run()
        } else {
            callback?.fail(VKApiExecutionException(-5, "GroupFragment.getGroupProfileInfo", false, "Произошла ошибка", Bundle.EMPTY))
        }
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.fail(error)

        fragment.context?.also {
            // Uses the exception message, or the generic string when it is null, and shows nothing
            // if the fragment is detached.
            Toast.makeText(it, error.message ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }
}
