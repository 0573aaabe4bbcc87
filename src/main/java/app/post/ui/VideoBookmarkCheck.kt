package app.post.ui

import app.vk.api.VKFave
import com.alsarex.kontakt.model.Video
import ui.callback.Result

/**
 * Removes the video from faves by its owner id and id.
 */
class VideoBookmarkCheck(
    private val video: Video,
    private val fragment: PostFragment
) : Function0<Result<Boolean>> {
    override fun invoke(): Result<Boolean> =
        VKFave.removeVideo(video.owner_id, video.id)
}
