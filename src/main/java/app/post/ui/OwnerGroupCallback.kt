/*
 * Takes a groups response and makes the chosen group the owner of the fragment's video and post.
 * The group is also set as the post's author, and the post is pushed to the adapter. Success and
 * failure both refresh the fragment first, and then the optional action callback is told.
 */
package app.post.ui

import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import fg.m_2

class OwnerGroupCallback(
    private val fragment: PostFragment,
    private val callback: APIManager.ActionCallback?
) : VKApiCallback<VKApiGroupsResponse> {

    override fun success(response: VKApiGroupsResponse?) {
        // A null response or null items leaves group null, which skips every owner update but
        // still refreshes and reports success.
        val group = response?.items?.let { m_2.Q(it) }
        val adapter = fragment.adapter as? PostAdapter
        if (group != null) {
            fragment.video?.owner = group
            fragment.post?.let { p ->
                p.owner = group
                p.from = group
                adapter?.post = p
            }
            // With a photo URL present, the photo size is requested again at full screen width and
            // the desired photo height dimension.
            if (fragment.photoUrl != null) {
                val maxHeight =
                    fragment.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
                val maxWidth = fragment.resources.displayMetrics.widthPixels
                fragment.requestPhotoSize(maxWidth, maxHeight, false, null)
            }
        }
        fragment.refreshAfterUpdate(true)
        callback?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.refreshAfterUpdate(true)
        callback?.onError(error)
    }
}
