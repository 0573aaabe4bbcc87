/*
 * Turns a topic-comments API reply into comments, the authors they reference, a total count, an
 * optional poll and a paging cursor. parse reads the "response" object and fills the profiles and
 * groups maps first. Only then does it build each Comment with those maps, so authors can be
 * attached. The JSON constructor runs parse directly, while the parcel constructor and CREATOR
 * restore only the count and the list.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class VKApiTopicCommentsResponse : VKApiModel {

    var poll: Poll? = null
    /**
     * Id of the last comment from the most recent parse that returned any. It keeps its previous
     * value, 0 at first, when a page comes back empty.
     */
    private var nextFrom: Int = 0
    var count: Int = 0
    var items: VKList<Comment> = VKList()
    var profiles: HashMap<Int, User> = HashMap<Int, User>()
    var groups: HashMap<Int, Group> = HashMap<Int, Group>()

    constructor()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getNextFrom() = nextFrom

    fun setNextFrom(nextFrom: Int) {
        this.nextFrom = nextFrom
    }

    /**
     * Only count and the list are written. The parcel constructor reads count back, so after a
     * round trip it is still the server's total.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // If the parcel holds no list, the empty list from the field initializer is kept.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiTopicCommentsResponse {
        source.optJSONObject(FIELD_RESPONSE)?.let { response ->
            val profilesArray = response.optJSONArray(FIELD_PROFILES)
            val groupsArray = response.optJSONArray(FIELD_GROUPS)
            val itemsArray = response.optJSONArray(FIELD_ITEMS)
            // Authors must be in the maps before the loop below builds comments from them. A
            // repeated id overwrites the earlier entry.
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
            // Only the comment list is reset between parses; profiles and groups keep entries from
            // earlier calls.
            items.clear()
            itemsArray?.let {
                for (i in 0 until it.length()) {
                    items.add(Comment(it.optJSONObject(i), profiles, groups))
                }
            }
            // count and poll change only when the reply carries them, so a reply without "count"
            // leaves the earlier total in place.
            if (response.has(FIELD_COUNT)) {
                count = response.optInt(FIELD_COUNT)
            }
            if (items.size > 0) {
                // For example, comments with ids 10, 11 and 12 set nextFrom to 12.
                nextFrom = items.last().id
            }
            val pollJson = response.optJSONObject(FIELD_POLL)
            if (pollJson != null) {
                poll = Poll(pollJson)
            }
        }
        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"
        const val FIELD_COUNT = "count"
        const val FIELD_POLL = "poll"

        @JvmField val CREATOR: Parcelable.Creator<VKApiTopicCommentsResponse> =
                object : Parcelable.Creator<VKApiTopicCommentsResponse> {
                    override fun createFromParcel(input: Parcel): VKApiTopicCommentsResponse {
                        return VKApiTopicCommentsResponse(input)
                    }

                    override fun newArray(size: Int): Array<VKApiTopicCommentsResponse?> {
                        // Each slot gets an empty instance rather than null.
                        return Array(size) { VKApiTopicCommentsResponse() }
                    }
                }
    }
}
