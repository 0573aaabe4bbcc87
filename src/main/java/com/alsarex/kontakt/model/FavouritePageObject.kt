/*
 * Parses one bookmarked-page JSON entry into a parcelable FavouritePageObject whose payload is a
 * User or a Group. The class is chosen from the entry's type field, and the payload is read from
 * the key of the same name; other types throw IllegalStateException.
 */
package com.alsarex.kontakt.model

import android.os.Parcelable
import com.vk.sdk.api.model.VKApiOwner
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

const val PAGE_TYPE_ALL = "hints"
const val PAGE_TYPE_GROUPS = "groups"
const val PAGE_TYPE_USERS = "users"

@Parcelize
data class FavouritePageObject(
        val description: String = "",
        val type: String = "",
        val updatedDate: Long = 0,
        val tags: ArrayList<FavouriteTag> = ArrayList(),
        val obj: Parcelable
) : Parcelable {

    companion object {

        /**
         * Entries use singular types, unlike the plural PAGE_TYPE_USERS and PAGE_TYPE_GROUPS
         * values above, so the two sets are not interchangeable.
         */
        private const val PAGE_TYPE_USER = "user"
        private const val PAGE_TYPE_GROUP = "group"

        fun parse(source: JSONObject): FavouritePageObject {
            val updatedDate = source.getLong("updated_date")
            val type = source.getString("type")
            val desc = source.getString("description")
            val objRaw = source.getJSONObject(type)
            val tagsJson = source.getJSONArray("tags")
            val tags = ArrayList<FavouriteTag>()
            for (i in 0 until tagsJson.length()) {
                tags.add(FavouriteTag.parse(tagsJson.getJSONObject(i)))
            }
            // Declared as VKApiOwner so both branches share one nullable type.
            val obj: VKApiOwner? = when (type) {
                PAGE_TYPE_USER -> User(objRaw)
                PAGE_TYPE_GROUP -> Group(objRaw)
                else -> null
            }
            return FavouritePageObject(
                    description = desc,
                    type = type,
                    updatedDate = updatedDate,
                    tags = tags,
                    obj = obj ?: throw IllegalStateException("Could not be possible")
            )
        }
    }
}
