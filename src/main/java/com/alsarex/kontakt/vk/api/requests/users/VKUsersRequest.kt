/*
 * Builds a users.get call from a list of ids, a field list and a name case. Parse turns the
 * response array into User objects.
 */
package com.alsarex.kontakt.vk.api.requests.users

import com.alsarex.kontakt.model.User
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKUsersRequest(
    uids: List<Int> = emptyList(),
    fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
    name_case: String? = null
) : VKRequest<List<User>>("users.get") {
    override fun parse(r: JSONObject): List<User> {
        val array = ArrayList<User>()
        // optJSONArray yields null when the key is absent or not an array, so the method returns
        // an empty list.
        val jsonArray = r.optJSONArray("response")
        if (jsonArray != null) {
            var i = 0
            val sz = jsonArray.length()
            while (i < sz) {
                // Each element is passed to User as given by optJSONObject, which gives null for a
                // non-object entry.
                array.add(User(jsonArray.optJSONObject(i)))
                ++i
            }
        }

        return array
    }

    init {
        // Ids are joined with commas, so [1, 2, 3] becomes "1,2,3". An empty list sends no
        // user_ids.
        if (!uids.isEmpty()) addParam("user_ids", uids.joinToString(","))
        if (fields != null && !fields.isEmpty()) addParam("fields", fields)
        // A null or empty name_case is skipped.
        if (name_case != null && !name_case.isEmpty()) addParam("name_case", name_case)
    }
}
