/*
 * Turns a newsfeed JSON reply into posts plus lookup tables of the users and groups they
 * reference, and carries the result across Android parcels. parse reads the paging values and
 * fills the id-keyed profile and group maps. It then builds each Post and passes it, with both
 * maps, to bindPostAttachments before adding it to items. The JSON constructor just runs parse,
 * and the Parcel constructor and CREATOR rebuild an instance from what writeToParcel wrote.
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
import org.json.JSONException
import org.json.JSONObject

class VKApiGetNewsfeedResponse: VKApiModel, android.os.Parcelable {

    var items = VKList<Post>()
    /**
     * Keyed by user id, so a later entry with the same id replaces an earlier one.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var next_from = ""
    var new_offset = 0

    companion object {
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"

        @JvmField
        var CREATOR = object : Parcelable.Creator<VKApiGetNewsfeedResponse> {
            override fun newArray(size: Int): Array<VKApiGetNewsfeedResponse?> {
                return Array(size) { VKApiGetNewsfeedResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiGetNewsfeedResponse {
                return VKApiGetNewsfeedResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    /**
     * Writes items, next_from and new_offset in that order, and the Parcel constructor must read
     * them back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeString(next_from)
        dest.writeInt(new_offset)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiGetNewsfeedResponse {
        val jresponse = source.optJSONObject("response")
        if (jresponse != null) {
            // Both paging values are assigned only behind has() checks, so a reply without them
            // leaves next_from empty and new_offset at 0.
            if (jresponse.has("new_offset"))
                new_offset = jresponse.optInt("new_offset")
            if (jresponse.has("next_from"))
                next_from = jresponse.optString("next_from")

            val jprofiles = jresponse.optJSONArray(FIELD_PROFILES)
            val jgroups = jresponse.optJSONArray(FIELD_GROUPS)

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

            // Items are parsed last so that both maps are already filled when each Post is passed
            // to bindPostAttachments.
            val jitems = jresponse.optJSONArray("items")
            if (jitems != null) {
                for (i in 0 until jitems.length()) {
                    val new = Post(jitems.optJSONObject(i))
                    bindPostAttachments(new, profiles, groups)
                    items.add(new)
                }
            }
        }
        return this
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() { }

    constructor(`in`: Parcel) {
        // A null read keeps the empty list from the field initializer instead of leaving items
        // null.
        items = `in`.readParcelable(VKList::class.java.classLoader) ?: items
        next_from = `in`.readString() ?: next_from
        new_offset = `in`.readInt()
    }
}
