/*
 * Turns incoming push payloads for birthdays, accepted friend requests, mentions, comments and
 * wall posts into notifications. It fetches the missing user, group or wall text from the VK API,
 * writes it onto the payload or wraps it in an info object, and passes it to NotificationHelper on
 * the main thread. Birthday and friend-accepted run on the main scope and switch to IO only for
 * the request. Mention, comment and post run on the IO scope and switch to Main only to show the
 * notification. Every resolver logs a Failure and stops, and nothing is shown when App.context is
 * null.
 */
package app.util

import android.util.Log
import api.APIManager
import app.data.NotificationHelper
import app.kontakt.extensions.loadUser
import app.kontakt.extensions.openDefaultRealm
import app.vk.api.VKUsers
import app.vk.api.WallApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushVKFriendAccepted
import com.alsarex.kontakt.push.PushVkBirthday
import com.alsarex.kontakt.push.PushVkComment
import com.alsarex.kontakt.push.PushVkMention
import com.alsarex.kontakt.push.PushVkPost
import com.alsarex.kontakt.push.vo.PushBirthdayInfo
import com.alsarex.kontakt.push.vo.PushCommentInfo
import com.alsarex.kontakt.push.vo.PushFriendAcceptedInfo
import com.alsarex.kontakt.push.vo.PushPostInfo
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiWallGetByIdResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.Result.Failure
import ui.callback.Result.Success

object PushInfoResolver {
    /**
     * Shared by all resolvers; each public resolve function returns the launched Job rather than
     * suspending its caller.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    // Looks the user up in the local Realm first and falls back to the network.
    private suspend fun resolveUser(id: Int): User? {
        // The realm is opened and closed within this call, so it is not held open across the
        // suspending network request below.
        val realm = openDefaultRealm()
        val user = realm.loadUser(id, APIManager.getUserId())
        if (!realm.isClosed) realm.close()

        if (user != null) return user

        val result = withContext(Dispatchers.IO) { VKUsers.getById(id) }
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return null
        }

        // The cast assumes any non-Failure result from getById is a Success carrying a User.
        return (result as Success<User>).result
    }

    /**
     * Copies the post's owner, item id and post type onto the push, which the post notification is
     * built from.
     */
    private fun applyPostMeta(post: Post, pushPost: PushVkPost) {
        pushPost.owner_id = post.owner_id
        pushPost.item_id = post.iid
        pushPost.type = post.post_type
    }

    // Groups are keyed by their positive id, while a group author's id is negative.
    private fun findGroup(id: Int, response: VKApiWallGetByIdResponse): Group? {
        // For example, a from_id of -123 reads groups[123].
        return response.groups[-id]
    }

    private suspend fun findCommentAuthor(id: Int, response: VKApiGetCommentsResponse): User? {
        // The response's own profiles are checked first; resolveUser is only reached for a missing
        // id and may then query Realm and the network.
        return response.profiles[id] ?: resolveUser(id)
    }

    private suspend fun findPostAuthor(id: Int, response: VKApiWallGetByIdResponse): User? {
        return response.profiles[id] ?: resolveUser(id)
    }

    fun resolveBirthday(pushVkBirthday: PushVkBirthday) = mainScope.launch {
        // The user is always fetched from the API here, not from the local Realm.
        val result = withContext(Dispatchers.IO) { VKUsers.getById(pushVkBirthday.user_id) }
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return@launch
        }
        val info = PushBirthdayInfo(pushVkBirthday, (result as Success<User>).result)
        App.context?.let { NotificationHelper.showBirthdayNotification(it, info) }
    }

    fun resolveFriendAccepted(pushFriendAccepted: PushVKFriendAccepted) = mainScope.launch {
        val result = withContext(Dispatchers.IO) { VKUsers.getById(pushFriendAccepted.user_id) }
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return@launch
        }
        val info = PushFriendAcceptedInfo(pushFriendAccepted, (result as Success<User>).result)
        App.context?.let { NotificationHelper.showFriendAcceptedNotification(it, info) }
    }

    fun resolveMention(pushVkMention: PushVkMention) = ioScope.launch {
        val url = pushVkMention.url
        // Links that do not contain "wall" are dropped without any notification.
        if (!url.contains("wall")) return@launch

        val owner_id = VkLinkParser.getWallOwnerId(url)
        val post_id = VkLinkParser.getWallPostId(url)
        // The id is the owner and post joined by an underscore, e.g. owner -123 and post 456 give
        // "-123_456".
        val result = WallApi.getPostById("${owner_id}_$post_id")
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return@launch
        }

        val response = (result as Success<VKApiWallGetByIdResponse>).result
        val wallItem = response.items.firstOrNull() ?: return@launch
        // Both maps are probed with the same from_id: a positive id can match a profile, while a
        // negative one matches a group through its negated key.
        val user = response.profiles[wallItem.from_id]
        val group = response.groups[-wallItem.from_id]

        pushVkMention.from_id = wallItem.from_id
        // A user name wins over a group name, and the title is left empty when neither is found.
        pushVkMention.title = if (user != null) {
            user.fullName()
        } else if (group != null) {
            group.name
        } else {
            ""
        }
        pushVkMention.body = wallItem.text
        withContext(Dispatchers.Main) {
            App.context?.let {
                NotificationHelper.showMentionNotification(it, pushVkMention)
            }
        }
    }

    fun resolveVkComment(comment: PushVkComment) = ioScope.launch {
        val result = withContext(Dispatchers.IO) {
            WallApi.getComment(
                comment.owner_id,
                comment.reply_id
            )
        }
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return@launch
        }

        val response = (result as Success<VKApiGetCommentsResponse>).result
        // Only the first returned comment is used; an empty list ends the work silently.
        val wallItem = response.items.firstOrNull() ?: return@launch
        comment.body = wallItem.text

        // If no author is found, nothing is shown, although the comment body has already been
        // written onto the push at this point.
        val profile = findCommentAuthor(
            comment.from_id,
            response
        ) ?: return@launch
        val info = PushCommentInfo(
            comment,
            profile
        )

        withContext(Dispatchers.Main) {
            App.context?.let {
                NotificationHelper.showCommentNotification(it, info)
            }
        }
    }

    fun resolveVkPost(post: PushVkPost) = ioScope.launch {
        // The !! requires postId to be set before this is called; a null id throws inside the
        // coroutine.
        val result = withContext(Dispatchers.IO) { WallApi.getPostById(post.postId!!) }
        if (result is Failure) {
            Log.e("PushInfoResolveHelper", result.error)
            return@launch
        }
        val response = (result as Success<VKApiWallGetByIdResponse>).result
        val wallItem = response.items.firstOrNull() ?: return@launch

        post.body = wallItem.text
        post.owner_id = wallItem.owner_id
        // The wallItem passed here is the same item, so owner_id is set again to the value written
        // just above.
        applyPostMeta(wallItem, post)

        val user: User?
        var group: Group? = null
        // A negative author id with a non-empty group list makes the group the author;
        // user then stays null.
        if (wallItem.from_id < 0 && response.groups.isNotEmpty()) {
            user = null
            group = findGroup(wallItem.from_id, response)
        } else if (response.profiles.isNotEmpty()) {
            user = findPostAuthor(wallItem.from_id, response)
        } else {
            user = null
        }
        // After this check exactly one of user and group is non-null, because the group branch
        // always leaves user null and the other branches never set group.
        if (user == null && group == null) return@launch

        val info = PushPostInfo(post, user, group)
        withContext(Dispatchers.Main) {
            App.context?.let {
                NotificationHelper.showPostNotification(it, info)
            }
        }
    }
}
