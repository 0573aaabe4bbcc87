/*
 * Builds a wall.getComment call for one comment and wraps the reply in VKApiGetCommentsResponse.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallGetCommentRequest(ownerId: Int = 0, commentId: Int, extended: Boolean, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified") : VKRequest<VKApiGetCommentsResponse>("wall.getComment") {

	init {
		// An ownerId of 0 leaves owner_id out, while extended is always sent as 1 or 0.
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("comment_id", commentId)
		addParam("extended", if (extended) 1 else 0)
		// fields defaults to a fixed list; null or empty drops the parameter.
		if (!fields.isNullOrEmpty())
			addParam("fields", fields)
	}

	override fun parse(r: JSONObject) = VKApiGetCommentsResponse(r)

}
