/*
 * Parses a wall page into posts, id-keyed author maps and paging values, and parcels the posts and
 * paging values. parse reads the paging keys, then builds the user and group maps, and only then
 * creates posts, passing each to bindPostAttachments with both maps, so the maps must be complete
 * first. profiles and groups are not parceled, so a restored instance holds only items, next_from
 * and new_offset.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.bindPostAttachments
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class KontactProfileWallResponse : VKApiModel, Parcelable {

    constructor() : super()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    var items = VKList<Post>()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    /**
     * Stays empty when the response has no next_from key.
     */
    var next_from: String = ""
    /**
     * Stays 0 when the response has no new_offset key.
     */
    var new_offset: Int = 0

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeString(next_from)
        dest.writeInt(new_offset)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(response: JSONObject): KontactProfileWallResponse {

        // The has() guards leave the current values untouched when a key is absent.
        if (response.has(NEW_OFFSET)) {
            new_offset = response.optInt(NEW_OFFSET)
        }

        if (response.has(NEXT_FROM)) {
            next_from = response.optString(NEXT_FROM)
        }

        val mUsers = response.optJSONArray(FIELD_PROFILES)
        val mGroups = response.optJSONArray(FIELD_GROUPS)

        if (mUsers != null) {
            for (i in 0..(mUsers.length() - 1)) {
                val u = User(mUsers.optJSONObject(i))
                // A later user with the same id replaces the earlier one in the map.
                profiles[u.id] = u
            }
        }

        if (mGroups != null) {
            for (i in 0..(mGroups.length() - 1)) {
                val g = Group(mGroups.optJSONObject(i))
                groups[g.id] = g
            }
        }

        val mItems = response.optJSONArray(FIELD_ITEMS)

        if (mItems != null) {
            for (i in 0..(mItems.length() - 1)) {
                val postJson = mItems.optJSONObject(i)

                val post = Post(postJson)
                // Runs only after both maps are complete, and each post is bound before it is
                // added, so items holds only bound posts.
                bindPostAttachments(post, profiles, groups)

                items.add(post)
            }
        }

        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_GROUPS = "groups"
        const val FIELD_PROFILES = "profiles"
        private const val NEW_OFFSET = "new_offset"
        private const val NEXT_FROM = "next_from"

        @JvmField
        var CREATOR: Parcelable.Creator<KontactProfileWallResponse> = object : Parcelable.Creator<KontactProfileWallResponse> {
            override fun createFromParcel(source: Parcel): KontactProfileWallResponse {
                return KontactProfileWallResponse(source)
            }

            override fun newArray(size: Int): Array<KontactProfileWallResponse?> {
                // Fills the array with fresh empty instances rather than nulls.
                return Array(size) { KontactProfileWallResponse() }
            }
        }
    }

    /**
     * Reads items, next_from and new_offset in write order; null reads keep the defaults set by
     * this().
     */
    constructor(parcel: Parcel) : this() {
        items = parcel.readParcelable<VKList<Post>>(VKList::class.java.classLoader) ?: items
        next_from = parcel.readString() ?: next_from
        new_offset = parcel.readInt()
    }
}
