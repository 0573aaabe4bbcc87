/*
 * Builds a market.createComment call, adding each optional parameter only when it is set, and
 * parse returns the raw JSON reply unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Создает новый комментарий к товару.
 */
class VKMarketCreateCommentRequest(ownerId: Int = 0, itemId: Int, message: String? = null, attachments: String? = null, fromGroup: Boolean = false, replyToComment: Int? = null, stickerId: Int? = null, guid: String? = null) :
    VKRequest<JSONObject>("market.createComment") {

    init {
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)

        // Null or empty message and attachments are dropped, so with all defaults the request
        // carries only item_id and from_group 0.
        if (!message.isNullOrEmpty())
            addParam("message", message)

        if (!attachments.isNullOrEmpty())
            addParam("attachments", attachments)

        addParam("from_group", if (fromGroup) 1 else 0)

        // These are null checks rather than zero checks, so a replyToComment or stickerId of 0 is
        // still sent.
        if (replyToComment != null)
            addParam("reply_to_comment", replyToComment)

        if (stickerId != null)
            addParam("sticker_id", stickerId)

        if (!guid.isNullOrEmpty())
            addParam("guid", guid)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
