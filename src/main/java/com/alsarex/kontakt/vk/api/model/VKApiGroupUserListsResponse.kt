/*
 * Collects the user and group objects of a reply into two lists, appending each in array order,
 * and parcels the two lists. Unlike the id-keyed maps of the newsfeed and invites replies, entries
 * are kept as plain lists with no de-duplication by id.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiGroupUserListsResponse : VKApiModel, android.os.Parcelable {
    var profiles = VKList<User>()
    var groups = VKList<Group>()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VKApiGroupUserListsResponse> {
            override fun newArray(size: Int): Array<VKApiGroupUserListsResponse?> {
                return Array(size) { VKApiGroupUserListsResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiGroupUserListsResponse {
                return VKApiGroupUserListsResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    /**
     * Profiles are written before groups, matching the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(profiles, flags)
        dest.writeParcelable(groups, flags)
    }

    /**
     * Calling parse again on the same instance appends to the existing lists rather than replacing
     * them, since nothing here clears them.
     */
    override fun parse(source: JSONObject): VKApiGroupUserListsResponse {
        val jresponse = source.optJSONObject("response")
        if (jresponse != null) {
            val jprofiles = jresponse.optJSONArray("profiles")
            val jgroups = jresponse.optJSONArray("groups")

            // Each absent array is skipped on its own, so a reply with only profiles leaves groups
            // empty.
            if (jprofiles != null) {
                for (i in 0 until jprofiles.length()) {
                    val new = User(jprofiles.optJSONObject(i))
                    profiles.add(new)
                }
            }
            if (jgroups != null) {
                for (i in 0 until jgroups.length()) {
                    val new = Group(jgroups.optJSONObject(i))
                    groups.add(new)
                }
            }
        }

        return this
    }

    constructor() { }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        // Both lists fall back to their initial empty values if the parcel yields null.
        profiles = parcel.readParcelable(VKList::class.java.classLoader) ?: profiles
        groups = parcel.readParcelable(VKList::class.java.classLoader) ?: groups
    }

}
