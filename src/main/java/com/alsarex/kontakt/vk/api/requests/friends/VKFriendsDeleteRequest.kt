/*
 * Builds a friends.delete call for one user and reports whether the reply's response object marks
 * any deletion.
 */
package com.alsarex.kontakt.vk.api.requests.friends

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKFriendsDeleteRequest(userId: Int) : VKRequest<Boolean>("friends.delete") {

    init {
        addParam("user_id", userId)
    }

    override fun parse(r: JSONObject): Boolean {
        r.optJSONObject("response").let {
            // Each later flag is ORed into ok, so a single field equal to 1 yields true; absent
            // fields or other values add nothing.
            var ok = it.has("success") && it.optInt("success") == 1
            ok = it.has("friend_deleted") && it.optInt("friend_deleted") == 1 || ok
            ok = it.has("out_request_deleted") && it.optInt("out_request_deleted") == 1 || ok
            ok = it.has("in_request_deleted") && it.optInt("in_request_deleted") == 1 || ok
            ok = it.has("suggestion_deleted") && it.optInt("suggestion_deleted") == 1 || ok
            return ok
        }
    }
}
