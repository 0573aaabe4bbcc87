/*
 * Parses a reply whose items each wrap a video object into Video items, each linked to its owning
 * User or Group, and carries the items through a Parcel. parse first fills profile and group maps
 * keyed by id, then unwraps every item and resolves its owner from those maps, so the maps must be
 * filled before the item loop. Only items go into the Parcel, and after unparceling both maps are
 * empty. Repeated parse calls append items and add to the maps.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiExtendedGetFaveVideosResponse : VKApiModel {
    var items: VKList<Video> = VKList()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(items, flags)
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : this() {
        // A null from the parcel keeps the empty list set at construction.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: this.items
    }

    override fun parse(source: JSONObject): VKApiExtendedGetFaveVideosResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        response?.let {
            val items     = it.optJSONArray(FIELD_ITEMS)
            val profilesA = it.optJSONArray(FIELD_PROFILES)
            val groupsA = it.optJSONArray(FIELD_GROUPS)
            val profiles = profilesA?.let {
                (0 until it.length()).map { i ->
                    User(it.optJSONObject(i))
                }
            }
            val groups = groupsA?.let {
                (0 until it.length()).map { i ->
                    Group(it.optJSONObject(i))
                }
            }
            profiles?.forEach {
                this.profiles[it.id] = it
            }
            groups?.forEach {
                this.groups[it.id] = it
            }
            // Each entry holds the video under a "video" key, and the Video is built from that
            // inner object.
            items?.let {
                (0 until it.length()).forEach { i ->
                    val videoJson = it.optJSONObject(i)
                            .getJSONObject("video")
                    val video = Video(videoJson)
                    // Negative owner ids belong to groups
                    video.owner = (if (video.owner_id > 0) {
                        // Positive ids look up profiles; otherwise the negated id looks up groups,
                        // so owner_id -42 reads groups[42]. An owner missing from the maps leaves
                        // owner null.
                        this.profiles[video.owner_id]
                    } else {
                        this.groups[-video.owner_id]
                    })
                    this.items.add(video)
                }
            }
        }
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiExtendedGetFaveVideosResponse> = object : Parcelable.Creator<VKApiExtendedGetFaveVideosResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiExtendedGetFaveVideosResponse {
                return VKApiExtendedGetFaveVideosResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiExtendedGetFaveVideosResponse> {
                return Array(size) { VKApiExtendedGetFaveVideosResponse() }
            }
        }

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS    = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"
    }
}
