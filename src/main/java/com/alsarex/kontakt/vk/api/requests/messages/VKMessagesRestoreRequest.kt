package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Returns a restore deleted message.
 * @param message_id id message to restore
 * @param group_id group id (used in community messages)
 */
class VKMessagesRestoreRequest : VKRequest<JSONObject> {

    constructor(message_id: Int, group_id: Int = 0
    ) : super("messages.restore") {
        addParam("message_id", message_id)
        // A group_id of 0 stands for no community. The parameter is then left out rather than sent
        // as 0.
        if (group_id != 0)
            addParam("group_id", group_id)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
