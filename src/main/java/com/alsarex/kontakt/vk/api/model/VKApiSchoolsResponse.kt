/*
 * Wraps the list of schools from the reply's "response" object together with its size, and carries
 * both through a Parcel. parse replaces the list with a VKList built from the "items" array, and
 * the Parcel form writes the size followed by the list.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiSchool
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class VKApiSchoolsResponse : VKApiModel, Parcelable {
    var items = VKList<VKApiSchool>()

    var count: Int = 0

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the list's size, not the count field; the Parcel constructor reads this back into
        // count.
        dest.writeInt(items.size)
        dest.writeParcelable(items, flags)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiSchoolsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // getJSONArray throws JSONException when "items" is missing or is not an array, so
            // parse fails instead of leaving an empty list.
            val itemsArrayArgs = response.getJSONArray(FIELD_ITEMS)
            items.clear()
            if (itemsArrayArgs != null) {
                items = VKList(itemsArrayArgs, VKApiSchool::class.java)
            }
            // count is the number of parsed items, such as 12 for a 12-element array, rather than
            // any total sent by the server.
            count = items.size
        }
        return this
    }

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        items = parcel.readParcelable<VKList<VKApiSchool>>(VKList::class.java.classLoader) ?: items
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"

        @JvmField
        val CREATOR = object : Parcelable.Creator<VKApiSchoolsResponse> {

            override fun createFromParcel(source: Parcel): VKApiSchoolsResponse {
                return VKApiSchoolsResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiSchoolsResponse?> {
                // Fills the array with empty instances rather than nulls.
                return Array(size) { VKApiSchoolsResponse() }
            }
        }
    }
}
