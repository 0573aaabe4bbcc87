/*
 * Parses a response object holding users and groups arrays into two maps keyed by id. Parceling
 * carries no data: writeToParcel writes nothing and the Parcel constructor reads nothing, so a
 * restored instance has both maps empty.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import java.util.HashMap
import org.json.JSONObject

class KontactUsersGroupsResponse : VKApiModel, Parcelable {

    /**
     * Keyed by user id; a repeated id keeps the last user parsed.
     */
    var users: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()

    constructor() : super()
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun describeContents() = 0

    // Users and groups are not written to the parcel.
    override fun writeToParcel(dest: Parcel, flags: Int) {

    }

    override fun parse(response: JSONObject): KontactUsersGroupsResponse {
        // Without a response object both maps stay empty.
        val responseJson = response.optJSONObject(FIELD_RESPONSE)

        responseJson?.let {
            val mUsers = responseJson.optJSONArray(FIELD_USERS)

            if (mUsers != null && mUsers.length() > 0) {
                for (i in 0..(mUsers.length() - 1)) {
                    val u = User(mUsers.optJSONObject(i))
                    // u.id becomes the key, so two entries with the same id collapse into one.
                    users[u.id] = u
                }
            }

            val mGroups = responseJson.optJSONArray(FIELD_GROUPS)

            if (mGroups != null && mGroups.length() > 0) {
                for (i in 0..(mGroups.length() - 1)) {
                    val g = Group(mGroups.optJSONObject(i))
                    // Groups use their own map, so a group and a user sharing an id do not
                    // overwrite each other.
                    groups[g.id] = g
                }
            }
        }

        return this
    }

    companion object {

        private const val FIELD_RESPONSE = "response"
        private const val FIELD_GROUPS = "groups"
        private const val FIELD_USERS = "users"

        @JvmField
        var CREATOR: Parcelable.Creator<KontactUsersGroupsResponse> = object : Parcelable.Creator<KontactUsersGroupsResponse> {
            override fun createFromParcel(source: Parcel): KontactUsersGroupsResponse {
                return KontactUsersGroupsResponse(source)
            }

            override fun newArray(size: Int): Array<KontactUsersGroupsResponse?> {
                return Array(size) { KontactUsersGroupsResponse() }
            }
        }
    }

    /**
     * Consumes nothing from the parcel, matching the empty writeToParcel; both maps keep their
     * empty initial values.
     */
    constructor(parcel: Parcel)
}
