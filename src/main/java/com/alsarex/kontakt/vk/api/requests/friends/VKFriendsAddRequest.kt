/*
 * Builds a friends.add call for one user with an optional message and an optional follow flag.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsAddRequest(userId: Int = 0, text: String? = null, follow: Boolean?) : VKRequest<Boolean>("friends.add") {
    init {
        addParam("user_id", userId)
        if (text?.isNotEmpty() == true) {
            addParam("text", text)
        }
        if (follow != null) {
            addParam("follow", if (follow) 1 else 0)
        }
    }

    override fun parse(r: JSONObject): Boolean {
        // Result codes 1, 2 and 4 count as success; any other integer, such as 3, yields false.
        return r.getInt("response").let { it == 1 || it == 2 || it == 4 }
    }
}
