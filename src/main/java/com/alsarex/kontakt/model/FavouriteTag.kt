/*
 * Parcelable bookmark tag built from a JSON object's id and name; parse throws JSONException when
 * either key is missing.
 */
package com.alsarex.kontakt.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class FavouriteTag(
        val id: Long = 0,
        val name: String = ""
) : Parcelable {
    companion object {
        fun parse(source: JSONObject): FavouriteTag {
            val id = source.getLong("id")
            val name = source.getString("name")
            return FavouriteTag(id = id, name = name)
        }
    }
}
