/*
 * Holds a saved link: a string id, a url, a title, a description and three photo URLs. It is
 * filled from JSON through parse, or from a Parcel. The Parcel constructor reads the seven strings
 * in exactly the order writeToParcel writes them, and getId turns the string id into an int.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import app.kontakt.extensions.openUrl
import org.json.JSONObject

class FavouriteLink() : VKApiModel(), Identifiable {

    /**
     * The setter appears to JVM callers as setId(String).
     */
    @set:JvmName("setId")
    var linkId: String? = null
    var url: String? = null
    var title: String? = null
    var description: String? = null
    var photo50: String? = null
    var photo100: String? = null
    var photo200: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * linkId that is null or not a number gives 0.
     */
    override fun getId(): Int = linkId?.toIntOrNull() ?: 0

    /**
     * Fills every field through parse.
     */
    constructor(from: JSONObject) : this() {
        parse(from)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order of these seven writes must match the reads in the Parcel constructor.
        dest.writeString(linkId)
        dest.writeString(url)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(photo50)
        dest.writeString(photo100)
        dest.writeString(photo200)
    }

    /**
     * A null url is passed on as "".
     */
    fun openUrl(context: Context) {
        (url ?: "").openUrl(context)
    }

    constructor(source: Parcel) : this() {
        linkId = source.readString()
        url = source.readString()
        title = source.readString()
        description = source.readString()
        photo50 = source.readString()
        photo100 = source.readString()
        photo200 = source.readString()
    }

    /**
     * Returns this, typed as FavouriteLink, so calls can be chained on the result.
     */
    override fun parse(from: JSONObject): FavouriteLink {
        // optString gives "" for a missing key, so parsed fields are empty rather than null. An id
        // of "123" makes getId return 123.
        linkId = from.optString("id")
        url = from.optString("url")
        title = from.optString("title")
        description = from.optString("description")
        photo50 = from.optString("photo_50")
        photo100 = from.optString("photo_100")
        photo200 = from.optString("photo_200")
        return this
    }

    companion object CREATOR : Parcelable.Creator<FavouriteLink> {
        override fun createFromParcel(source: Parcel): FavouriteLink {
            return FavouriteLink(source)
        }

        override fun newArray(size: Int): Array<FavouriteLink?> {
            return arrayOfNulls(size)
        }
    }
}
