package com.alsarex.kontakt.vk.api.requests.market

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Редактирует комментарий к товару.
 * ПАРАМЕТРЫ
 * owner_id	идентификатор владельца товара (если его сообщество, то спереди знак '-').	(Integer)	Да	-
 * comment_id	идентификатор комментария, который нужно отредактировать.	(Integer)	Да	-
 * message	новый текст комментария.	(String)	Да	-
 * attachments	перечисление список объектов, приложенных к товару.	(Array)	Нет	-
 */
class VKMarketEditCommentRequest(ownerId: Int = 0, commentId: Int, message: String? = null, attachments: String? = null) :
    VKRequest<JSONObject>("market.editComment") {

    init {
        // Zero ownerId leaves owner_id out.
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("comment_id", commentId)

        // A null or empty message or attachments string is left out, not sent blank.
        if (!message.isNullOrEmpty())
            addParam("message", message)

        if (!attachments.isNullOrEmpty())
            addParam("attachments", attachments)
    }

    /**
     * The raw reply is returned unparsed.
     */
    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
