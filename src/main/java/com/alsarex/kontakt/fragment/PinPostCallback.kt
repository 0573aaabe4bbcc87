/*
 * Action callback for pinning a post. On success it marks the post as pinned, rebuilds the
 * fragment menu from its post, photo and video, and shows a confirmation toast. On error it calls
 * super.onError and then shows the exception message or a generic string, but only while the
 * fragment has a context.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.vk.api.sdk.exceptions.VKApiExecutionException

class PinPostCallback(
    private val post: Post,
    private val fragment: PostFragment
) : CommentRepository.ActionCallback() {
    
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        val context = fragment.context
        if (context != null) {
            val message = e?.message ?: context.getString(R.string.an_error_occurred)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        // Only is_pinned is set here, and the other post flags are left as they are.
        post.is_pinned = true
        val photo: Photo? = fragment.photo
        val video: Video? = fragment.video
        fragment.setMenuTargets(fragment.getPost(), photo, video)

        val context = fragment.context
        if (context != null) {
            Toast.makeText(context, R.string.post_pined, Toast.LENGTH_SHORT).show()
        }
    }
}
