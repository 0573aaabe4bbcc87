/*
 * Wraps the VK friends methods: each public function checks its arguments, builds a request object
 * and passes it with a callback to VK.execute, so results arrive only through that callback. Where
 * a required id is 0 or null, the callback fails at once with code -3 and no request is sent. The
 * mutual, online and friend-request calls return bare ids, so a private adapter callback fetches
 * the users for those ids through VKUsers.getByIdsAsync with a fixed field list and hands the
 * caller a List<User>. An empty id list skips that lookup and reports an empty list as success.
 */
package app.vk.api

import android.os.Bundle
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiArrayIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiArrayOnlineResponse
import com.alsarex.kontakt.vk.api.model.VKApiFriendStatusResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetArrayIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsAddRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsAreFriendsRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsDeleteRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetIdsRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetMutualRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetOnlineRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetRequestsRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsGetSuggestionsRequest
import com.alsarex.kontakt.vk.api.requests.friends.VKFriendsSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

object FriendsApi {

    /**
     * Because userId defaults to 0, a call that omits it always fails through the callback without
     * a request; with a null callback the outcome is silently dropped.
     */
    fun addFriend(userId: Int = 0, text: String? = null, follow: Boolean? = null, callback: VKApiCallback<Boolean>?) {
        if (userId == 0) {
            // fail runs synchronously on the caller's thread, before VK.execute could start, so
            // callers must tolerate the callback firing during this call.
            callback?.fail(VKApiExecutionException(-3, "friends.add", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        VK.execute(VKFriendsAddRequest(userId, text, follow), callback)
    }

    fun areFriends(userId: Int, callback: VKApiCallback<VKApiFriendStatusResponse>?) {
        if (userId == 0) {
            callback?.fail(VKApiExecutionException(-3, "friends.areFriends", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        // The request takes a list of ids, so the single id is wrapped in a one-element list.
        VK.execute(VKFriendsAreFriendsRequest(listOf(userId)), callback)
    }

    fun deleteFriend(userId: Int, callback: VKApiCallback<Boolean>?) {
        if (userId == 0) {
            callback?.fail(VKApiExecutionException(-3, "friends.delete", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        VK.execute(VKFriendsDeleteRequest(userId), callback)
    }

    fun getFriendsWithFields(userId: Int, fields: String?, byName: Boolean, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        // Only null triggers the default list; any non-null string, including one without these
        // fields, is sent unchanged.
        val useFields = fields
            ?: "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        // byName true sends order "name", false sends "hints", e.g. getFriendsSorted(id, false,
        // cb) requests order=hints.
        val sort = if (byName) "name" else "hints"
        VK.execute(
            VKFriendsGetRequest(userId = userId, order = sort, fields = useFields),
            callback
        )
    }

    /**
     * Unlike most methods here there is no zero check, so userId 0 is sent to the server as given.
     */
    fun getFriendIds(userId: Int, callback: VKApiCallback<VKApiGetIdsResponse>?) {
        VK.execute(VKFriendsGetIdsRequest(userId = userId), callback)
    }

    /**
     * The field string matches the fallback in getFriendsWithFields, so this behaves the same as
     * passing null fields.
     */
    fun getFriendsSorted(userId: Int, byName: Boolean, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        getFriendsWithFields(
            userId,
            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
            byName,
            callback
        )
    }

    /**
     * Only sourceUid is checked; targetUid may stay null, and a sourceUid of 0 is not rejected.
     */
    fun getMutualFriends(targetUid: Int? = null, sourceUid: Int?, order: String = "hints", count: Int, offset: Int, callback: VKApiCallback<List<User>>?) {
        // The elvis with run returns from getMutualFriends itself, so execution reaches VK.execute
        // only with a non-null sourceUid, which is then smart-cast to Int.
        sourceUid ?: run {
            callback?.fail(VKApiExecutionException(-3, "friends.getMutual", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        VK.execute(
            VKFriendsGetMutualRequest(targetUid = targetUid, sourceUid = sourceUid, order = order, count = count, offset = offset),
            FriendIdsCallback(callback)
        )
    }

    fun getOnlineFriends(userId: Int, offset: Int, count: Int, order: String?, callback: VKApiCallback<List<User>>?) {
        if (userId == 0) {
            callback?.fail(VKApiExecutionException(-3, "friends.getOnline", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        // order may be null and is passed through; the response is adapted by OnlineIdsCallback.
        VK.execute(VKFriendsGetOnlineRequest(userId = userId, order = order, count = count, offset = offset), OnlineIdsCallback(callback))
    }

    /**
     * out chooses outgoing versus incoming requests; the remaining flags are fixed, so mutual,
     * viewed and suggested data are never requested.
     */
    fun getFriendRequests(out: Boolean, offset: Int, count: Int, callback: VKApiCallback<List<User>>?) {
        VK.execute(
            VKFriendsGetRequestsRequest(
                offset = offset,
                count = count,
                extended = true,
                needMutual = false,
                outgoing = out,
                needViewed = false,
                suggested = false
            ),
            FriendItemsCallback(callback)
        )
    }

    /**
     * No argument is validated here; filter may be null and the field list is fixed.
     */
    fun getFriendSuggestions(offset: Int, count: Int, filter: String?, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        VK.execute(
            VKFriendsGetSuggestionsRequest(
                filter = filter,
                count = count,
                offset = offset,
                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ),
            callback
        )
    }

    fun searchFriends(query: String?, userId: Int, count: Int, offset: Int, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        if (userId == 0) {
            callback?.fail(VKApiExecutionException(-3, "friends.search", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        VK.execute(
            VKFriendsSearchRequest(
                query = query,
                userId = userId,
                count = count,
                offset = offset,
                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ),
            callback
        )
    }

    /**
     * Turns a response of user ids into user objects through a second asynchronous lookup, so the
     * caller's callback runs only after both requests finish.
     */
    private class FriendIdsCallback(private val callback: VKApiCallback<List<User>>?) : VKApiCallback<VKApiArrayIdsResponse> {
        override fun success(response: VKApiArrayIdsResponse) {
            // With no ids the lookup is skipped and an empty list is reported as success, not as
            // an error.
            if (response.ids.size > 0) {
                VKUsers.getByIdsAsync(
                    response.ids,
                    "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                    UserListCallback(callback)
                )
            } else {
                callback?.success(emptyList())
            }
        }

        /**
         * A failure of the first request, the one returning ids, is passed on unchanged.
         */
        override fun fail(error: VKApiExecutionException) {
            callback?.fail(error)
        }

        // A failed user lookup is reported as an empty list
        private class UserListCallback(private val callback: VKApiCallback<List<User>>?) : VKApiCallback<List<User>> {
            /**
             * Forwards the fetched users as they are.
             */
            override fun success(response: List<User>) {
                callback?.success(response)
            }

            override fun fail(error: VKApiExecutionException) {
                // Turns a lookup error into an empty success, so the caller cannot tell "no mutual
                // friends" from a failed user fetch.
                callback?.success(emptyList())
            }
        }
    }

    /**
     * Unlike the other two adapters, the caller's callback goes straight to getByIdsAsync, so a
     * failed user lookup reaches the caller as fail, not as an empty list.
     */
    private class OnlineIdsCallback(private val callback: VKApiCallback<List<User>>?) : VKApiCallback<VKApiArrayOnlineResponse> {
        override fun success(response: VKApiArrayOnlineResponse) {
            // An empty online list reports success with no users and no second request.
            if (response.idsOnline.size > 0) {
                VKUsers.getByIdsAsync(
                    response.idsOnline,
                    "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                    callback
                )
            } else {
                callback?.success(emptyList())
            }
        }

        /**
         * Errors from the online-ids request are forwarded unchanged.
         */
        override fun fail(error: VKApiExecutionException) {
            callback?.fail(error)
        }
    }

    /**
     * Adapts the friend-requests response, whose ids are in items, into user objects.
     */
    private class FriendItemsCallback(private val callback: VKApiCallback<List<User>>?) : VKApiCallback<VKApiGetArrayIdsResponse> {
        override fun success(response: VKApiGetArrayIdsResponse) {
            // No pending requests means an empty success without calling getByIdsAsync.
            if (response.items.size > 0) {
                VKUsers.getByIdsAsync(
                    response.items,
                    "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                    ItemsUserListCallback(callback)
                )
            } else {
                callback?.success(emptyList())
            }
        }

        /**
         * A failure of the requests call itself still reaches the caller as fail.
         */
        override fun fail(error: VKApiExecutionException) {
            callback?.fail(error)
        }

        // A failed user lookup is reported as an empty list
        private class ItemsUserListCallback(private val callback: VKApiCallback<List<User>>?) : VKApiCallback<List<User>> {
            /**
             * Passes the looked-up users straight through.
             */
            override fun success(response: List<User>) {
                callback?.success(response)
            }

            override fun fail(error: VKApiExecutionException) {
                // As in UserListCallback, a lookup error becomes an empty list, so the caller sees
                // it the same as having no requests.
                callback?.success(emptyList())
            }
        }
    }
}
