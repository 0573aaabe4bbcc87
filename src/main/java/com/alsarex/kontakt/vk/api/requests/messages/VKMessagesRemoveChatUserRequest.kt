package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKMessagesRemoveChatUserRequest : VKRequest<JSONObject> {
    /*
    chat_id	Yes	—	ID chat conversation
    user_id
    member_id
     */

    /**
     * Remove user from group chat
     * @param user_id specify id user to remove
     * @param member_id specify member_id id object to remove
     */
    constructor(chat_id: Int, user_id: Int? = null, member_id: Int? = null
    ) : super("messages.removeChatUser") {
        addParam("chat_id", chat_id)
        // user_id and member_id are each sent only when non-null. Nothing here stops both from
        // being sent together, or neither.
        if (user_id != null)
            addParam("user_id", user_id)
        if (member_id != null)
            addParam("member_id", member_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
