/*
 * Builds a wall.editComment call from a comment id plus optional text and attachments, returning
 * the raw response JSON.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallEditCommentRequest(ownerId: Int = 0, commentId: Int, message: String? = null, attachments: String? = null) : VKRequest<JSONObject>("wall.editComment") {

	init {
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("comment_id", commentId)
		// Both optional strings are sent only when non-empty, so passing null and passing an empty
		// string behave the same.
		if (!message.isNullOrEmpty())
			addParam("message", message)
		if (!attachments.isNullOrEmpty())
			addParam("attachments", attachments)
	}

	override fun parse(r: JSONObject): JSONObject {
		return r
	}

}
