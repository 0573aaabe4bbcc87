/*
 * Lists favourited users and communities with fave.getPages. Paging and type are checked before
 * any parameter is added, and the whole reply goes to VKApiGetFavePagesResponse. The type filter
 * defaults to hints. fields and tag_id are sent only when they are non-empty or nonzero.
 */
package com.alsarex.kontakt.vk.api.requests.fave

import com.alsarex.kontakt.vk.api.model.VKApiGetFavePagesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKFaveGetPagesRequest(
        offset: Int,
        count: Int,
        type: String = "hints",
        fields: String? = "city,country,place,description,wiki_page,members_count,counters,start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts,links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status,is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked",
        tagId: Int = 0
) : VKRequest<VKApiGetFavePagesResponse>("fave.getPages") {

    init {
        // A count of 0 or 501 throws IllegalArgumentException. offset is only capped from above,
        // at 10000.
        require(count in 1..500)
        require(offset <= 10000)
        // An empty type passes this check and is still sent as an empty type parameter.
        require(listOf("", "hints", "groups", "users").contains(type))

        addParam("count", count)
        addParam("offset", offset)
        addParam("type", type)
        if (fields != null && fields.isNotEmpty()) {
            addParam("fields", fields)
        }

        if (tagId != 0) {
            addParam("tag_id", tagId)
        }
    }

    override fun parse(r: JSONObject): VKApiGetFavePagesResponse = VKApiGetFavePagesResponse(r)

}
