package app.post.ui

import app.vk.api.VKFave
import com.alsarex.kontakt.model.Video
import ui.callback.Result

/**
 * Removes the video from faves with its owner id but the fragment's videoId.
 */
class VideoBookmarkCheck(
    private val video: Video,
    private val fragment: PostFragment
) : Function0<Result<Boolean>> {
    override fun invoke(): Result<Boolean> =
        VKFave.removeVideo(video.owner_id, fragment.videoId)
}
