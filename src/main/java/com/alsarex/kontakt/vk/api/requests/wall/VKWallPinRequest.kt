/*
 * Builds a wall.pin call for a post, leaving owner_id out when it is 0, and returns the raw
 * response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallPinRequest(ownerId: Int = 0, postId: Int) : VKRequest<JSONObject>("wall.pin") {

	init {
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("post_id", postId)
	}

	override fun parse(r: JSONObject) = r

}
