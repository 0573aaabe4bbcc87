/*
 * Wraps the VK messages methods in one stateless object whose functions each turn plain arguments
 * into a request object and pass it, with a callback, to VK.execute, which delivers the result
 * asynchronously. Many functions first check their input on the calling thread. On bad input they
 * report a VKApiExecutionException through fail or onError and return without sending anything. In
 * this file the codes mean -1 not logged in, -2 missing Context, -3 missing or invalid parameter,
 * and -4 no peer. Functions that take an APIManager.ActionCallback wrap it in one of the nested
 * adapter classes, which turn the raw JSONObject result into that callback's calls. Every callback
 * is nullable, so with a null callback both results and early failures are silently dropped.
 */
package app.vk.api

import android.content.Context
import android.os.Bundle
import api.APIManager
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.vk.api.model.VKApiChatPhotoResponse
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetChatResponse
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiImportantMessagesResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryAttachmentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.alsarex.kontakt.vk.api.model.VKApiPinnedMessage
import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.alsarex.kontakt.vk.api.model.messages.KSearchMessagesResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteSendMessageStickerRequest
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteSendOrEditMessageRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesAddChatUserRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesCreateChatRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesDeleteChatPhotoRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesDeleteConversationRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesDeleteRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesEditChatRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetByIdRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetChatRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetConversationsByIdRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetConversationsRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetHistoryAttachmentsRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetHistoryRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetImportantMessagesRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetInviteLinkRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesJoinChatByInviteLinkRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesMarkAsImportantRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesMarkAsReadRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesPinRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesRemoveChatUserRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesRestoreRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesSearchConversationRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesSearchRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesSetActivityRequest
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesUnpinRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Holds no fields, so calls share no state and may be made in any order; each result arrives only
 * through the callback passed to that call.
 */
object MessagesApi {

    /**
     * Has no input checks, so a null or empty query and any count go straight to the request, with
     * a literal true and the long profile field list as the last two arguments.
     */
    fun searchConversation(
        myId: Int,
        query: String?,
        count: Int,
        callback: VKApiCallback<VKApiConversationsResponse>?
    ) {
        val vkRequest = VKMessagesSearchConversationRequest(
            myId,
            query,
            count,
            true,
            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Resolves one numeric peer from three optional targets and sends a sticker to it;
     * replyMessageId is forwarded without any check.
     */
    fun sendMessageSticker(
        myId: Int,
        randomId: Int,
        chatId: Int?,
        peerGroupId: Int?,
        userId: Long?,
        stickerId: Int,
        replyMessageId: Int,
        callback: VKApiCallback<VKApiSendMessageResponse>?
    ) {
        // Only negative ids are rejected, so 0 passes; this check runs before the peer check, so a
        // call that is missing both reports only the sticker error.
        if (stickerId < 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "sendMessageSticker", false, "Не задан один из параметров: sticker_id",
                    Bundle.EMPTY
                )
            )
            return
        }

        // A community peer is negative, a user peer is taken as is
        val peerId: Long = (if (peerGroupId != null) {
            -peerGroupId.toLong()
        } else if (chatId != null) {
            // Example: chatId 5 gives peerId 2000000005; this branch is reached only when
            // peerGroupId is null, so a community target takes precedence over a chat.
            2000000000L + chatId
        } else {
            userId
        }) ?: run {
            // Only the userId branch can yield null, so this fires only when peerGroupId, chatId
            // and userId are all null.
            callback?.fail(
                VKApiExecutionException(
                    -4, "sendMessageSticker", false,
                    "Один из обязательных параметров null: peer_id",
                    Bundle.EMPTY
                )
            )
            return
        }

        // Example: peerGroupId 7 with chatId 5 sends to peer -7, chatId 5 alone sends to
        // 2000000005, and userId 123 alone sends to 123.
        val vkRequest = VKExecuteSendMessageStickerRequest(
            myId,
            peerId,
            randomId,
            stickerId,
            replyMessageId
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Sends a new message or edits an existing one, depending on edit, through a single execute
     * request; the defaults let callers pass only peer, text and flags.
     */
    fun sendOrEditMessage(
        myId: Int,
        messageId: Int,
        peerId: Long? = null,
        message: String?,
        attachments: Attachments? = null,
        payload: String? = null,
        edit: Boolean,
        botKeyboard: Boolean = true,
        dontParseLinks: Boolean = true,
        disableMentions: Int = 0,
        replyTo: Int = 0,
        forward: String? = null,
        callback: VKApiCallback<VKApiSendMessageResponse>? = null
    ) {
        // The call is rejected only when every content source is empty at once: text, attachments,
        // payload and forward. Any one of them is enough, for example a forward string with null
        // text.
        if (message.isNullOrEmpty() &&
            (attachments == null || attachments.isEmpty()) &&
            payload.isNullOrEmpty() && forward.isNullOrEmpty()
        ) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.sendOrEditMessage", false, "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }

        // A non-empty Attachments is flattened to a single string by toAttachmentsString; otherwise no
        // attachment parameter is sent.
        val attachment =
            if (attachments != null && attachments.size > 0) attachments.toAttachmentsString()
            else null

        // The peer is checked after the content check, so a call with no content and no peer
        // reports the generic missing-parameter error, not the peer_id one.
        if (peerId == null) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.sendOrEditMessage", false, "Не задан один из параметров: peer_id",
                    Bundle.EMPTY
                )
            )
            return
        }

        // messageId fills both randomId and receivedId, so one value serves as the random id of a
        // new message and as the id of the message being edited. disableMentions becomes true only
        // for exactly 1; 0, 2 or -1 all give false.
        val vkRequest = VKExecuteSendOrEditMessageRequest(
            edit = edit,
            myId = myId,
            randomId = messageId,
            receivedId = messageId,
            peerId = peerId,
            msgBody = message,
            attachment = attachment,
            replyTo = replyTo,
            forward = forward,
            payload = payload,
            disableMentions = disableMentions == 1
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Reports activity such as typing for a peer; the outcome reaches the ActionCallback through
     * SetActivityCallback.
     */
    fun setActivity(peerId: Long, type: String, callback: APIManager.ActionCallback?) {
        // A user id is derived only for peers from 1 to 1999999999. For example, 42 gives userId
        // 42, while 2000000005, 0 or -7 give null and only peerId is sent.
        val userId = if (peerId in 1..1999999999) peerId.toInt() else null
        val vkRequest = VKMessagesSetActivityRequest(userId, peerId, type)
        VK.execute(vkRequest, SetActivityCallback(callback))
    }

    /**
     * Removes the pinned message in a conversation; the result is adapted by UnpinCallback.
     */
    fun unpin(peerId: Long, callback: APIManager.ActionCallback?) {
        // ActionCallback failures use onError rather than fail, but they carry the same -3
        // exception shape as the VKApiCallback paths.
        if (peerId == 0L) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "unpin", false, "Не задан один из параметров: peerId",
                    Bundle.EMPTY
                )
            )
            return
        }

        val vkRequest = VKMessagesUnpinRequest(peer_id = peerId)

        VK.execute(vkRequest, UnpinCallback(callback))
    }

    /**
     * Adds a user to a chat by chat id, with the outcome adapted through AddChatUserCallback.
     */
    fun addChatUser(
        chatId: Int,
        userId: Int,
        callback: APIManager.ActionCallback?
    ) {
        // Rejects userId 0, any userId above 100000000 and chatId 0; negative ids of either kind
        // pass this check.
        if (userId == 0 || userId > 100000000 || chatId == 0) {
            // onError receives null here instead of an exception, so ActionCallback
            // implementations must accept a null error.
            callback?.onError(null)
            return
        }
        val vkRequest = VKMessagesAddChatUserRequest(chatId = chatId, userId = userId)
        VK.execute(vkRequest, AddChatUserCallback(callback))
    }

    /**
     * Adapts a JSONObject result to an ActionCallback. Success hands the raw JSON and the wrapped
     * callback to APIManager.handleSuccessOrError, and a transport failure goes straight to
     * onError. The same pattern is used by the other ActionCallback adapters in this object.
     */
    class AddChatUserCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    /**
     * Creates a chat with the given members and an optional title; the new value comes back as an
     * Int through CreateChatCallback.
     */
    fun createChat(
        userIds: List<Int>,
        title: String?,
        callback: VKApiCallback<Int>?
    ) {
        if (userIds.isEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.createChat", false, "Не задан один из параметров: userIds",
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest = VKMessagesCreateChatRequest(uids = userIds, title = title)
        VK.execute(vkRequest, CreateChatCallback(callback))
    }

    /**
     * Bridges the JSONObject result to a typed Int callback: APIManager.handleIntResponse reads
     * the value from the JSON and notifies the callback, while failures are passed through
     * unchanged.
     */
    class CreateChatCallback(private val callback: VKApiCallback<Int>?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleIntResponse(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.fail(error)
        }

    }

    /**
     * Wraps one id in a single-element list and delegates, so single and bulk deletes share one
     * code path and one request type.
     */
    fun deleteMessage(
        id: Int,
        deleteForAll: Boolean,
        isSpam: Boolean,
        callback: VKApiCallback<VKApiIdsResponse>?
    ) =
        deleteMessages(listOf(id), deleteForAll, isSpam, callback)

    /**
     * Has no input checks: an empty list and any flag combination go straight to the request, and
     * the ids of the result come back through the callback.
     */
    fun deleteMessages(
        messageIds: List<Int>,
        deleteForAll: Boolean,
        isSpam: Boolean,
        callback: VKApiCallback<VKApiIdsResponse>?
    ) {
        val vkRequest = VKMessagesDeleteRequest(messageIds = messageIds, deleteForAll = deleteForAll, spam = isSpam)
        VK.execute(vkRequest, callback)
    }

    /**
     * Rejects chatId 0 and any id above 100000000, the same upper bound addChatUser applies to
     * user ids; negative chat ids still pass.
     */
    fun deleteChatPhoto(
        chatId: Int,
        callback: VKApiCallback<VKApiChatPhotoResponse>?
    ) {
        if (chatId == 0 || chatId > 100000000) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "deleteChatPhoto", false, "Не задан один из параметров: chat_id",
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest = VKMessagesDeleteChatPhotoRequest(chatId = chatId)
        VK.execute(vkRequest, callback)
    }

    /**
     * Has no peer check, so peerId 0 is sent as is; the user id is derived with the same 1 to
     * 1999999999 rule as setActivity.
     */
    fun deleteConversation(
        peerId: Long,
        callback: VKApiCallback<Int>?
    ) {
        val userId = if (peerId in 1..1999999999) peerId.toInt() else null
        val vkRequest = VKMessagesDeleteConversationRequest(peerId = peerId, userId = userId)
        VK.execute(vkRequest, callback)
    }

    /**
     * Notifies the ActionCallback passed to editChat; its behaviour is identical to
     * AddChatUserCallback.
     */
    class EditChatCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Renames a chat with no input checks, so chatId 0 or an empty title reach the server
     * unchanged.
     */
    fun editChat(
        chatId: Int,
        title: String,
        callback: APIManager.ActionCallback?
    ) {
        val vkRequest = VKMessagesEditChatRequest(chatId = chatId, title = title)
        VK.execute(vkRequest, EditChatCallback(callback))
    }

    /**
     * Fetches one message by id with extended data and the long profile field list; a null Context
     * fails with -2 before any request is built.
     */
    fun getById(
        ctx: Context?,
        messageId: Int,
        callback: VKApiCallback<VKApiMessagesResponse>?
    ) {
        if (ctx == null) {
            callback?.fail(
                VKApiExecutionException(-2, "VKMessages.getById", false, "Context не существует", Bundle.EMPTY)
            )
            return
        }
        // The request holds the Context only through a WeakReference, so a pending call does not
        // keep an Activity reachable after it is destroyed.
        val vkRequest = VKMessagesGetByIdRequest(
            weakContext = WeakReference(ctx), messageIds = listOf(messageId),
            extended = true,
            fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Adapts the result of setActivity to its ActionCallback, sending the raw JSON through
     * APIManager.handleSuccessOrError.
     */
    class SetActivityCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Loads chat details; the callback's type allows a null result, so a successful call may still
     * deliver null.
     */
    fun getChat(
        chatId: Int,
        callback: VKApiCallback<VKApiGetChatResponse?>?
    ) {
        if (chatId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.getChat", false, "Не задан один из параметров: chat_id",
                    Bundle.EMPTY
                )
            )
            return
        }
        // Uses a shorter field list than the other reads in this object, so member profiles here
        // carry fewer fields than those in conversation or search results.
        val vkRequest = VKMessagesGetChatRequest(
            chatId = chatId,
            fields = "online,last_seen,photo_50,photo_100,photo_200,photo_200_orig,sex,photo_max_orig"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Pages through the conversation list: offset and count default to 0 and 10, and
     * startMessageId is optional.
     */
    fun getConversations(
        ctx: Context?,
        myId: Int,
        offset: Int = 0,
        count: Int = 10,
        filter: String,
        unreadOnly: Boolean,
        startMessageId: Int? = null,
        callback: VKApiCallback<VKApiConversationsWithMessageResponse>? = null
    ) {

        // The login check runs before the Context check, so a logged-out caller with a null
        // Context gets -1, not -2.
        if (!VK.isLoggedIn()) {
            callback?.fail(
                VKApiExecutionException(
                    -1, "getConversations", false,
                    "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
            return
        }

        if (ctx == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getConversations", false,
                    "Context не существует",
                    Bundle.EMPTY
                )
            )
            return
        }

        // Every argument is named here, so their order does not depend on the request
        // constructor's signature.
        val vkRequest = VKMessagesGetConversationsRequest(
            weakContext = WeakReference(ctx), myId = myId, offset = offset, count = count,
            filter = filter, extended = true, startMessageId = startMessageId,
            fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Checks only the login state, so an empty peerIds list is still sent.
     */
    fun getConversationsById(
        myId: Int,
        peerIds: List<Long>,
        callback: VKApiCallback<VKApiConversationsResponse>?
    ) {
        if (!VK.isLoggedIn()) {
            callback?.fail(
                VKApiExecutionException(
                    -1, "getConversationsById", false, "Ошибка авторизации. Вы не авторизованы.",
                    Bundle.EMPTY
                )
            )
            return
        }

        // The arguments are passed in constructor order: myId, the peer list, a literal true and
        // the long field list.
        val vkRequest = VKMessagesGetConversationsByIdRequest(
            myId,
            peerIds,
            true,
            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Loads one page of a conversation's history; offset and startMessageId may both be null, and
     * count defaults to 10.
     */
    fun getHistory(
        ctx: Context?,
        myId: Int,
        peerId: Long,
        startMessageId: Int? = null,
        offset: Int? = null,
        count: Int = 10,
        rev: Boolean = false,
        callback: VKApiCallback<VKApiMessagesHistoryResponse>? = null
    ) {
        if (ctx == null) {
            callback?.fail(
                VKApiExecutionException(-2, "getHistory", false, "Context не существует", Bundle.EMPTY)
            )
            return
        }

        // All arguments are positional, so count comes before peerId and offset before count; any
        // change to the constructor's parameter order would silently shuffle them.
        val vkRequest = VKMessagesGetHistoryRequest(
            WeakReference(ctx), myId, offset, count,
            peerId, startMessageId,
            rev, true,
            "online,last_seen,photo_100,photo_50,photo_200_orig,sex,photo_max_orig"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Lists the media of one conversation by type; a null startFromId is passed through as is.
     */
    fun getHistoryAttachments(
        peerId: Long,
        mediaType: String,
        startFromId: String?,
        count: Int,
        callback: VKApiCallback<VKApiMessagesHistoryAttachmentsResponse>?
    ) {
        if (peerId == 0L) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.getHistoryAttachments", false, "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        // photoSizes is always true here, and mediaType is forwarded without any check.
        val vkRequest = VKMessagesGetHistoryAttachmentsRequest(
            peerId = peerId,
            mediaType = mediaType,
            startFrom = startFromId,
            count = count,
            photoSizes = true,
            fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Unlike most reads in this object, the field list here is a parameter, with the long profile
     * list as its default, and groupId defaults to 0.
     */
    fun getImportantMessages(
        ctx: Context?,
        myId: Int,
        startMessageId: Int? = null,
        offset: Int = 0,
        previewLength: Int = 0,
        count: Int = 20,
        fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
        groupId: Int = 0,
        callback: VKApiCallback<VKApiImportantMessagesResponse>? = null
    ) {
        // Only the Context is checked; count, offset and previewLength go through even when zero
        // or negative.
        if (ctx == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "messages.getImportantMessages", false, "Context не существует",
                    Bundle.EMPTY
                )
            )
            return
        }

        // Positional arguments again; startMessageId, offset and previewLength are distinct values and
        // easy to swap by mistake.
        val vkRequest = VKMessagesGetImportantMessagesRequest(
            WeakReference(ctx), myId, startMessageId, previewLength,
            offset, count, fields, true, groupId
        )
        VK.execute(vkRequest, callback)
    }

    /**
     * Fetches or resets the chat invite link for a peer; the callback's type allows a null link on
     * success.
     */
    fun getInviteLink(peerId: Long, reset: Boolean, callback: VKApiCallback<String?>?) {
        if (peerId == 0L) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "messages.getInviteLink", false, "Не задан один из параметров",
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest = VKMessagesGetInviteLinkRequest(peerId = peerId, reset = reset)
        VK.execute(vkRequest, callback)
    }

    /**
     * Joins a chat through an invite link string and reports the result to the callback as an Int.
     */
    fun joinChatByInviteLink(link: String, callback: VKApiCallback<Int>?) {
        // Rejects only an empty link, so a string of spaces or any malformed link is still sent.
        if (link.isEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "messages.joinChatByInviteLink",
                    false,
                    "Не задан один из параметров: link",
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest = VKMessagesJoinChatByInviteLinkRequest(link = link)
        VK.execute(vkRequest, callback)
    }

    /**
     * Sets or clears the important flag on every id in the list at once, with the outcome returned
     * as a list of ints.
     */
    fun markAsImportant(
        messageIds: List<Int>,
        important: Boolean,
        callback: VKApiCallback<List<Int>>?
    ) {
        if (messageIds.isEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "messages.markAsImportant",
                    false,
                    "Не задан один из параметров: message_ids",
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest =
            VKMessagesMarkAsImportantRequest(messageIds, important)
        VK.execute(vkRequest, callback)
    }

    /**
     * Marks a conversation as read up to the given message; only the peer is checked, and
     * messageId is sent as startMessageId even when it is 0.
     */
    fun markAsRead(peerId: Long, messageId: Int, callback: APIManager.ActionCallback?) {
        if (peerId == 0L) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "messages.markAsRead", false, "Не задан один из параметров: peer_id",
                    Bundle.EMPTY
                )
            )
            return
        }

        // Named arguments show that messageId becomes startMessageId in the request.
        val vkRequest = VKMessagesMarkAsReadRequest(peerId = peerId, startMessageId = messageId)

        VK.execute(vkRequest, MarkAsReadCallback(callback))
    }

    /**
     * Adapts the markAsRead result, sending the raw JSON through APIManager.handleSuccessOrError.
     */
    class MarkAsReadCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Adapts the restore result in the same way as the other ActionCallback adapters.
     */
    class RestoreCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Adapts the removeChatUser result; both paths use the callback captured when the request was
     * built.
     */
    class RemoveChatUserCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Adapts the unpin result; failures from VK.execute reach onError with the original exception.
     */
    class UnpinCallback(private val callback: APIManager.ActionCallback?) :
        VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }

    }

    /**
     * Pins one message in a conversation and returns the pinned message object.
     */
    fun pin(
        myId: Int,
        peerId: Long,
        messageId: Int,
        callback: VKApiCallback<VKApiPinnedMessage>?
    ) {
        // Gathers every missing field before failing, so the message lists them all. For example,
        // peerId 0 with messageId 0 gives the suffix "peer_id,message_id".
        if (peerId == 0L || messageId == 0) {
            val fields = ArrayList<String>()
            if (peerId == 0L) {
                fields.add("peer_id")
            }
            if (messageId == 0) {
                fields.add("message_id")
            }
            callback?.fail(
                VKApiExecutionException(
                    -3,
                    "pin",
                    false,
                    "Не задан один из параметров: " + fields.joinToString(","),
                    Bundle.EMPTY
                )
            )
            return
        }
        val vkRequest = VKMessagesPinRequest(myId, peerId, messageId)
        VK.execute(vkRequest, callback)
    }

    /**
     * Removes someone from a chat by userId or memberId; both are optional.
     */
    fun removeChatUser(
        chatId: Int,
        userId: Int? = null,
        memberId: Int? = null,
        callback: APIManager.ActionCallback? = null
    ) {
        // Only chatId is checked, so a call with both userId and memberId null still sends a
        // request. As in addChatUser, the error passed to onError is null.
        if (chatId == 0) {
            callback?.onError(null)
            return
        }

        val vkRequest = VKMessagesRemoveChatUserRequest(chat_id = chatId, user_id = userId, member_id = memberId)
        VK.execute(vkRequest, RemoveChatUserCallback(callback))
    }

    /**
     * Restores a message by id with no input check; the result goes through RestoreCallback.
     */
    fun restore(id: Int, callback: APIManager.ActionCallback?) {
        val vkRequest = VKMessagesRestoreRequest(message_id = id)
        VK.execute(vkRequest, RestoreCallback(callback))
    }

    /**
     * Searches message text, optionally within one peer and from a date offset string; paging
     * defaults to offset 0 and count 20.
     */
    fun search(
        ctx: Context?,
        myId: Int,
        searchQuery: String?,
        peerId: Long? = null,
        dateOffsetString: String? = null,
        previewLength: Int = 0,
        offset: Int = 0,
        count: Int = 20,
        callback: VKApiCallback<KSearchMessagesResponse>? = null
    ) {
        if (ctx == null) {
            callback?.fail(
                VKApiExecutionException(-2, "messages.search", false, "Context не существует", Bundle.EMPTY)
            )
            return
        }

        // All arguments are positional and run in order: query, peer, date offset, previewLength,
        // offset, count, a literal true, then the field list. Adjacent ints are easy to swap
        // without any compiler error.
        val vkRequest = VKMessagesSearchRequest(
            WeakReference(ctx), myId, searchQuery, peerId, dateOffsetString,
            previewLength, offset, count, true,
            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        )
        VK.execute(vkRequest, callback)
    }
}
