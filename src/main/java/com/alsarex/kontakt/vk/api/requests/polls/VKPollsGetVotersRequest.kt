/*
 * Builds a polls.getVoters call from poll, answer and paging arguments and turns the JSON reply
 * into a VKApiVotersResponse. The init block adds every parameter at construction, so an instance
 * is complete as soon as it is built.
 */
package com.alsarex.kontakt.vk.api.requests.polls

import com.alsarex.kontakt.vk.api.model.VKApiVotersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKPollsGetVotersRequest(
    pollId: Int,
    answerIds: Int,
    ownerId: Int = 0,
    isBoard: Boolean,
    offset: Int = 0,
    count: Int = 10,
    friendsOnly: Boolean = false,
    fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
    nameCase: String? = null
) : VKRequest<VKApiVotersResponse>("polls.getVoters") {
    init {
        addParam("owner_id", ownerId)
        addParam("poll_id", pollId)
        addParam("answer_ids", answerIds)
        // The boolean is sent as 1 or 0, so is_board is always present, while friends_only below
        // is sent only when true.
        addParam("is_board", if (isBoard) 1 else 0)
        if (friendsOnly)
            addParam("friends_only", 1)
        addParam("offset", offset)
        addParam("count", count)
        // A null or empty fields or nameCase leaves that parameter out rather than sending a blank
        // value.
        if (!fields.isNullOrEmpty())
            addParam("fields", fields)
        if (!nameCase.isNullOrEmpty())
            addParam("name_case", nameCase)
    }

    override fun parse(r: JSONObject): VKApiVotersResponse {
        return VKApiVotersResponse(r)
    }
}
