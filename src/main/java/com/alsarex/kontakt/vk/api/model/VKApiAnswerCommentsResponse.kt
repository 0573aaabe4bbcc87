/*
 * Reads a reply of posts with nested comments, lookup tables of users and groups, and the paging
 * values next_from and last_viewed. parse fills the id maps first, passes them to each Comment,
 * and then passes them to bindPostAttachments for every post, so the maps must be complete before
 * posts are handled. Only count, items, nextFrom and lastViewed travel through the Parcel, in the
 * order writeToParcel writes them.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import app.kontakt.extensions.bindPostAttachments

class VKApiAnswerCommentsResponse(): VKApiModel() {
    var items: VKList<Post> = VKList<Post>()
    /**
     * Keyed by user id, so a later profile with the same id replaces the earlier one. For example,
     * two entries with id 5 leave only the second. The groups map below follows the same rule by
     * group id.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var count: Int = 0
    var nextFrom: String? = null
    var lastViewed: Long = 0

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(from: JSONObject) : this() {
        this.parse(from)
    }

    /**
     * Reads fields in writeToParcel's order; profiles and groups come back empty.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
        nextFrom = parcel.readString()
        lastViewed = parcel.readLong()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
        parcel.writeString(nextFrom)
        parcel.writeLong(lastViewed)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiAnswerCommentsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val postsArray = response.optJSONArray(FIELD_ITEMS)
            val profilesArray = response.optJSONArray(FIELD_PROFILES)
            val groupsArray = response.optJSONArray(FIELD_GROUPS)

            // Filled before the posts loop because every Comment constructor and
            // bindPostAttachments read these maps.
            if (profilesArray != null) {
                val len = profilesArray.length()
                for (i in 0 until len) {
                    val user = User(profilesArray.optJSONObject(i))
                    profiles[user.id] = user
                }
            }

            if (groupsArray != null) {
                val len = groupsArray.length()
                for (i in 0 until len) {
                    val group = Group(groupsArray.optJSONObject(i))
                    groups[group.id] = group
                }
            }

            if (postsArray != null) {
                val len = postsArray.length()
                for (i in 0 until len) {
                    val postObject = postsArray.optJSONObject(i)
                    // Entries of items that aren't JSON objects are skipped, so items can hold
                    // fewer posts than the array length.
                    if (postObject != null) {
                        val post = Post(postObject)
                        val commentsObject = postObject.optJSONObject("comments")
                        // A post gets a new comments list only when a "comments" object holds a
                        // "list" array. Otherwise post.comments stays as Post's constructor left
                        // it.
                        if (commentsObject != null) {
                            val commentsArray = commentsObject.optJSONArray("list")
                            if (commentsArray != null) {
                                val commentsVKList = VKList<Comment>()
                                for (j in 0 until commentsArray.length()) {
                                    commentsVKList.add(Comment(commentsArray.optJSONObject(j), profiles, groups))
                                }
                                post.comments = commentsVKList
                            }
                        }
                        items.add(post)
                    }
                }
            }
            // Runs once every post is in items, with both maps complete.
            items.forEach { bindPostAttachments(it, profiles, groups) }

            // An absent next_from leaves nextFrom as it was, null on a fresh instance; a present
            // one is stored in its string form.
            if (response.has(FIELD_NEXT_FROM)) {
                nextFrom = response.optString(FIELD_NEXT_FROM)
            }

            // An absent last_viewed keeps the current value, and a non-numeric one gives 0 through
            // optLong.
            if (response.has(FIELD_LAST_VIEWED)) {
                lastViewed = response.optLong(FIELD_LAST_VIEWED)
            }
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_NEXT_FROM = "next_from"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"
        const val FIELD_LAST_VIEWED = "last_viewed"

        @JvmField val CREATOR = object: Parcelable.Creator<VKApiAnswerCommentsResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiAnswerCommentsResponse = VKApiAnswerCommentsResponse(parcel)
            // Returns an array of nulls, unlike the other models, which fill it with empty
            // instances.
            override fun newArray(size: Int): Array<VKApiAnswerCommentsResponse?> = arrayOfNulls(size)
        }
    }
}
