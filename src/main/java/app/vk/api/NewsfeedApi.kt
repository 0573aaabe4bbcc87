/*
 * Starts asynchronous VK requests for the newsfeed: ban-list changes, banned sources, comments,
 * the main feed, hiding items and loading or searching posts. getComments, getMainNewsfeed and
 * getNewsfeed first check VK.isLoggedIn() and, when signed out, call the callback's fail with code
 * -1 at once instead of sending anything. Ban and ignore actions report through
 * APIManager.ActionCallback by way of private adapter classes that turn the VK reply into
 * onSuccess or onError. Several requests ask for the same fixed list of profile fields.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.vk.api.model.KontactMainNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiAnswerCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiGroupUserListsResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteMainNewsfeedRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedAddBanRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedDeleteBanRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedGetBannedRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedGetRecommendedRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedGetRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedIgnoreItemRequest
import com.alsarex.kontakt.vk.api.requests.newsfeed.VKNewsfeedSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Work with newsfeed and news.
 */
object NewsfeedApi {
    /**
     * Add a user or a group to newsfeed ban list
     * @param delete true — to remove from ban list, false — to add to ban list
     * @param userId user ID
     * @param groupId group ID
     */
    fun updateBan(delete: Boolean, userId: Int = 0, groupId: Int = 0, callback: APIManager.ActionCallback?) {
        // With both IDs zero there is nothing to ban or unban, so the caller gets onError(null)
        // and no request is sent.
        if (userId == 0 && groupId == 0) {
            callback?.onError(null)
            return
        }

        // The ban requests take separate user and group lists; a zero ID is left out, so passing
        // both IDs yields one request that covers a user and a group together.
        val users: ArrayList<Int> = arrayListOf()
        val groups: ArrayList<Int> = arrayListOf()
        if (userId != 0) users.add(userId)
        if (groupId != 0) groups.add(groupId)

        // delete selects both the endpoint and its adapter; the two adapters map the reply the
        // same way.
        if (delete)
            VK.execute(VKNewsfeedDeleteBanRequest(users, groups), DeleteBanCallback(callback))
        else
            VK.execute(VKNewsfeedAddBanRequest(users, groups), AddBanCallback(callback))
    }

    /**
     * Unlike the loading methods below, this has no login check; the true flag and the field list
     * go straight into the request, and the caller's callback receives the reply directly.
     */
    fun getBannedUsers(callback: VKApiCallback<VKApiGroupUserListsResponse>?) {
        VK.execute(
            VKNewsfeedGetBannedRequest(
                true,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ),
            callback
        )
    }

    fun getComments(
        startCommentId: String? = null,
        count: Int = 25,
        callback: VKApiCallback<VKApiAnswerCommentsResponse>? = null
    ) {
        // Signed in, this asks for comments on posts, photos, topics and videos, with the last 3
        // comments of each item. Signed out with a null callback, the call does nothing.
        if (VK.isLoggedIn())
            VK.execute(
                VKNewsfeedGetCommentsRequest(
                    count,
                    "post,photo,topic,video",
                    start_from = startCommentId,
                    last_comments_count = 3,
                    fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                ),
                callback
            )
        else if (callback != null)
            // Fails synchronously on the caller's thread, before any network work, so the callback
            // may run while this method is still on the stack.
            callback.fail(
                VKApiExecutionException(
                    -1,
                    "newsfeed.getComments",
                    false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
    }

    fun getMainNewsfeed(
        withStories: Boolean,
        startFrom: String?,
        count: Int,
        callback: VKApiCallback<KontactMainNewsfeedResponse>?
    ) {
        // Same login guard as getComments, but the main feed, with stories when withStories is
        // true, is fetched through one execute request.
        if (VK.isLoggedIn())
            VK.execute(
                VKExecuteMainNewsfeedRequest(
                    withStories,
                    startFrom,
                    count
                ),
                callback
            )
        else if (callback != null)
            callback.fail(
                VKApiExecutionException(
                    -1,
                    "getMainNewsfeed",
                    false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
    }

    /**
     * Hide all the new posts from the specified source in user's newsfeed.
     *
     * @param type Object type: * wall — post * tag — tag on photo * profilephoto — profile photo
     * @param ownerId Object source ID.
     * @param itemId Object ID.
     */
    fun ignoreItem(type: String, ownerId: Int, itemId: Int, callback: APIManager.ActionCallback?) {
        // An empty type or any zero ID rejects the call with onError(null) and sends nothing.
        if (type.isEmpty() || ownerId == 0 || itemId == 0) {
            callback?.onError(null)
            return
        }

        var types: String = type

        // Maps loose type names to the API's object types; order matters, since "photo_tag" must
        // hit the tag branch before the plain photo one, giving "tag" rather than "photo". For
        // example "wall_photo" becomes "photo", "post" becomes "wall", and a type matching no
        // branch is sent unchanged.
        when {
            type == "post" -> types = "wall"
            type.contains("tag") && type.contains("photo") -> types = "tag"
            type.contains("profile") && type.contains("photo") -> types =
                "profilephoto"
            type.contains("photo") -> types = "photo"
            type.contains("video") -> types = "video"
            type.contains("audio") -> types = "audio"
        }

        VK.execute(VKNewsfeedIgnoreItemRequest(ownerId, itemId, types), IgnoreItemCallback(callback))
    }

    fun getNewsfeed(
        count: Int = 10,
        filters: String? = null,
        query: String? = null,
        sourceIds: String? = null,
        recommended: Boolean = false,
        photos: Boolean = false,
        startFrom: String?,
        callback: VKApiCallback<VKApiGetNewsfeedResponse>?
    ) {
        if (VK.isLoggedIn()) {
            // A non-empty query always means a search and overrides recommended, photos and
            // filters; otherwise a null or empty filters value falls back to "post,photo".
            val request: VKRequest<VKApiGetNewsfeedResponse> =
                if (!query.isNullOrEmpty())
                    VKNewsfeedSearchRequest(
                        query,
                        true,
                        count,
                        start_from = startFrom,
                        fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                    )
                else
                    when {
                        // recommended wins over photos when both are true, and filters and
                        // sourceIds are not used on this path.
                        recommended ->
                            VKNewsfeedGetRecommendedRequest(
                                start_from = startFrom,
                                count = count,
                                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                            )
                        photos -> {
                            // Fixed photo filters and friends-plus-following sources replace the
                            // caller's filters and sourceIds, with at most 5 photos per item.
                            VKNewsfeedGetRequest(
                                "photo,photo_tag,wall_photo",
                                max_photos = 5,
                                source_ids = "friends,following",
                                count = count,
                                start_from = startFrom,
                                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                            )
                        }
                        else -> VKNewsfeedGetRequest(
                            if (filters.isNullOrEmpty()) "post,photo" else filters,
                            source_ids = sourceIds,
                            start_from = startFrom,
                            count = count,
                            fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                        )
                    }
            // One call serves every branch, since each request type yields
            // VKApiGetNewsfeedResponse.
            VK.execute(request, callback)
        } else if (callback != null)
            callback.fail(
                VKApiExecutionException(
                    -1,
                    "newsfeed.load",
                    false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
    }

    /**
     * Adapts the Boolean reply of the delete-ban request to an ActionCallback.
     */
    private class DeleteBanCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<Boolean> {
        override fun success(result: Boolean) {
            handleResult(result)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

        /**
         * A false result calls neither onSuccess nor onError, so the caller hears nothing in that
         * case.
         */
        private fun handleResult(result: Boolean) {
            if (result)
                callback?.onSuccess()
        }
    }

    /**
     * Same mapping as DeleteBanCallback, used for the add-ban request.
     */
    private class AddBanCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<Boolean> {
        override fun success(result: Boolean) {
            handleResult(result)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

        private fun handleResult(result: Boolean) {
            if (result)
                callback?.onSuccess()
        }
    }

    private class IgnoreItemCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            // The JSON reply is judged by APIManager.handleSuccessOrError, which is handed the
            // outer callback to report through.
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }
}
