/*
 * Turns a JSON reply that lists owner ids beside separate profile and group arrays into one
 * ordered list of owner objects plus a count, and carries that result through Android Parcels.
 * parse first indexes profiles and groups by id, then walks the id list and resolves each id
 * against those two maps. writeToParcel and the Parcel constructor must keep the same field order:
 * count, then items.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

/**
 * Holds user/group list response
 */
class KListUsersGroupsResponse : VKApiModel {
    /**
     * Taken from the reply's "count" field when that field is present, otherwise it stays 0; it is
     * set separately from items.size.
     */
    var count: Int = 0
    /**
     * Entries follow the order of the "items" id array, and parse appends to this list rather than
     * replacing it.
     */
    var items: VKList<VKApiOwner> = VKList()
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<KListUsersGroupsResponse> = object : Parcelable.Creator<KListUsersGroupsResponse> {
            override fun createFromParcel(parcel: Parcel): KListUsersGroupsResponse {
                return KListUsersGroupsResponse(parcel)
            }

            override fun newArray(size: Int): Array<KListUsersGroupsResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor() {}
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        // If the parcel holds a null list, the empty list from the field initializer is kept, so
        // items is never null.
        items = parcel.readParcelable<VKList<VKApiOwner>>(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): KListUsersGroupsResponse {
        val jsonResponse = source.optJSONObject("response")
        if (jsonResponse != null) {
            val itemsArray = jsonResponse.optJSONArray("items")
            val profilesArray = jsonResponse.optJSONArray("profiles")
            val groupsArray = jsonResponse.optJSONArray("groups")
            // Users and groups need separate maps because the id list tells them apart only by
            // sign; if two profiles or two groups share an id, the later one replaces the earlier
            // one in its map.
            val userMapping = HashMap<Int, VKApiOwner>()
            val groupMapping = HashMap<Int, VKApiOwner>()
            if (profilesArray != null) {
                var i = 0
                val size = profilesArray.length()
                while (i < size) {
                    val user = User(profilesArray.optJSONObject(i))
                    userMapping.put(user.id, user)
                    i++
                }
            }
            if (groupsArray != null) {
                var i = 0
                val size = groupsArray.length()
                while (i < size) {
                    val group = Group(groupsArray.optJSONObject(i))
                    groupMapping.put(group.id, group)
                    i++
                }
            }
            if (itemsArray != null) {
                var i = 0
                val size = itemsArray.length()
                while (i < size) {
                    // Each entry is converted to its string form and parsed as Int, so both
                    // numbers and numeric strings are accepted; any other value throws
                    // NumberFormatException.
                    val id = itemsArray.get(i).toString().toInt()
                    // Positive ids are users and negative ids are groups: id 5 looks up user 5,
                    // and id -7 looks up group 7.
                    val owner = if (id > 0) userMapping[id] else groupMapping[-id]
                    when {
                        owner != null -> items.add(owner)
                        // An id with no matching profile or group still yields an owner that
                        // carries only the id, so every non-zero id gets an entry; id 0 is
                        // dropped.
                        id != 0 -> items.add(VKApiOwner(id))
                        else -> {
                        }
                    }
                    i++
                }
            }
            // The has() check leaves count unchanged when the reply has no "count" field.
            if (jsonResponse.has("count")) count = jsonResponse.optInt("count")
        }
        return this
    }
}
