/*
 * Parses a list of group invitations, along with the users and groups that sent them, and links
 * each invitation to its sender. parse fills items and then the id-keyed profile and group maps.
 * Only after all three are built does it resolve each item's invited_by into its owner. The count
 * comes from the reply's count field when present, and only count and items are written to a
 * parcel.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.InvitedGroup
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiGroupsInvitesResponse: VKApiModel, android.os.Parcelable {

    var items = VKList<InvitedGroup>()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var count = 0

    companion object {
        const val FIELD_COUNT = "count"
        const val FIELD_ITEMS = "items"
        const val FIELD_RESPONSE = "response"
        const val FIELD_INVITED_BY = "invited_by"

        @JvmField
        var CREATOR = object : Parcelable.Creator<VKApiGroupsInvitesResponse> {
            override fun newArray(size: Int): Array<VKApiGroupsInvitesResponse?> {
                return Array(size) { VKApiGroupsInvitesResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiGroupsInvitesResponse {
                return VKApiGroupsInvitesResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    /**
     * Writes count and then items, the order the Parcel constructor reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    override fun parse(source: JSONObject): VKApiGroupsInvitesResponse {
        val jresponse = source.optJSONObject(FIELD_RESPONSE)
        jresponse?.let {
            val jitems = it.optJSONArray(FIELD_ITEMS)
            val jprofiles = it.optJSONArray("profiles")
            val jgroups = it.optJSONArray("groups")

            if (jitems != null) {
                for (i in 0 until jitems.length()) {
                    val new = InvitedGroup(jitems.optJSONObject(i))
                    items.add(new)
                }
            }
            if (jprofiles != null) {
                for (i in 0 until jprofiles.length()) {
                    val new = User(jprofiles.optJSONObject(i))
                    profiles[new.id] = new
                }
            }
            if (jgroups != null) {
                for (i in 0 until jgroups.length()) {
                    val new = Group(jgroups.optJSONObject(i))
                    groups[new.id] = new
                }
            }

            // Runs after both maps are filled. A positive invited_by is a user id, and any other
            // value is negated and looked up as a group id: 15 gives profiles[15] and -15 gives
            // groups[15]. An id not found in the map leaves owner null.
            items.forEach {
                if (it.fields.has(FIELD_INVITED_BY)) {
                    val id = it.fields.optInt(FIELD_INVITED_BY)
                    if (id > 0)
                        it.owner = profiles[id]
                    else
                        it.owner = groups[id * -1]
                }
            }

            // Without a count key, count keeps its prior value, which is 0 on a new instance.
            if (it.has(FIELD_COUNT))
                count = it.optInt(FIELD_COUNT)

        }
        return this
    }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() { }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

}
