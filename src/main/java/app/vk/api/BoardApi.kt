/*
 * Wraps VK board requests for a group's discussion topics and their comments. Each public method
 * first checks its ids and content. When a value is missing, it reports a VKApiExecutionException
 * with code -3 to the callback and returns without sending anything. Otherwise it builds a request
 * object and passes it to VK.execute together with a callback. Read and edit calls pass the
 * caller's typed callback straight through, while the sticker, create and delete calls wrap it in
 * a nested adapter that receives the raw JSONObject and hands it to APIManager. No state is kept
 * between calls, and a null callback silently drops both results and validation errors.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.vk.api.model.VKApiTopicCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiTopicsResponse
import com.alsarex.kontakt.vk.api.requests.board.VKBoardCreateComment
import com.alsarex.kontakt.vk.api.requests.board.VKBoardDeleteCommentRequest
import com.alsarex.kontakt.vk.api.requests.board.VKBoardEditCommentRequest
import com.alsarex.kontakt.vk.api.requests.board.VKBoardGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.board.VKBoardGetTopicsRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

object BoardApi {
    /**
     * Adapts the raw JSON reply of a sticker comment to an Int callback by leaving the parsing to
     * APIManager.handleIntResponse. SDK failures are forwarded unchanged, and nothing happens when
     * no callback was given.
     */
    class SendStickerCallback(private val callback: VKApiCallback<Int>?) : VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleIntResponse(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            if (callback != null) {
                callback.fail(error)
            }
        }
    }

    /**
     * Bridges a delete reply to an ActionCallback: the JSON goes to
     * APIManager.handleSuccessOrError, and SDK failures go to onError.
     */
    class DeleteCommentCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    /**
     * Does the same Int adaptation as SendStickerCallback, as a separate type used for text and
     * attachment comments.
     */
    class CreateCommentCallback(private val callback: VKApiCallback<Int>?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleIntResponse(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            if (callback != null) {
                callback.fail(error)
            }
        }
    }


    /**
     * Posts a sticker as a new topic comment through the same VKBoardCreateComment request that
     * createComment uses, sending stickerId in place of a message or attachments; fromGroup is
     * forwarded to the request.
     */
    fun sendSticker(
        groupId: Int,
        topicId: Int,
        stickerId: Int,
        fromGroup: Boolean = false,
        callback: VKApiCallback<Int>? = null
    ) {
        // Zero counts as not set: for example, groupId 5 with topicId 0 fails here with code -3
        // and makes no network call.
        if (groupId == 0 || topicId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "sendSticker",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }

        VK.execute(
            VKBoardCreateComment(
                groupId,
                topicId,
                stickerId = stickerId,
                fromGroup = fromGroup
            ), SendStickerCallback(callback)
        )
    }

    fun deleteComment(groupId: Int, topicId: Int, commentId: Int, callback: APIManager.ActionCallback?) {
        // All three ids must be non-zero; the error goes to onError because this method takes an
        // ActionCallback rather than a VKApiCallback.
        if (groupId == 0 || topicId == 0 || commentId == 0) {
            callback?.onError(
                VKApiExecutionException(
                    -3,
                    "deleteComment",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }

        VK.execute(
            VKBoardDeleteCommentRequest(
                groupId,
                topicId,
                commentId
            ), DeleteCommentCallback(callback)
        )
    }

    /**
     * Loads one page of a group's topic list, and a null count falls back to 10, so getTopics(5,
     * 1, 20, null, cb) asks for 10 topics starting at offset 20. Each page is requested with
     * preview_length 90, preview 2, extended data and the fixed list of user fields.
     */
    fun getTopics(
        groupId: Int,
        order: Int,
        offset: Int,
        count: Int?,
        callback: VKApiCallback<VKApiTopicsResponse>?
    ) {
        if (groupId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "getTopics",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }

        VK.execute(
            VKBoardGetTopicsRequest(
                groupId,
                order = order,
                offset = offset,
                count = count ?: 10,
                preview_length = 90,
                preview = 2,
                extended = true,
                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ), callback
        )
    }

    /**
     * Fetches specific topics by id, but only groupId is validated: its default of 0 makes every
     * call that omits it fail, while an empty topicIds list is sent as is. preview defaults to 0
     * here, unlike the fixed 2 in getTopics.
     */
    fun getTopicsById(
        groupId: Int = 0,
        topicIds: List<Int>,
        preview: Int = 0,
        callback: VKApiCallback<VKApiTopicsResponse>? = null
    ) {
        if (groupId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "getTopicsById",
                    false,
                    "Не задан один из параметров: groupId",
                    Bundle.EMPTY
                )
            )
            return
        }

        VK.execute(
            VKBoardGetTopicsRequest(
                groupId,
                topicIds,
                preview = preview,
                extended = true,
                preview_length = 90,
                fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ), callback
        )
    }


    /**
     * Every id defaults to 0, so groupId and topicId must always be passed by name, or the call
     * fails before any request is built.
     */
    fun getTopicComments(
        ascending: Boolean = false,
        groupId: Int = 0,
        topicId: Int = 0,
        offset: Int = 0,
        count: Int = 10,
        startCommentId: Int? = null,
        callback: VKApiCallback<VKApiTopicCommentsResponse>? = null
    ) {
        if (groupId == 0 || topicId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "getTopicComments",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }


        this.apply {
            // Likes and extended data are always requested, and a null startCommentId is passed
            // through as null. ascending true sends sort "asc"; the default false sends "desc".
            VK.execute(
                VKBoardGetCommentsRequest(
                    group_id = groupId,
                    topic_id = topicId,
                    need_likes = true,
                    start_comment_id = startCommentId,
                    offset = offset,
                    count = count,
                    extended = true,
                    sort = if (ascending) "asc" else "desc"
                ), callback
            )
        }
    }


    fun createComment(
        groupId: Int,
        topicId: Int,
        message: String? = null,
        attachments: Attachments? = null,
        fromGroup: Boolean = false,
        callback: VKApiCallback<Int>? = null
    ) {
        // A comment needs both ids plus some content: message "" with attachments null is
        // rejected, while message null with a non-empty Attachments passes.
        if (groupId == 0 || topicId == 0 || ((message == null || message.isEmpty()) && (attachments == null || attachments.isEmpty()))) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "createComment",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        var attachmentsStr: String? = null
        // Attachments are turned into the request's string form by toAttachmentsString. When there are
        // none, null is sent.
        if (attachments != null) {
            // A non-null but empty Attachments still reaches this call when the message is
            // non-empty.
            attachmentsStr = attachments.toAttachmentsString()
        }
        VK.execute(
            VKBoardCreateComment(
                groupId,
                topicId,
                message = message,
                attachments = attachmentsStr,
                fromGroup = fromGroup
            ), CreateCommentCallback(callback)
        )
    }

    /**
     * Edits an existing comment under the same content rule as createComment, plus a non-zero
     * commentId. The Boolean callback is handed straight to the request, so turning the reply into
     * a result is left to VKBoardEditCommentRequest.
     */
    fun editComment(
        groupId: Int,
        topicId: Int,
        commentId: Int,
        message: String?,
        attachments: Attachments?,
        callback: VKApiCallback<Boolean>?
    ) {
        if (groupId == 0 || topicId == 0 || commentId == 0 || ((message == null || message.isEmpty()) && (attachments == null || attachments.isEmpty()))) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "editComment",
                    false,
                    "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        var attachmentsStr: String? = null
        if (attachments != null) {
            attachmentsStr = attachments.toAttachmentsString()
        }
        VK.execute(
            VKBoardEditCommentRequest(
                groupId,
                topicId,
                commentId,
                message,
                attachmentsStr
            ), callback
        )
    }

}
