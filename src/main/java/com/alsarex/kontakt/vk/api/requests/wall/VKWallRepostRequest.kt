/*
 * Builds a wall.repost call for a shared object string and parses the reply as
 * VKApiRepostResponse.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.VKApiRepostResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallRepostRequest(sharedObject: String, message: String? = null, groupId: Int = 0, markAsAds: Boolean? = null) : VKRequest<VKApiRepostResponse>("wall.repost") {

	init {
		addParam("object", sharedObject)
		if (!message.isNullOrEmpty())
			addParam("message", message)
		// A groupId of 0 leaves group_id out, while a null markAsAds leaves mark_as_ads out.
		if (groupId != 0)
			addParam("group_id", groupId)
		if (markAsAds != null)
			addParam("mark_as_ads", if (markAsAds) 1 else 0)
	}

	override fun parse(r: JSONObject) = VKApiRepostResponse(r)

}
