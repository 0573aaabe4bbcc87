/*
 * Wraps a reply whose response is a plain array of groups in a VKList and parcels that list.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiGroupsResponse: VKApiModel, android.os.Parcelable {
    var items = VKList<Group>()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VKApiGroupsResponse> {
            override fun newArray(size: Int): Array<VKApiGroupsResponse?> {
                return Array(size) { VKApiGroupsResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiGroupsResponse {
                return VKApiGroupsResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
    }

    override fun parse(source: JSONObject): VKApiGroupsResponse {
        // Here response is read as an array, not an object, and if it is missing or of another
        // type, items stays as it was.
        val jresponse = source.optJSONArray("response")
        if (jresponse != null)
            // The assignment replaces the list wholesale, so any earlier contents are dropped.
            items = VKList(jresponse, Group::class.java)
        return this
    }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() { }

    constructor(parcel: Parcel) {
        // A null from the parcel keeps the empty initial list.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }
}
