/*
 * Builds one VK execute call that loads a group's profile screen in a single round trip: the group
 * record from groups.getById, its profile-album photos, a page of wall posts and, when withStories
 * is set, its stories. The init block assembles the VKScript text and stores it as the code
 * parameter. parse hands the whole returned object to KontactGroupProfileResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KontactGroupProfileResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKExecuteGroupProfileInfoRequest(groupId: Int, withStories: Boolean, photoOffset: Int, photosCount: Int, postsFilter: String,
                                       wallOffset: Int, wallCount: Int) :
        VKRequest<KontactGroupProfileResponse>("execute") {
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(r: JSONObject): KontactGroupProfileResponse {
        return KontactGroupProfileResponse(r)
    }

    init {
        // An empty postsFilter drops the filter argument, so the wall call uses its default.
        // Otherwise the value is quoted and ends with a comma because owner_id follows it
        // directly; for example "owner" with groupId 5 gives filter:"owner",owner_id:-5.
        val filter = if (postsFilter.isEmpty()) "" else "filter:\"$postsFilter\","
        // Group content is addressed by a negative owner id
        val uid = -groupId
        val stories = "var s = API.stories.get({owner_id:$uid,extended:1,fields:\"first_name,photo_400_orig,photo_id,online," +
                "online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig," +
                "sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified\"});"
        // Results are gathered in s, g, p and w and returned as one object keyed group, photos,
        // wall and stories. Photos come from the profile album newest first (rev:1), starting at
        // photoOffset. Wall posts start at wallOffset and take wallCount items. groups.getById
        // takes the positive groupId.
        val profile = stories +
                "var g = API.groups.getById({group_id:$groupId" +
                ",fields:\"city,country,place,description,wiki_page,members_count,counters," +
                "start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts," +
                "links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status," +
                "is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked\"});" +
                "var p = API.photos.get({owner_id:$uid,album_id:\"profile\",rev:1,extended:1,offset:$photoOffset,count:$photosCount});" +
                "var w = API.wall.get({$filter" +
                "owner_id:$uid,fields:\"photo_100,photo_max_orig\",extended:1,count:$wallCount,offset:$wallOffset});" +
                "return {group:g,photos:p,wall:w,stories:s};"
        // Same calls as profile but without the stories call, so the returned object has no
        // stories key. A change to a field list must be made in both strings.
        val noStories = "var g = API.groups.getById({group_id:$groupId" +
                ",fields:\"city,country,place,description,wiki_page,members_count,counters," +
                "start_date,finish_date,can_post,can_see_all_posts,activity,status,contacts," +
                "links,fixed_post,verified,site,ban_info,cover,can_message,can_suggest,member_status," +
                "is_favorite,is_hidden_from_feed,is_admin,admin_level,is_member,is_advertiser,crop_photo,is_messages_blocked\"});" +
                "var p = API.photos.get({owner_id:$uid,album_id:\"profile\",rev:1,extended:1,offset:$photoOffset,count:$photosCount});" +
                "var w = API.wall.get({$filter" +
                "owner_id:$uid,fields:\"photo_100,photo_max_orig\",extended:1,count:$wallCount,offset:$wallOffset});" +
                "return {group:g,photos:p,wall:w};"
        addParam("code", if (withStories) profile else noStories)
    }
}
