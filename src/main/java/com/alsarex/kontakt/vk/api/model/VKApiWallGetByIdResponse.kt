/*
 * Turns a wall-by-id reply into posts together with the users and groups they reference. parse
 * builds the post list, then loads profiles and groups keyed by id. Finally it passes every post
 * with both maps to bindPostAttachments. That last loop must stay after both maps are filled,
 * since it is the only step that receives them. Only the post list crosses a parcel, so profiles
 * and groups restore as empty maps and the posts are not bound again.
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

import org.json.JSONObject

class VKApiWallGetByIdResponse : VKApiModel {

    var items: VKList<Post> = VKList()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
    }

    constructor(parcel: Parcel) {
        // A null list in the parcel keeps the empty list from the initializer.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): VKApiWallGetByIdResponse {
        source.optJSONObject(FIELD_RESPONSE)?.let { response ->
            response.optJSONArray(FIELD_ITEMS)?.let {
                // The list is replaced only when the reply has "items". Otherwise posts from an
                // earlier parse remain and are bound again below.
                items = VKList(it, Post::class.java)
            }
            val profilesArray = response.optJSONArray(FIELD_PROFILES)
            val groupsArray = response.optJSONArray(FIELD_GROUPS)
            // Maps are never cleared, so a second parse merges its entries with earlier ones; a
            // repeated id takes the newer object.
            profilesArray?.let {
                for (i in 0 until it.length()) {
                    val user = User(it.optJSONObject(i))
                    profiles.put(user.id, user)
                }
            }
            groupsArray?.let {
                for (i in 0 until it.length()) {
                    val group = Group(it.optJSONObject(i))
                    groups.put(group.id, group)
                }
            }
            // Bind the loaded profiles and groups to each post.
            for (item in items) {
                bindPostAttachments(item, profiles, groups)
            }
        }
        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"

        @JvmField val CREATOR: Parcelable.Creator<VKApiWallGetByIdResponse> =
                object : Parcelable.Creator<VKApiWallGetByIdResponse> {
                    override fun createFromParcel(input: Parcel): VKApiWallGetByIdResponse {
                        return VKApiWallGetByIdResponse(input)
                    }

                    override fun newArray(size: Int): Array<VKApiWallGetByIdResponse?> {
                        // Each slot holds an empty instance, never null.
                        return Array(size) { VKApiWallGetByIdResponse() }
                    }
                }
    }
}
