/*
 * Wraps the VK wall methods (post, edit, delete, pin, comments, search, fetch) in one object, so
 * callers pass plain values and get results through a VKApiCallback, an ActionCallback or a
 * Result. Several methods check a few arguments locally first. When a check fails they report a
 * VKApiExecutionException carrying a negative code (-1 not logged in, -3 missing parameter, -4
 * null required parameter) and the method name, and nothing is sent over the network. Otherwise
 * one request object is built and handed to VK.execute for an asynchronous callback, or to
 * VK.executeSync or awaitCommand for a direct result. Posting and editing share the same message,
 * signature, attachment and services preparation.
 */
package app.vk.api

import android.content.Context
import android.os.Bundle
import api.APIManager
import api.APIManager.ActionCallback
import app.kontakt.extensions.awaitCommand
import app.kontakt.extensions.randomInRange
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.alsarex.kontakt.vk.api.model.VKApiWallGetByIdResponse
import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.alsarex.kontakt.vk.api.requests.wall.VKWallCloseCommentsRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallDeleteRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallEditRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallGetByIdRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallGetCommentRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallGetRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallOpenCommentsRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallPinRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallPostRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallRepostRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallSearchRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallUnpinRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ui.callback.Result

/**
 * Holds no fields of its own; each call reads login state, the signature setting, the user id and
 * app preferences from VK, APIManager and PrefsHelper at the moment it runs.
 */
object WallApi {

    /**
     * Both ids count as unset at 0, so a call with either one at 0 fails with code -3 through the
     * callback and sends nothing.
     */
    fun closeComments(ownerId: Int, postId: Int, callback: VKApiCallback<Boolean>?) {
        if (ownerId != 0 && postId != 0) {
            VK.execute(VKWallCloseCommentsRequest(ownerId, postId), callback)
        } else {
            callback?.fail(VKApiExecutionException(-3, "wall.closeComments", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }

    /**
     * Only postId is checked here; an ownerId of 0 is passed to the request unchanged.
     */
    fun deletePost(postId: Int, ownerId: Int, callback: VKApiCallback<Boolean>?) {
        if (postId != 0) {
            VK.execute(VKWallDeleteRequest(ownerId, postId), callback)
        } else {
            callback?.fail(VKApiExecutionException(-3, "wall.delete", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }

    fun editPost(
            context: Context?,
            ownerId: Int?,
            postId: Int?,
            message: String?,
            attachments: Attachments? = null,
            extra: String? = null,
            friendsOnly: Boolean = false,
            noSignature: Boolean = true,
            twitter: Boolean = false,
            facebook: Boolean = false,
            signed: Boolean = false,
            markAsAds: Boolean = false,
            closeComments: Boolean = false,
            publishDate: Long = 0,
            callback: VKApiCallback<Boolean>? = null
    ) {
        // A null postId is the only case reported as -4; a null ownerId is passed on to
        // VKWallEditRequest.
        if (postId == null) {
            callback?.fail(VKApiExecutionException(-4, "wall.edit", false, "Один из обязательных параметров null", Bundle.EMPTY))
            return
        }

        // The message is trimmed first, so "  hi " becomes "hi", and a whitespace-only message
        // counts as empty in the check below.
        var message: String = message?.trim() ?: ""
        // The edit is rejected only when the message is empty and an attachments object is given
        // but holds zero items; with attachments null the request still goes out.
        if (message.isEmpty() && attachments != null && attachments.size == 0) {
            callback?.fail(VKApiExecutionException(-3, "wall.edit", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }

        // The signature is added only when the caller allows it (noSignature false) and the app
        // setting is on, so "Hi" becomes "Hi\n\n" followed by the post_signature resource, while
        // an empty message gets the signature alone; with a null context only the blank lines are
        // added.
        if (!noSignature && APIManager.isSignEnabled()) {
            if (message.isNotEmpty()) message = "$message\n\n"
            message += context?.getString(R.string.post_signature) ?: ""
        }

        var attachmentsStr = attachments?.let { it.toAttachmentsString() } ?: ""
        // Дополнительные вложения
        if (extra?.isNotEmpty() == true)
            // The extra value gets a leading comma only when something is already there, so
            // attachments "a" plus extra "b" gives "a,b", and no attachments plus "b" gives "b".
            attachmentsStr += if (attachmentsStr.isEmpty()) extra else ",$extra"

        var services: String? = null
        var servicesList = arrayListOf<String>()
        // services stays null unless a flag is set; with both flags it is "facebook,twitter", with
        // facebook always first.
        if (facebook || twitter) {
            if (facebook) servicesList.add("facebook")
            if (twitter) servicesList.add("twitter")
            services = servicesList.joinToString(",")
        }

        // The edit uses publishDate exactly as the caller gave it; unlike createOrEditPost,
        // nothing here schedules the post automatically.
        VK.execute(
                VKWallEditRequest(
                        ownerId,
                        postId,
                        friendsOnly,
                        message,
                        attachmentsStr,
                        services,
                        signed = signed,
                        publishDate = publishDate,
                        markAsAds = markAsAds,
                        closeComments = closeComments
                ), callback)
    }

    /**
     * Coroutine variant of getNewsfeed: it runs on Dispatchers.IO, checks the login before
     * building the request, and turns any thrown exception into Result.Failure instead of letting
     * it propagate.
     */
    @Suppress("unused")
    suspend fun getNewsfeedSuspend(
            ownerId: Int,
            offset: Int,
            count: Int,
            filter: String?
    ): Result<VKApiGetNewsfeedResponse> = withContext(Dispatchers.IO) {
        if (!VK.isLoggedIn()) {
            var exception =
                    VKApiExecutionException(-1, "wall.get", false, "Ошибка авторизации. Вы не авторизованы.", Bundle.EMPTY)
            return@withContext Result.Failure(exception.toString(), exception)
        }
        // Uses the same arguments as getNewsfeed: a null second argument, the flag true and the
        // two photo fields.
        val wallGetRequest = VKWallGetRequest(ownerId, null, offset, count, filter, true, "photo_100,photo_max_orig")
        try {
            val response = wallGetRequest.awaitCommand()
            return@withContext Result.Success(response)
        } catch (ex: Exception) {
            // Only a VKApiExecutionException is kept as the failure cause; any other exception
            // leaves the cause null and survives only as its toString text.
            return@withContext Result.Failure(ex.toString(), ex as? VKApiExecutionException)
        }
    }

    /**
     * Callback variant; the not-logged-in check runs before any request and reports code -1.
     */
    fun getNewsfeed(ownerId: Int, offset: Int, count: Int, filter: String?, callback: VKApiCallback<VKApiGetNewsfeedResponse>?) {
        if (!VK.isLoggedIn()) {
            callback?.fail(VKApiExecutionException(-1, "wall.get", false, "Ошибка авторизации. Вы не авторизованы.", Bundle.EMPTY))
            return
        }

        // The wrapper passes success and failure on to the caller's callback unchanged.
        VK.execute(VKWallGetRequest(ownerId, null, offset, count, filter, true, "photo_100,photo_max_orig"), object : VKApiCallback<VKApiGetNewsfeedResponse> {
            override fun success(result: VKApiGetNewsfeedResponse) {
                callback?.success(result)
            }

            override fun fail(error: VKApiExecutionException) {
                if (error.message == "User was deleted or banned") {
                }
                callback?.fail(error)
            }
        })
    }

    /**
     * Blocks the calling thread until VK.executeSync returns; postString is used in the same
     * owner_post form that getPostByIdAsync builds.
     */
    fun getPostById(postString: String): Result<VKApiWallGetByIdResponse> {
        postString.let {
            try {
                val response = VK.executeSync(
                        VKWallGetByIdRequest(
                                listOf(postString),
                                true,
                                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                        ))
                return Result.Success(response)
            } catch (ex: Exception) {
                // Every exception becomes a Failure carrying only its text; the exception object
                // itself is not kept.
                return Result.Failure(ex.toString())
            }
        }
    }

    fun getPostByIdAsync(postId: Int, ownerId: Int, callback: VKApiCallback<VKApiWallGetByIdResponse>?) {
        // Builds the owner_post key, so ownerId -5 and postId 12 give "-5_12".
        val postString = "${ownerId}_$postId"
        postString.let {
            VK.execute(
                    VKWallGetByIdRequest(
                            arrayListOf(postString),
                            true,
                            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                    ), callback)
        }
    }

    /**
     * Blocks like getPostById, and also reduces any error to its toString text.
     */
    fun getComment(ownerId: Int, commentId: Int): Result<VKApiGetCommentsResponse> {
        return try {
            val response = VK.executeSync(
                    VKWallGetCommentRequest(
                            ownerId,
                            commentId,
                            true,
                            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                    ))
            Result.Success(response)
        } catch (ex: Exception) {
            Result.Failure(ex.toString())
        }
    }

    /**
     * Asynchronous twin of getComment, with the same flag and field list; no arguments are checked
     * locally.
     */
    fun getCommentAsync(
            ownerId: Int,
            commentId: Int,
            callback: VKApiCallback<VKApiGetCommentsResponse>?
    ) {
        VK.execute(
                VKWallGetCommentRequest(
                        ownerId,
                        commentId,
                        true,
                        "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                ), callback)
    }

    /**
     * Passes every argument straight to the request with no local checks. The defaults mean owner
     * 0, newest first ("desc"), offset 0, preview length 0 and 3 items per thread, and
     * startCommentId and commentId may be null.
     */
    fun getComments(
            ownerId: Int = 0,
            postId: Int,
            startCommentId: Int?,
            offset: Int = 0,
            count: Int,
            sort: String = "desc",
            previewLength: Int = 0,
            commentId: Int? = null,
            threadItemsCount: Int = 3,
            callback: VKApiCallback<WallTreeCommentsResponse>?
    ) {
        VK.execute(
                VKWallGetCommentsRequest(
                        ownerId,
                        postId,
                        true,
                        startCommentId,
                        offset,
                        count,
                        sort,
                        previewLength,
                        true,
                        "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                        commentId,
                        threadItemsCount
                ), callback)
    }

    /**
     * As in closeComments, both ids must be nonzero. The raw JSON reply goes to
     * APIManager.handleSuccessOrError, which decides whether the ActionCallback sees success or an
     * error, while request failures go straight to onError.
     */
    fun openComments(ownerId: Int, postId: Int, callback: ActionCallback?) {
        if (ownerId != 0 && postId != 0) {
            VK.execute(VKWallOpenCommentsRequest(ownerId, postId), object : VKApiCallback<JSONObject> {
                override fun success(result: JSONObject) {
                    APIManager.handleSuccessOrError(result, callback)
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.onError(error)
                }
            })
        } else {
            callback?.onError(VKApiExecutionException(-3, "wall.openComments", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }

    /**
     * Only postId is checked, and an ownerId of 0 reaches the request as given; reply handling is
     * the same as in openComments.
     */
    fun pinPost(ownerId: Int, postId: Int, callback: ActionCallback?) {
        if (postId != 0) {
            VK.execute(VKWallPinRequest(ownerId, postId), object : VKApiCallback<JSONObject> {
                override fun success(result: JSONObject) {
                    APIManager.handleSuccessOrError(result, callback)
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.onError(error)
                }
            })
        } else {
            callback?.onError(VKApiExecutionException(-3, "wall.pin", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }

    /**
     * Sends a wall.post request built from the prepared message, attachments and services, and
     * returns the resulting post id through the callback. A non-null postId is passed through to
     * the request.
     */
    fun createOrEditPost(
            context: Context? = null,
            ownerId: Int? = null,
            message: String? = null,
            attachments: Attachments? = null,
            extra: String? = null,
            friendsOnly: Boolean = false,
            noSignature: Boolean = true,
            fromGroup: Boolean = false,
            twitter: Boolean = false,
            facebook: Boolean = false,
            postId: Int? = null,
            signed: Boolean = false,
            markAsAds: Boolean = false,
            closeComments: Boolean = false,
            date: Long = 0,
            callback: VKApiCallback<Int>? = null
    ) {
        // Same trim-and-reject rule as editPost: the call fails only when the message is empty and
        // a non-null attachments object has zero items.
        var message: String = message?.trim() ?: ""
        if (message.isEmpty() && attachments != null && attachments.size == 0) {
            callback?.fail(VKApiExecutionException(-3, "wall.createOrEditPost", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }

        if (!noSignature && APIManager.isSignEnabled()) {
            if (message.isNotEmpty()) message = "$message\n\n"
            message += context?.getString(R.string.post_signature) ?: ""
        }
        var attachmentsStr = attachments?.let { it.toAttachmentsString() } ?: ""
        if (extra?.isNotEmpty() == true)
            attachmentsStr += if (attachmentsStr.isEmpty()) extra else ",$extra"

        var services: String? = null
        val servicesList = arrayListOf<String>()
        if (facebook || twitter) {
            if (facebook) servicesList.add("facebook")
            if (twitter) servicesList.add("twitter")
            services = servicesList.joinToString(",")
        }

        // postponed records whether this method scheduled the post itself; the success handler
        // uses it to decide whether a second request follows.
        var postponed = false
        var publishDate = date
        // Если включена настройка в приложении
        // и пост идет от текущего пользователя
        if (context != null && PrefsHelper.isEnabledInApp(context) && date == 0L
                && (ownerId == null || ownerId == 0 || ownerId == APIManager.getUserId())) {
            // Automatic scheduling needs all of these: a context, the in-app setting enabled, no
            // caller date (0), and an owner that is null, 0 or the current user's id. A date from
            // the caller or any other owner skips it.
            postponed = true
            // Дата публикации (Unix-time)
            publishDate = System.currentTimeMillis() / 1000 + ((1..100).randomInRange()) * 60 * 60 * 24 // Случайное число в диапазоне 1 - 100 дней вперед
        }

        // publishDate is in Unix seconds. When scheduled, it is the current time plus a day count
        // from the range 1..100 (through randomInRange) times 86400, so 5 days adds 432000
        // seconds.
        VK.execute(
                VKWallPostRequest(
                        ownerId,
                        friendsOnly,
                        fromGroup,
                        message,
                        attachmentsStr,
                        services,
                        signed,
                        publishDate,
                        null,
                        null,
                        null,
                        postId,
                        null,
                        markAsAds,
                        closeComments
                ), object : VKApiCallback<Int> {
            override fun success(result: Int) {
                if (postponed) {
                    // The follow-up request carries only the owner and the id returned by the
                    // first call, in the postId slot, with every other field null; its result, not
                    // the first one, is what the caller receives.
                    val vkWallPostRequest = VKWallPostRequest(ownerId, null, null, null, null, null, null, null, null, null, null, result, null, null, null)
                    VK.execute(vkWallPostRequest, object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            callback?.success(result)
                        }

                        override fun fail(error: VKApiExecutionException) {
                            callback?.fail(error)
                        }
                    })
                } else {
                    // Without scheduling, the id from the first call goes straight to the caller.
                    callback?.success(result)
                }
            }

            // If the first request fails, the flow ends here and no follow-up is sent.
            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        })
    }

    /**
     * No local checks; a groupId of 0 and a null message or markAsAds are passed to the request as
     * given.
     */
    fun repost(sharedObject: String, message: String? = null, groupId: Int = 0, markAsAds: Boolean? = null, callback: VKApiCallback<VKApiRepostResponse>? = null) {
        VK.execute(VKWallRepostRequest(sharedObject, message, groupId, markAsAds), callback)
    }

    fun searchWall(
            ownerId: Int,
            query: String?,
            ownersOnly: Boolean,
            offset: Int,
            count: Int,
            callback: VKApiCallback<VKApiGetNewsfeedResponse>?
    ) {
        // Only a null query is rejected; an empty string is still sent.
        if (query != null) {
            VK.execute(
                    VKWallSearchRequest(
                            ownerId,
                            null, query, ownersOnly, offset, count,
                            true,
                            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                    ), object : VKApiCallback<VKApiGetNewsfeedResponse> {
                override fun success(result: VKApiGetNewsfeedResponse) {
                    callback?.success(result)
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.fail(error)
                }
            }
            )
        } else {
            callback?.fail(VKApiExecutionException(-3, "wall.search", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }

    /**
     * Same checks and reply handling as pinPost.
     */
    fun unpinPost(ownerId: Int, postId: Int, callback: ActionCallback?) {
        if (postId != 0) {
            VK.execute(VKWallUnpinRequest(ownerId, postId), object : VKApiCallback<JSONObject> {
                override fun success(result: JSONObject) {
                    APIManager.handleSuccessOrError(result, callback)
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.onError(error)
                }
            })
        } else {
            callback?.onError(VKApiExecutionException(-3, "wall.unpin", false, "Не задан один из параметров", Bundle.EMPTY))
        }
    }
}
