package app.vk.api

import android.os.Bundle
import android.text.TextUtils
import com.alsarex.kontakt.vk.api.model.VKApiLikersResponse
import com.alsarex.kontakt.vk.api.model.VKApiLikesResponse
import com.alsarex.kontakt.vk.api.requests.likes.VKLikesAddRequest
import com.alsarex.kontakt.vk.api.requests.likes.VKLikesDeleteRequest
import com.alsarex.kontakt.vk.api.requests.likes.VKLikesGetListRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

object LikesApi {

	fun addOrDeleteLike(isAdd: Boolean, type: String?, isComment: Boolean, itemId: Int, ownerId: Int, accessKey: String? = null, callback: VKApiCallback<VKApiLikesResponse>?) {
		if (type.isNullOrEmpty()) {
			callback?.fail(VKApiExecutionException(-3, "likes.addOrDelete", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			// Comment likes use a separate type name. For example, "post" becomes "comment" and
			// "photo" becomes "photo_comment". Any other type maps to "" here and is handled by
			// the fallback below.
			val localType = if (isComment) {
				when {
					type == "photo" -> "photo_comment"
					type == "video" -> "video_comment"
					type == "post" -> "comment"
					type == "topic" -> "topic_comment"
					type == "market" -> "market_comment"
					else -> ""
				}
			} else {
				// Non-comment likes use the caller's type unchanged.
				type
			}

			// "wall_photo" is always sent as "photo", for comments too
			val realType = if (type == "wall_photo") {
				"photo"
			} else if (localType.isEmpty() && !TextUtils.isEmpty(type)) {
				// For an unmapped comment type such as "note", localType is "" and the caller's
				// raw type is sent. The request therefore never carries an empty type.
				type
			} else {
				// Reached for mapped comment types and for every non-comment type.
				localType
			}

			// accessKey is sent only when adding. Deleting ignores it.
			VK.execute(if (isAdd) VKLikesAddRequest(realType, ownerId, itemId, accessKey) else VKLikesDeleteRequest(realType, ownerId, itemId), callback)
		}
	}

	/**
	 * Returns a list of IDs of users who added the specified object to their Likes list
	 *
	 * @param type Object type.
	 * @param ownerId Object owner's user id or community id.
	 * @param itemId Object ID.
	 * @param copiesOnly Whether to return only the users who shared this object.
	 * @param friendsOnly Whether to return only the current user's friends.
	 */
	fun getLikers(type: String, ownerId: Int, itemId: Int, count: Int, offset: Int, copiesOnly: Boolean, friendsOnly: Boolean, callback: VKApiCallback<VKApiLikersResponse>?) {
		// Zero owner or item IDs fail locally with code -3. type is not checked here.
		if (ownerId == 0 || itemId == 0) {
			callback?.fail(VKApiExecutionException(-3, "likes.getList", false, "Не задан один из параметров", Bundle.EMPTY))
		} else {
			// A null filter means all likers are listed, not only users who shared the object.
			val filter = if (copiesOnly) "copies" else null

			VK.execute(VKLikesGetListRequest(type, ownerId, itemId, filter, friendsOnly, true, "photo_200,photo_400_orig,photo_200_orig,photo_100,photo_50,city", offset, count), callback)
		}
	}

}
