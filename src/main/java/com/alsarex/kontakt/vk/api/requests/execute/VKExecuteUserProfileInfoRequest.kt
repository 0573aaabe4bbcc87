/*
 * Builds one execute call that loads a user's profile screen in a single round trip: the user
 * record, friendship status, profile-album photos, a page of wall posts and, when withStories is
 * set, stories. The init block assembles the VKScript and stores it as code. parse passes the
 * returned object to KontactUserProfileResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KontactUserProfileResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONException
import org.json.JSONObject

class VKExecuteUserProfileInfoRequest(userId: Int, withStories: Boolean, photoOffset: Int, photosCount: Int, postsFilter: String,
                                      wallOffset: Int, wallCount: Int) :
        VKRequest<KontactUserProfileResponse>("execute") {
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(r: JSONObject): KontactUserProfileResponse {
        return KontactUserProfileResponse(r)
    }

    init {
        // An empty postsFilter omits the argument. A non-empty value is quoted and ends with a
        // comma because owner_id follows it directly; for example "all" gives
        // filter:"all",owner_id:....
        val filter = if (postsFilter.isEmpty()) "" else "filter:\"$postsFilter\","
        val stories = "var s = API.stories.get({owner_id:$userId,extended:1,fields:\"first_name,photo_400_orig,photo_id,online," +
                "online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig," +
                "sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified\"});"
        // Results are gathered in s, u, fs, p and w and returned under the keys user,
        // friend_status, photos, wall and stories. Photos come newest first (rev:1) from
        // photoOffset, and wall posts start at wallOffset for wallCount items. userId is used
        // unchanged as the owner id.
        val profile = stories +
                "var u = API.users.get({user_ids:$userId" +
                ",fields:\"sex,bdate,city,country,photo_100,photo_200,photo_200_orig," +
                "photo_max,photo_max_orig,photo_id,online,last_seen,common_count,status," +
                "counters,friend_status,is_favorite,can_write_private_message,can_post," +
                "can_see_all_posts,blacklisted_by_me,verified,blacklisted,is_hidden_from_feed,crop_photo\"});" +
                "var fs = API.friends.areFriends({user_ids:$userId});" +
                "var p = API.photos.get({owner_id:$userId,album_id:\"profile\",rev:1,extended:1,offset:$photoOffset,count:$photosCount});" +
                "var w = API.wall.get({$filter" +
                "owner_id:$userId,fields:\"photo_100,photo_max_orig\",extended:1,count:$wallCount,offset:$wallOffset});" +
                "return {user:u,friend_status:fs,photos:p,wall:w,stories:s};"
        // Same as profile but without the stories call and the stories key. The field lists in
        // both strings must be kept in step.
        val noStories = "var u = API.users.get({user_ids:$userId" +
                ",fields:\"sex,bdate,city,country,photo_100,photo_200,photo_200_orig," +
                "photo_max,photo_max_orig,photo_id,online,last_seen,common_count,status," +
                "counters,friend_status,is_favorite,can_write_private_message,can_post," +
                "can_see_all_posts,blacklisted_by_me,verified,blacklisted,is_hidden_from_feed,crop_photo\"});" +
                "var fs = API.friends.areFriends({user_ids:$userId});" +
                "var p = API.photos.get({owner_id:$userId,album_id:\"profile\",rev:1,extended:1,offset:$photoOffset,count:$photosCount});" +
                "var w = API.wall.get({$filter" +
                "owner_id:$userId,fields:\"photo_100,photo_max_orig\",extended:1,count:$wallCount,offset:$wallOffset});" +
                "return {user:u,friend_status:fs,photos:p,wall:w};"
        addParam("code", if (withStories) profile else noStories)
    }
}
