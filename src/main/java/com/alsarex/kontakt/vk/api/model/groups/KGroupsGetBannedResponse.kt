/*
 * Turns a groups banned-list API reply into a list of GroupBanned entries and a total count, and
 * carries both through Android Parcels. parse reads the "response" object, appends one GroupBanned
 * per array element to items, and sets count only when that key exists. writeToParcel writes count
 * and then items, and the Parcel constructor reads them back in that order, so the two must change
 * together.
 */
package com.alsarex.kontakt.vk.api.model.groups

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.GroupBanned
import com.alsarex.kontakt.utils.KList
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class KGroupsGetBannedResponse : VKApiModel {
    var items: KList<GroupBanned> = KList()
    var count: Int = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        // A null list from the parcel keeps the empty list set by the field initializer.
        items = parcel.readParcelable<KList<GroupBanned>>(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): KGroupsGetBannedResponse {
        // Without a "response" object nothing changes. items is appended to rather than cleared,
        // so a second parse on the same instance adds its entries after the first ones.
        source.optJSONObject("response")?.let { response ->
            response.optJSONArray("items")?.let { array ->
                (0 until array.length()).forEach {  i ->
                    items.add(GroupBanned(array.optJSONObject(i)))
                }
            }
            if (response.has("count"))
                count = response.optInt("count")
        }
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<KGroupsGetBannedResponse> = object : Parcelable.Creator<KGroupsGetBannedResponse> {
            override fun createFromParcel(parcel: Parcel): KGroupsGetBannedResponse {
                return KGroupsGetBannedResponse(parcel)
            }

            override fun newArray(size: Int): Array<KGroupsGetBannedResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
