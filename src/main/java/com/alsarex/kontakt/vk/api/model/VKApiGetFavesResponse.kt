/*
 * Parses a favourites reply that carries items alongside "profiles" and "groups" arrays, and
 * parcels the resulting item list. parse first indexes users and groups by id, then hands both
 * maps to FavouriteObject.parse for each item, so item parsing can use lookups that are already
 * built. Only the item list goes into the parcel, so an instance rebuilt from a parcel has empty
 * profiles and groups maps.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.FavouriteObject
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiGetFavesResponse : VKApiModel, Parcelable {
    var items: ArrayList<FavouriteObject> = ArrayList()
    /**
     * Keyed by user id. A later profile with the same id overwrites an earlier one.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()

    constructor()

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(items.size)
        for (item in items) {
            parcel.writeParcelable(item, i)
        }
    }

    override fun parse(source: JSONObject): VKApiGetFavesResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            val profiles = response.optJSONArray("profiles")
            if (profiles != null) {
                for (idx in 0..profiles.length() - 1) {
                    val profile = profiles.optJSONObject(idx)
                    val user = User(profile)
                    this.profiles[user.id] = user
                }
            }
            val groups = response.optJSONArray("groups")
            if (groups != null) {
                for (idx in 0..groups.length() - 1) {
                    val group = groups.optJSONObject(idx)
                    val parsedgroup = Group(group)
                    this.groups[parsedgroup.id] = parsedgroup
                }
            }
            // Must run after the profiles and groups loops, because FavouriteObject.parse receives
            // the filled maps.
            val items = response.optJSONArray("items")
            if (items != null) {
                // Only items are cleared on each parse. The two maps keep entries from earlier
                // parses and add new ones.
                this.items.clear()
                for (idx in 0..items.length() - 1) {
                    val item = items.getJSONObject(idx)
                    val parsedItem = FavouriteObject.parse(item, this.profiles, this.groups)
                    this.items.add(parsedItem)
                }
            }
        }
        return this
    }

    constructor(from: JSONObject): super() {
        parse(from)
    }

    constructor(parcel: Parcel) {
        val size = parcel.readInt()
        // An empty parcel list gives the range 0..-1, which runs no iterations.
        for (idx in 0..size - 1) {
            val item = parcel.readParcelable<FavouriteObject>(FavouriteObject::class.java.classLoader)!!
            this.items.add(item)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiGetFavesResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiGetFavesResponse {
            return VKApiGetFavesResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiGetFavesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
