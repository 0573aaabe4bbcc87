/*
 * Turns one bookmarked-item JSON object into a parcelable FavouriteObject. parse reads the date,
 * the seen flag, the type and the tag list. It then uses the type string both as the key of the
 * payload object and to choose which model class wraps that payload. Post payloads also go through
 * bindPostAttachments with the profile and group maps. Any type other than the five listed ends in
 * an IllegalStateException.
 */
package com.alsarex.kontakt.model

import android.os.Parcelable
import app.kontakt.extensions.bindPostAttachments
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

const val FAVE_TYPE_ALL = ""
const val FAVE_TYPE_ARTICLE = "article"
const val FAVE_TYPE_LINK = "link"
const val FAVE_TYPE_POST = "post"
const val FAVE_TYPE_PRODUCT = "product"
const val FAVE_TYPE_VIDEO = "video"

@Parcelize
data class FavouriteObject(
        val type: String = "",
        val seen: Boolean = false,
        val addedDate: Long = 0,
        val tags: ArrayList<FavouriteTag> = ArrayList(),
        val obj: Parcelable
) : Parcelable {

    companion object {
        fun parse(
                source: JSONObject,
                profiles: HashMap<Int, User>? = null,
                groups: HashMap<Int, Group>? = null
        ): FavouriteObject {
            val addedDate = source.getLong("added_date")
            val seen = source.getBoolean("seen")
            val type = source.getString("type")
            // The payload sits under a key equal to the type, so type "video" reads
            // source["video"]; getJSONObject throws JSONException if that key is absent.
            val objRaw = source.getJSONObject(type)
            val tagsJson = source.getJSONArray("tags")
            val tags = ArrayList<FavouriteTag>()
            for (i in 0 until tagsJson.length()) {
                tags.add(FavouriteTag.parse(tagsJson.getJSONObject(i)))
            }
            val obj = when (type) {
                FAVE_TYPE_ARTICLE -> Note(objRaw)
                FAVE_TYPE_PRODUCT -> Product(objRaw)
                FAVE_TYPE_LINK -> FavouriteLink(objRaw)
                FAVE_TYPE_POST -> Post(objRaw).also {
                    // Null maps become empty maps, so bindPostAttachments always receives non-null
                    // arguments.
                    bindPostAttachments(it, profiles ?: HashMap(), groups ?: HashMap())
                }
                FAVE_TYPE_VIDEO -> Video(objRaw)
                else -> null
            }
            return FavouriteObject(
                    type = type,
                    seen = seen,
                    addedDate = addedDate,
                    tags = tags,
                    obj = obj ?: throw IllegalStateException("Could not be possible")
            )
        }
    }
}
