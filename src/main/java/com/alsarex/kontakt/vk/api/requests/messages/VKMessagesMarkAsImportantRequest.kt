/*
 * Marks or unmarks the given messages as important and returns the ids listed in the reply.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKMessagesMarkAsImportantRequest(messageIds: List<Int>, important: Boolean) :
        VKRequest<List<Int>>("messages.markAsImportant") {
    init {
        // Ids are joined with commas, e.g. [5, 7] becomes "5,7"; an empty list sends an empty
        // string.
        addParam("message_ids", messageIds.joinToString(","))
        addParam("important", if (important) 1 else 0)
    }

    override fun parse(r: JSONObject): List<Int> {
        val array = r.getJSONArray("response")
        val list = if (array.length() > 0) {
            val items = mutableListOf<Int>()
            // optInt gives 0 for an element that is not a number, instead of throwing.
            for (i in 0 until array.length()) items.add(array.optInt(i))
            items
        } else {
            listOf()
        }
        return list
    }
}
