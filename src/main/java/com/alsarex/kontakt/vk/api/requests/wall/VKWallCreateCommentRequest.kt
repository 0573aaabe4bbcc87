/*
 * Builds a wall.createComment call for a post, sending only the options the caller actually set,
 * and returns the raw response JSON unparsed.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallCreateCommentRequest(ownerId: Int = 0, postId: Int, message: String? = null, attachments: String? = null, fromGroup: Int = 0, replyToComment: Int? = null, stickerId: Int? = null, guid: String? = null) : VKRequest<JSONObject>("wall.createComment") {

	init {
		// An ownerId of 0, the default, leaves owner_id out entirely.
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("post_id", postId)
		if (fromGroup > 0)
			addParam("from_group", fromGroup)
		// Null and empty strings are both skipped, so an empty message sends no message parameter
		// at all.
		if (!message.isNullOrEmpty())
			addParam("message", message)
		if (replyToComment != null)
			addParam("reply_to_comment", replyToComment)
		if (!attachments.isNullOrEmpty())
			addParam("attachments", attachments)
		if (stickerId != null)
			addParam("sticker_id", stickerId)
		if (!guid.isNullOrEmpty())
			addParam("guid", guid)
	}

	override fun parse(r: JSONObject): JSONObject {
		return r
	}

}
