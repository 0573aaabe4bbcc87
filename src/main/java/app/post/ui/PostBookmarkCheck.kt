/*
 * When invoked, removes the post from faves by owner id and id.
 */
package app.post.ui

import app.vk.api.VKFave
import com.alsarex.kontakt.model.Post
import ui.callback.Result

class PostBookmarkCheck(private val post: Post) : Function0<Result<Boolean>> {
    override fun invoke(): Result<Boolean> =
        VKFave.removePost(post.owner_id, post.id)
}
