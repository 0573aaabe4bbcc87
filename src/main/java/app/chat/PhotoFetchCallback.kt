/*
 * Fills in a message's photo attachments from a photo fetch response. Each returned photo is
 * matched by id against the message's photos, and its tags, counters, flags and fields are copied
 * over. The optional callback is then told about success.
 */
package app.chat

import android.util.Log
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager

/**
 * Copies fetched photo data into the matching photos of a message
 */
class PhotoFetchCallback internal constructor(private val message: Message, private val callback: APIManager.ActionCallback?) : VKApiCallback<VKApiPhotoArrayResponse> {
    /**
     * Update attachments
     */
    override fun success(result: VKApiPhotoArrayResponse) {
        val attachments = message.photos
        for (photo in result) {
            for (attachment in attachments) {
                // The break stops at the first attachment with this id, so a later duplicate keeps
                // its old data.
                if (attachment.id == photo.id) {
                    attachment.tags = photo.tags
                    attachment.comments = photo.comments
                    attachment.likes = photo.likes
                    attachment.user_likes = photo.user_likes
                    attachment.reposts = photo.reposts
                    attachment.user_reposted = photo.user_reposted
                    attachment.can_comment = photo.can_comment
                    attachment.fields = photo.fields
                    break
                }
            }
        }
        callback?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        // Failure is only logged; the callback is not notified.
        Log.e("ChatFragment", error.errorMsg ?: "Fail VKPhotos.getByIds")
    }
}
