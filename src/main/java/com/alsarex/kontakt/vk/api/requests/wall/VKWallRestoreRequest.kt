/*
 * Builds a wall.restore request for one post and returns the JSON response unchanged.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallRestoreRequest(ownerId: Int = 0, postId: Int) : VKRequest<JSONObject>("wall.restore") {

	init {
		// Zero, the default, leaves owner_id out.
		if (ownerId != 0) addParam("owner_id", ownerId)
		addParam("post_id", postId)
	}

	override fun parse(r: JSONObject): JSONObject {
		return r
	}
}
