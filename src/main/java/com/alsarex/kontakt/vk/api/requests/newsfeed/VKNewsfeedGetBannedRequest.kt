package com.alsarex.kontakt.vk.api.requests.newsfeed

import com.alsarex.kontakt.vk.api.model.VKApiGroupUserListsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKNewsfeedGetBannedRequest : VKRequest<VKApiGroupUserListsResponse> {

    /**
     * Returns a list of current user's excluded news sources.
     *
     * @param extended '1' to return information about users and communities. '0' to returns lists of ids without fields information.
     * @param fields Names of the fields to be returned
     * @param name_case case for declension of user name and surname: nom — nominative (default), gen — genitive ...
     */
    constructor(
        extended: Boolean = true,
        fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
        name_case: String? = null
    ) : super("newsfeed.getBanned") {
        // The flag is always sent, as 1 or 0.
        addParam("extended", if (extended) 1 else 0)
        // Passing null or an empty string drops the parameter altogether. It does not fall back to
        // the default field list.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        if (!name_case.isNullOrEmpty()) addParam("name_case", name_case)
    }

    override fun parse(r: JSONObject): VKApiGroupUserListsResponse {
        return VKApiGroupUserListsResponse(r)
    }
}
