/*
 * Passes a comments response or error to the caller's lambdas and then binds the adapter to the
 * fragment. Because binding happens in both branches, the list is attached whether loading worked
 * or not.
 */
package app.post.ui

import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LoadCommentsCallback(
        private val onSuccess: (Any) -> Unit,
        private val fragment: PostFragment,
        private val adapter: PostAdapter,
        private val onError: (VKApiExecutionException) -> Unit
) : VKApiCallback<VKApiGetCommentsResponse> {
    override fun success(result: VKApiGetCommentsResponse) {
        // onSuccess runs first, so the adapter already holds the loaded comments when it is bound.
        onSuccess(result)
        fragment.bindAdapter(adapter)
    }

    override fun fail(error: VKApiExecutionException) {
        onError(error)
        fragment.bindAdapter(adapter)
    }
}
