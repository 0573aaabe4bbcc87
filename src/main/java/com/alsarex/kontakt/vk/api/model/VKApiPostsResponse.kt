/*
 * Builds a page of Post objects from a VK reply whose "response" object holds items, profiles and
 * groups arrays. Profiles and groups are first put into maps keyed by id; each post is then passed
 * with both maps to bindPostAttachments before being added to items. The parcel form keeps only
 * items followed by count, so a copy rebuilt from a parcel comes back with empty profile and group
 * maps.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.bindPostAttachments
import org.json.JSONException
import org.json.JSONObject

class VKApiPostsResponse : VKApiModel {
    var items: VKList<Post> = VKList<Post>()
    /**
     * Keyed by User.id; when two profiles share an id, the one read last wins.
     */
    var profiles: HashMap<Int, User> = HashMap<Int, User>()
    var groups: HashMap<Int, Group> = HashMap<Int, Group>()
    var count: Int = 0

    constructor()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        // Must read in the order writeToParcel writes, items first and then count; a null list in
        // the parcel keeps the empty default.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: this.items
        this.count = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.items, flags)
        dest.writeInt(count)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiPostsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            val profiles = response.optJSONArray(FIELD_PROFILES)
            val groups = response.optJSONArray(FIELD_GROUPS)
            // Profiles and groups are filled before any post because bindPostAttachments receives
            // these maps, so they must be complete before the first post is bound.
            if (profiles != null) {
                val size = profiles.length()
                for (i in 0 until size) {
                    val user = User(profiles.optJSONObject(i))
                    this.profiles.put(user.id, user)
                }
            }
            if (groups != null) {
                val size = groups.length()
                for (i in 0 until size) {
                    val group = Group(groups.optJSONObject(i))
                    this.groups.put(group.id, group)
                }
            }
            if (items != null) {
                val size = items.length()
                for (i in 0 until size) {
                    val obj = items.optJSONObject(i)
                    // Each item wraps its post under a "post" key; getJSONObject throws
                    // JSONException when that key is absent, which ends the parse with the earlier
                    // posts already added.
                    val post = Post(obj.getJSONObject("post"))
                    bindPostAttachments(post, this.profiles, this.groups)
                    this.items.add(post)
                }
            }
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPostsResponse> = object : Parcelable.Creator<VKApiPostsResponse> {
            override fun createFromParcel(source: Parcel): VKApiPostsResponse {
                return VKApiPostsResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiPostsResponse?> {
                return Array<VKApiPostsResponse?>(size) { VKApiPostsResponse() }
            }
        }
    }
}
