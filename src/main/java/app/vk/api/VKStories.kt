package app.vk.api

import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetByIdResponse
import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetViewersResponse
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesBanOwnerRequest
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesDeleteRequest
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesGetBannedRequest
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesGetByIdRequest
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesGetViewersRequest
import com.alsarex.kontakt.vk.api.requests.stories.VKStoriesUnbanOwnerRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

object VKStories {

    fun banOwner(ownersIds: List<Int>, callback: APIManager.ActionCallback?) {
        // An empty list is rejected locally with code -3 and no request is sent; the callback, if
        // any, gets onError.
        if (ownersIds.isEmpty()) {
            callback?.onError(VKApiExecutionException(-3, "stories.banOwner", false,
                    "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        val request = VKStoriesBanOwnerRequest(ownersIds)
        VK.execute(request, object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                // The raw result JSON goes to APIManager.handleSuccessOrError instead of being
                // reported as success directly.
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: Exception) {
                callback?.onError(error as? VKApiExecutionException)
            }
        })
    }

    fun deleteStory(ownerId: Int, storyId: Int, callback: APIManager.ActionCallback?) {
        // Zero for either id counts as unset: the error goes to the callback and no request is
        // made.
        if (ownerId == 0 || storyId == 0) {
            callback?.onError(VKApiExecutionException(-3, "stories.delete", false,
                    "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        val request = VKStoriesDeleteRequest(ownerId, storyId)
        VK.execute(request, object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: Exception) {
                callback?.onError(error as? VKApiExecutionException)
            }
        })
    }

    /**
     * Without a callback, VK.execute still runs the request, and the result is dropped.
     */
    fun getBanned(extended: Boolean = true,
                  fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                  callback: VKApiCallback<KListUsersGroupsResponse>?) {
        VK.execute(VKStoriesGetBannedRequest(extended, fields), callback)
    }

    fun getStoriesById(stories: ArrayList<String>, extended: Boolean = true,
                       callback: VKApiCallback<VKApiStoriesGetByIdResponse>?) {
        // Uses the same fixed user fields as the defaults of getBanned and getViewers.
        VK.execute(VKStoriesGetByIdRequest(stories, extended,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"),
                callback)
    }

    fun getViewers(ownerId: Int,
                   storyId: Int,
                   count: Int = 10,
                   offset: Int = 0,
                   fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                   extended: Boolean = true,
                   callback: VKApiCallback<VKApiStoriesGetViewersResponse>?) {
        // Unlike the ActionCallback methods, this reports the validation error through the
        // VKApiCallback's fail, with code -3.
        if (ownerId == 0 || storyId == 0) {
            callback?.fail(VKApiExecutionException(-3, "stories.getViewers", false,
                    "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        // The request takes extended before fields, the reverse of this function's parameter
        // order.
        val request = VKStoriesGetViewersRequest(ownerId, storyId, count, offset, extended, fields)
        VK.execute(request, callback)
    }

    fun unbanOwner(ownersIds: List<Int>, callback: APIManager.ActionCallback?) {
        // Same local empty-list check as banOwner.
        if (ownersIds.isEmpty()) {
            callback?.onError(VKApiExecutionException(-3, "stories.unbanOwner", false,
                    "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        val request = VKStoriesUnbanOwnerRequest(ownersIds)
        VK.execute(request, object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: Exception) {
                callback?.onError(error as? VKApiExecutionException)
            }
        })
    }
}
