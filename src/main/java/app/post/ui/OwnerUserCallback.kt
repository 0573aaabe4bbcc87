/*
 * Applies a fetched user as owner of the fragment's video, photo and post, and as the post's
 * author, then hands the post to the adapter. It then refreshes the fragment and reports to the
 * optional action callback.
 */
package app.post.ui

import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.User
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class OwnerUserCallback(
    private val fragment: PostFragment,
    private val callback: APIManager.ActionCallback?
) : VKApiCallback<User> {

    override fun success(user: User?) {
        val adapter = fragment.adapter as? PostAdapter
        // A null user skips all updates, yet the fragment still refreshes and success is reported.
        user?.let { u ->
            fragment.video?.owner = u
            fragment.photo?.owner = u
            fragment.post?.let { p ->
                p.owner = u
                p.from = u
                adapter?.post = p
            }
            // A photo URL triggers a new size request sized to screen width and the desired photo
            // height.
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

    /**
     * Failure also refreshes the fragment before the error is passed on.
     */
    override fun fail(error: VKApiExecutionException) {
        fragment.refreshAfterUpdate(true)
        callback?.onError(error)
    }
}
