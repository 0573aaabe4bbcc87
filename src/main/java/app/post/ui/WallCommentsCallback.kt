/*
 * Passes a threaded wall-comments response or error to the caller's lambdas, then binds the
 * adapter to the fragment in both cases. When the adapter given is null, only the lambda runs and
 * nothing is bound.
 */
package app.post.ui

import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class WallCommentsCallback(
        private val onSuccess: (WallTreeCommentsResponse) -> Unit,
        private val adapter: PostAdapter?, private val fragment: PostFragment,
        private val onError: (VKApiExecutionException) -> Unit
) : VKApiCallback<WallTreeCommentsResponse> {
    override fun success(result: WallTreeCommentsResponse) {
        // onSuccess runs before binding so the adapter already contains the comment tree when it
        // is attached.
        onSuccess(result)
        adapter?.let {
            this.fragment.bindAdapter(it)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // The adapter is bound after an error as well, so the list still appears with whatever it
        // already holds.
        onError(error)
        adapter?.let {
            this.fragment.bindAdapter(it)
        }
    }
}
