/*
 * Builds a wall.restoreComment request and returns the server's JSON response unchanged, without
 * mapping it to a model.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallRestoreCommentRequest(ownerId: Int = 0, commentId: Int) : VKRequest<JSONObject>("wall.restoreComment") {

	init {
		// Zero, the default, leaves owner_id out of the request.
		if (ownerId != 0) addParam("owner_id", ownerId)
		addParam("comment_id", commentId)
	}

	override fun parse(r: JSONObject): JSONObject {
		return r
	}
}
