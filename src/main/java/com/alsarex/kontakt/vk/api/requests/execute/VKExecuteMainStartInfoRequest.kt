/*
 * Builds an execute call that reads the account counters and, when withUser is set, the profile of
 * uid in the same script. parse wraps the result in KMainStartInfoResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KMainStartInfoResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKExecuteMainStartInfoRequest(uid: Int = 0, withUser: Boolean = false) : VKRequest<KMainStartInfoResponse>("execute") {
    @Throws(JSONException::class)
    override fun parse(r: JSONObject): KMainStartInfoResponse {
        return KMainStartInfoResponse(r)
    }

    init {
        val counters = "var c = API.account.getCounters({filter:\"friends,friends_suggestions,messages,photos,videos,gifts,events,groups,notifications\"});"
        val user = if (withUser) "var u = API.users.get({user_ids:$uid," +
                "fields:\"" +
                "photo_id,verified,sex,bdate,city,country,home_town,has_photo,photo_50,photo_100," +
                "photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,online,domain,has_mobile," +
                "site,status,nickname,personal,about,timezone,screen_name,maiden_name,crop_photo,is_hidden_from_feed" +
                "\"});" else ""
        // The returned object names u only when the users.get call that defines it was emitted.
        // For example, withUser=false yields "return {counters:c};", and withUser=true yields
        // "return {user:u,counters:c};".
        val returnObj = "return {${if (withUser) "user:u," else ""}counters:c};"
        addParam("code", "$counters$user$returnObj")
    }
}
