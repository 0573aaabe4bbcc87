/*
 * Builds a wall.getComments call for one post's comments and wraps the reply in
 * WallTreeCommentsResponse. Most parameters are always sent, including their defaults; only
 * owner_id, start_comment_id, fields and comment_id are optional.
 */
package com.alsarex.kontakt.vk.api.requests.wall

import com.alsarex.kontakt.vk.api.model.comments.WallTreeCommentsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKWallGetCommentsRequest(ownerId: Int = 0, postId: Int, needLikes: Boolean = true, startCommentId: Int?, offset: Int = 0, count: Int, sort: String = "desc", previewLength: Int = 0, extended: Boolean = true, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified", commentId: Int? = null, threadItemsCount: Int = 3) : VKRequest<WallTreeCommentsResponse>("wall.getComments") {

	init {
		if (ownerId != 0)
			addParam("owner_id", ownerId)
		addParam("post_id", postId)
		addParam("need_likes", if (needLikes) 1 else 0)
		// startCommentId has no default, so callers must pass it explicitly, even if only as null
		// to leave it out.
		if (startCommentId != null)
			addParam("start_comment_id", startCommentId)
		addParam("offset", offset)
		addParam("count", count)
		addParam("sort", sort)
		addParam("preview_length", previewLength)
		addParam("extended", if (extended) 1 else 0)
		if (!fields.isNullOrEmpty())
			addParam("fields", fields)
		if (commentId != null)
			addParam("comment_id", commentId)
		// thread_items_count is sent even when commentId is null, with 3 as the default.
		addParam("thread_items_count", threadItemsCount)
	}

	override fun parse(r: JSONObject) = WallTreeCommentsResponse(r)

}
