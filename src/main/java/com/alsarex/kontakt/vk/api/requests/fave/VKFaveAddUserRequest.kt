/*
 * Builds a fave.addUser call for one user id and reports true only when the reply's response field
 * equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveAddUserRequest(userId: Int) : VKRequest<Boolean>("fave.addUser") {

    init {
        addParam("user_id", userId)
    }

    /**
     * A missing or non-integer response field makes getInt throw JSONException instead of
     * returning false.
     */
    override fun parse(r: JSONObject): Boolean =
            r.getInt("response") == 1
}
