/*
 * Turns an apps lookup reply into a count, a list of apps, and maps of users and groups keyed by
 * id, and can carry the count and app list through an Android Parcel. The JSON parse fills both
 * maps before it builds any app, because each app is constructed with those maps. Only count and
 * items go into the parcel, so an instance rebuilt from one has empty profile and group maps.
 */
package com.alsarex.kontakt.vk.api.model.apps

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.VKApiApp
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiAppsGetResponse : VKApiModel {

    var count: Int = 0
    var items = VKList<VKApiApp>()
    var profiles = HashMap<Int, User>()
    var groups = HashMap<Int, Group>()

    constructor()

    /**
     * Reads in the same order that writeToParcel writes, count first and then the list. A null
     * list keeps the empty default.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable<VKList<VKApiApp>>(VKList::class.java.classLoader) ?: items
    }

    constructor(source: JSONObject) {
        parse(source)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
    }

    /**
     * A missing "response" object leaves every field as it was. Apps are appended, so parsing
     * twice into one instance repeats them. A profile or group whose id repeats replaces the
     * earlier one in its map.
     */
    override fun parse(source: JSONObject): VKApiAppsGetResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            val items = response.optJSONArray("items")
            val profiles = response.optJSONArray("profiles")
            val groups = response.optJSONArray("groups")
            if (profiles != null) {
                val size = profiles.length()
                for (i in 0 until size) {
                    val profile = User(profiles.optJSONObject(i))
                    this.profiles[profile.id] = profile
                }
            }
            if (groups != null) {
                val size = groups.length()
                for (i in 0 until size) {
                    val group = Group(groups.optJSONObject(i))
                    this.groups[group.id] = group
                }
            }
            if (items != null) {
                val size = items.length()
                for (i in 0 until size) {

                    this.items.add(VKApiApp(items.optJSONObject(i), this.profiles, this.groups))
                }
            }
            // The has check keeps the current value when the key is absent, instead of resetting
            // it to optInt's fallback of zero.
            if (response.has("count")) {
                count = response.optInt("count")
            }
        }
        return this
    }

    companion object CREATOR : Parcelable.Creator<VKApiAppsGetResponse> {

        override fun createFromParcel(parcel: Parcel): VKApiAppsGetResponse {
            return VKApiAppsGetResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiAppsGetResponse?> {
            return arrayOfNulls(size)
        }
    }
}
