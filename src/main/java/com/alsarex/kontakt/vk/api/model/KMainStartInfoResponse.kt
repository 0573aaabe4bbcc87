/*
 * Reads a set of integer counters and one user from a JSON reply and carries them through Android
 * Parcels. The JSON constructor looks under "response" for a "counters" object and a "user" array.
 * Any counter missing from the reply stays 0, and user stays null when no user is given.
 * writeToParcel and the Parcel constructor must keep the same order, nine ints and then the user,
 * or the values shift into the wrong fields.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class KMainStartInfoResponse : VKApiModel {

    var friends: Int = 0
    var friendsSuggestions: Int = 0
    var messages: Int = 0
    var photos: Int = 0
    var videos: Int = 0
    var gifts: Int = 0
    var events: Int = 0
    var groups: Int = 0
    var notifications: Int = 0
    /**
     * Null until the reply has a non-empty "user" array, and only that array's first element is
     * used.
     */
    var user: User? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(friends)
        dest.writeInt(friendsSuggestions)
        dest.writeInt(messages)
        dest.writeInt(photos)
        dest.writeInt(videos)
        dest.writeInt(gifts)
        dest.writeInt(events)
        dest.writeInt(groups)
        dest.writeInt(notifications)
        dest.writeParcelable(user, flags)
    }

    constructor() {}
    constructor(parcel: Parcel) {
        friends = parcel.readInt()
        friendsSuggestions = parcel.readInt()
        messages = parcel.readInt()
        photos = parcel.readInt()
        videos = parcel.readInt()
        gifts = parcel.readInt()
        events = parcel.readInt()
        groups = parcel.readInt()
        notifications = parcel.readInt()
        // Read last because it is written last; a null user written by writeToParcel comes back as
        // null.
        user = parcel.readParcelable(User::class.java.classLoader)
    }

    constructor(from: JSONObject) {
        // Without a "response" object every counter stays 0 and user stays null.
        val response = from.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val counters = response.optJSONObject("counters")
            if (counters != null) {
                // Each counter is copied only when its key exists, so absent keys leave 0; getInt
                // throws JSONException when the key exists but its value cannot be converted to an
                // int.
                if (counters.has(FIELD_FRIENDS)) friends = counters.getInt(FIELD_FRIENDS)
                if (counters.has(FIELD_FRIENDS_SUGGESTIONS)) friendsSuggestions = counters
                        .getInt(FIELD_FRIENDS_SUGGESTIONS)
                if (counters.has(FIELD_MESSAGES)) messages = counters.getInt(FIELD_MESSAGES)
                if (counters.has(FIELD_PHOTOS)) photos = counters.getInt(FIELD_PHOTOS)
                if (counters.has(FIELD_VIDEOS)) videos = counters.getInt(FIELD_VIDEOS)
                if (counters.has(FIELD_GIFTS)) gifts = counters.getInt(FIELD_GIFTS)
                if (counters.has(FIELD_EVENTS)) events = counters.getInt(FIELD_EVENTS)
                if (counters.has(FIELD_GROUPS)) groups = counters.getInt(FIELD_GROUPS)
                if (counters.has(FIELD_NOTIFICATIONS)) notifications = counters.getInt(FIELD_NOTIFICATIONS)
            }
            val array = response.optJSONArray("user")
            // The length check keeps an empty array from reaching index 0; optJSONObject(0)
            // returns null when the first element is not an object, and that null is passed to
            // User as it is.
            if (array != null && array.length() > 0) {
                val userFirst = array.optJSONObject(0)
                user = User(userFirst)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<KMainStartInfoResponse> = object : Parcelable.Creator<KMainStartInfoResponse> {
            override fun createFromParcel(source: Parcel): KMainStartInfoResponse? {
                return KMainStartInfoResponse(source)
            }

            override fun newArray(size: Int): Array<KMainStartInfoResponse?> {
                // Each slot gets a fresh empty instance rather than null.
                return Array<KMainStartInfoResponse?>(size) { KMainStartInfoResponse() }
            }
        }

        /**
         * The counter keys below are looked up inside the "counters" object, not at the top level
         * of the response.
         */
        const val FIELD_RESPONSE = "response"

        const val FIELD_FRIENDS = "friends"
        const val FIELD_FRIENDS_SUGGESTIONS = "friends_suggestions"
        const val FIELD_MESSAGES = "messages"
        const val FIELD_PHOTOS = "photos"
        const val FIELD_VIDEOS = "videos"
        const val FIELD_GIFTS = "gifts"
        const val FIELD_EVENTS = "events"
        const val FIELD_GROUPS = "groups"
        const val FIELD_NOTIFICATIONS = "notifications"
    }
}
