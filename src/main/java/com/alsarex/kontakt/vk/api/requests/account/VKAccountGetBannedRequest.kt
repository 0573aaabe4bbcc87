/*
 * Requests a page of the account's banned list at the given offset and count, and hands the whole
 * reply to KListUsersGroupsResponse to parse.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountGetBannedRequest(
        offset: Int,
        count: Int,
        fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
) : VKRequest<KListUsersGroupsResponse>("account.getBanned") {

    init {
        addParam("offset", offset)
        addParam("count", count)
        // An empty fields string omits the parameter entirely, while the default asks for a fixed
        // set of profile fields.
        if (fields.isNotEmpty())
            addParam("fields", fields)
    }

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): KListUsersGroupsResponse {
        return KListUsersGroupsResponse(r)
    }

}
