/*
 * Builds a paged fave.getGroups call from offset and count, and by default asks for a long list of
 * extra group fields. The whole reply object goes unchanged to VKApiGetGroupsResponse for parsing.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiGetGroupsResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

class VKFaveGetGroupsRequest(offset: Int, count: Int, fields: String? = "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site,ban_info,cover,can_message,member_status,is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo")
    : VKRequest<VKApiGetGroupsResponse>("fave.getGroups") {

    init {
        addParam("count",count)
        addParam("offset", offset)
        // Both null and an empty string leave out the fields parameter, so passing "" is how a
        // caller asks for no extra fields. Any non-empty value is sent as written.
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiGetGroupsResponse =
            VKApiGetGroupsResponse(r)

}
