/*
 * Wraps VK bookmark (fave) requests in one stateless object with three calling styles. Blocking
 * methods run VK.executeSync on the caller's thread and turn any thrown exception into
 * Result.Failure holding its toString text, so callers branch on Result instead of catching.
 * Suspend variants do the same work on Dispatchers.IO through awaitCommand. Callback methods hand
 * the request to VK.execute and report through a VKApiCallback. The page and link methods first
 * reject a zero id or an empty link by calling fail themselves, without sending anything.
 */
package app.vk.api

import android.os.Bundle
import com.alsarex.kontakt.vk.api.model.VKApiExtendedGetFaveVideosResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetFavePagesResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetFavesResponse
import com.alsarex.kontakt.vk.api.model.VKApiListLinksResponse
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.alsarex.kontakt.vk.api.model.VKApiPostsResponse
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveAddPageRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveAddPostRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveAddProductRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveAddVideoRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetLikedPhotosRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetLikedPostsRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetLinksRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetPagesRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveGetVideosRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemoveArticleRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemoveLinkRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemovePageRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemovePostRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemoveProductRequest
import com.alsarex.kontakt.vk.api.requests.fave.VKFaveRemoveVideoRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.kontakt.extensions.awaitCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result

object VKFave {

    /**
     * Shared body of the four get*Faves methods, where type selects the item kind. The request
     * constructor takes extended and tagId before offset and count, so the call below reorders
     * them; passing them in parameter order would send the page offset as the tag id.
     */
    private fun fetchFaves(type: String, offset: Int, count: Int, extended: Boolean, tagId: Int, fields: String,
                           isFromSnackbar: Boolean): Result<VKApiGetFavesResponse> {
        return try {
            Result.Success(VK.executeSync(VKFaveGetRequest(type, extended, tagId, offset, count, fields, isFromSnackbar)))
        } catch (exc: Exception) {
            // toString keeps the exception class name as well as its message. The exception object
            // is then dropped, so no stack trace or error code reaches the caller.
            Result.Failure(exc.toString())
        }
    }

    /**
     * The defaults fetch the first page of ten: offset 0, count 10. A caller paging by tens passes
     * offset 0, 10, 20 and so on. tagId 0 and empty fields are forwarded unchanged.
     */
    fun getArticleFaves(offset: Int = 0, count: Int = 10, extended: Boolean = false, tagId: Int = 0,
                        fields: String = "", isFromSnackbar: Boolean = false): Result<VKApiGetFavesResponse> {
        return fetchFaves("article", offset, count, extended, tagId, fields, isFromSnackbar)
    }

    fun getPostFaves(offset: Int = 0, count: Int = 10, extended: Boolean = false, tagId: Int = 0,
                     fields: String = "", isFromSnackbar: Boolean = false): Result<VKApiGetFavesResponse> {
        return fetchFaves("post", offset, count, extended, tagId, fields, isFromSnackbar)
    }

    fun getProductFaves(offset: Int = 0, count: Int = 10, extended: Boolean = false, tagId: Int = 0,
                        fields: String = "", isFromSnackbar: Boolean = false): Result<VKApiGetFavesResponse> {
        return fetchFaves("product", offset, count, extended, tagId, fields, isFromSnackbar)
    }

    /**
     * Identical to the other get*Faves wrappers except for the type string; a new item kind only
     * needs another wrapper like this.
     */
    fun getVideoFaves(offset: Int = 0, count: Int = 10, extended: Boolean = false, tagId: Int = 0,
                      fields: String = "", isFromSnackbar: Boolean = false): Result<VKApiGetFavesResponse> {
        return fetchFaves("video", offset, count, extended, tagId, fields, isFromSnackbar)
    }

    /** Возвращает true, если статья удалена */
    fun removeArticle(ownerId: Int, itemId: Int, ref: String = ""): Result<Boolean> {
        // ref defaults to an empty string and is forwarded as is.
        return try {
            Result.Success(VK.executeSync(VKFaveRemoveArticleRequest(ownerId, itemId, ref)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }
    
    /** Возвращает true, если запись удалена */
    fun removePost(ownerId: Int, postId: Int): Result<Boolean> {
        return try {
            Result.Success(VK.executeSync(VKFaveRemovePostRequest(ownerId, postId)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /** Возвращает true, если товар удален */
    fun removeProduct(ownerId: Int, productId: Int): Result<Boolean> {
        return try {
            Result.Success(VK.executeSync(VKFaveRemoveProductRequest(ownerId, productId)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /**
     * A userId of 0 never reaches the network. Instead the callback's fail receives a
     * VKApiExecutionException with code -3 and the name "fave.removeUser", so the caller can tell
     * which guard fired. With a null callback that case does nothing at all.
     */
    fun removeUser(userId: Int, callback: VKApiCallback<in Boolean>?) {
        if (userId != 0) {
            // The return on the valid path is what stops fail from also being called after the
            // request is queued.
            return VK.execute(VKFaveRemovePageRequest(userId = userId), callback)
        }

        callback?.fail(VKApiExecutionException(-3, "fave.removeUser", false, "Не задан один из параметров", Bundle.EMPTY))
    }

    /** Возвращает true, если видеозапись удалена */
    fun removeVideo(ownerId: Int, videoId: Int): Result<Boolean> {
        return try {
            Result.Success(VK.executeSync(VKFaveRemoveVideoRequest(ownerId, videoId)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /** Возвращает true, если видеозапись удалена */
    suspend fun removeVideoAsync(ownerId: Int, videoId: Int): Result<Boolean> {
        // The request runs on Dispatchers.IO, so the caller's dispatcher is not held while it
        // runs. The try sits inside withContext, so failures come back as Result.Failure instead
        // of propagating to the caller.
        return withContext(Dispatchers.IO) {
            try {
                Result.Success(VKFaveRemoveVideoRequest(ownerId, videoId).awaitCommand())
            } catch (exc: Exception) {
                Result.Failure(exc.toString())
            }
        }
    }

   /**
    * Uses the same zero-id guard as removeUser, failing with "fave.addGroup". addGroup and addUser
    * build the same VKFaveAddPageRequest and differ only in which named argument is set.
    */
   fun addGroup(groupId: Int, callback: VKApiCallback<in Boolean>?) {
        if (groupId != 0) {
            return VK.execute(VKFaveAddPageRequest(groupId = groupId), callback)
        }

        callback?.fail(VKApiExecutionException(-3, "fave.addGroup", false, "Не задан один из параметров", Bundle.EMPTY))
    }
    
    /** Возвращает true, если закладка для текущего пользователя добавлена */
    fun addPost(ownerId: Int, postId: Int, accessKey: String): Result<Boolean> {
        // accessKey has no default here, so every caller must pass one, even an empty one.
        return try {
            Result.Success(VK.executeSync(VKFaveAddPostRequest(ownerId, postId, accessKey)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /** Возвращает true, если закладка для текущего пользователя добавлена */
    fun addProduct(ownerId: Int, productId: Int, accessKey: String = ""): Result<Boolean> {
        // accessKey defaults to empty here, unlike in addPost and addVideo.
        return try {
            Result.Success(VK.executeSync(VKFaveAddProductRequest(ownerId, productId, accessKey)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /**
     * groupId is left at the request's default, so only the user id is sent; a zero id fails with
     * "fave.addUser".
     */
    fun addUser(userId: Int, callback: VKApiCallback<in Boolean>?) {
        if (userId != 0) {
            return VK.execute(VKFaveAddPageRequest(userId = userId), callback)
        }

        callback?.fail(VKApiExecutionException(-3, "fave.addUser", false, "Не задан один из параметров", Bundle.EMPTY))
    }
    
    /** Возвращает true, если закладка для текущего пользователя добавлена */
    fun addVideo(ownerId: Int, videoId: Int, accessKey: String): Result<Boolean> {
        return try {
            Result.Success(VK.executeSync(VKFaveAddVideoRequest(ownerId, videoId, accessKey)))
        } catch (exc: Exception) {
            Result.Failure(exc.toString())
        }
    }

    /** Возвращает true, если закладка для текущего пользователя добавлена */
    suspend fun addVideoAsync(ownerId: Int, videoId: Int, accessKey: String): Result<Boolean> {
        // Same pattern as removeVideoAsync: the work runs on Dispatchers.IO, and any exception
        // becomes Result.Failure instead of escaping the coroutine.
        return withContext(Dispatchers.IO) {
            try {
                Result.Success(VKFaveAddVideoRequest(ownerId, videoId, accessKey).awaitCommand())
            } catch (exc: Exception) {
                Result.Failure(exc.toString())
            }
        }
    }

    /**
     * Always asks for extended results with a fixed profile field list. getLikedPosts and
     * getUserPages use the identical string, so changing the fields shown for profiles means
     * editing all three.
     */
    fun getVideos(offset: Int, count: Int, callback: VKApiCallback<in VKApiExtendedGetFaveVideosResponse>?) {
        return VK.execute(VKFaveGetVideosRequest(offset, count, true, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
    }

    fun getGroupPages(offset: Int, count: Int, callback: VKApiCallback<in VKApiGetFavePagesResponse>?) {
        // Type "groups" comes with a community-oriented field list. getUserPages sends the same
        // request with "users" and the profile list.
        return VK.execute(VKFaveGetPagesRequest(offset, count, "groups", "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status,is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked"), callback)
    }

    /**
     * Only paging is sent; there is no extended flag or field list, unlike getLikedPosts.
     */
    fun getLikedPhotos(offset: Int, count: Int, callback: VKApiCallback<in VKApiListPhotosResponse>?) {
        return VK.execute(VKFaveGetLikedPhotosRequest(offset, count), callback)
    }

    fun getLikedPosts(offset: Int, count: Int, callback: VKApiCallback<in VKApiPostsResponse>?) {
        return VK.execute(VKFaveGetLikedPostsRequest(offset, count, true, "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
    }

    /**
     * Like getLikedPhotos, this passes only offset and count and delivers the response through the
     * callback.
     */
    fun getLinks(offset: Int, count: Int, callback: VKApiCallback<in VKApiListLinksResponse>?) {
        return VK.execute(VKFaveGetLinksRequest(offset, count), callback)
    }

    fun getUserPages(offset: Int, count: Int, callback: VKApiCallback<in VKApiGetFavePagesResponse>?) {
        return VK.execute(VKFaveGetPagesRequest(offset, count, "users", "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
    }

    /**
     * Same zero-id guard as the other page methods, failing with "fave.removeGroup"; the group is
     * removed through VKFaveRemovePageRequest.
     */
    fun removeGroup(groupId: Int, callback: VKApiCallback<in Boolean>?) {
        if (groupId != 0) {
            return VK.execute(VKFaveRemovePageRequest(groupId = groupId), callback)
        }

        callback?.fail(VKApiExecutionException(-3, "fave.removeGroup", false, "Не задан один из параметров", Bundle.EMPTY))
    }

    /**
     * Both null and empty links are rejected with "fave.removeLink". isNullOrEmpty's contract
     * smart-casts link to a non-null String on the request path.
     */
    fun removeLink(link: String?, callback: VKApiCallback<in Boolean>?) {
        if (!link.isNullOrEmpty()) {
            return VK.execute(VKFaveRemoveLinkRequest(link), callback)
        }

        callback?.fail(VKApiExecutionException(-3, "fave.removeLink", false, "Не задан один из параметров", Bundle.EMPTY))
    }
}
