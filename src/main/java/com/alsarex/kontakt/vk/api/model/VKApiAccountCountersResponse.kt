/*
 * Holds nine integer counters read from the "response" object of a JSON reply, and carries them
 * through an Android Parcel. parse fills the fields, and writeToParcel and the Parcel constructor
 * move them in one fixed order. CREATOR rebuilds instances through that constructor. A counter
 * whose key is absent keeps its current value, which is 0 on a fresh instance.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONException
import org.json.JSONObject

class VKApiAccountCountersResponse:VKApiModel {
    var friends:Int = 0
    var friendsSuggestions:Int = 0
    var messages:Int = 0
    var photos:Int = 0
    var videos:Int = 0
    var gifts:Int = 0
    var events:Int = 0
    var groups:Int = 0
    var notifications:Int = 0


    override fun describeContents(): Int = 0

    /**
     * Writes the counters in a fixed order that the Parcel constructor reads back one for one.
     * Adding, removing or reordering a field here needs the same change there, or every later
     * value lands in the wrong field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(this@VKApiAccountCountersResponse.friends)
            writeInt(this@VKApiAccountCountersResponse.friendsSuggestions)
            writeInt(this@VKApiAccountCountersResponse.messages)
            writeInt(this@VKApiAccountCountersResponse.photos)
            writeInt(this@VKApiAccountCountersResponse.videos)
            writeInt(this@VKApiAccountCountersResponse.gifts)
            writeInt(this@VKApiAccountCountersResponse.events)
            writeInt(this@VKApiAccountCountersResponse.groups)
            writeInt(this@VKApiAccountCountersResponse.notifications)
        }
    }

    constructor()

    /**
     * Builds the object straight from a JSON reply, and any JSONException from parse reaches the
     * caller.
     */
    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * Returns this, so a caller can construct and parse in one expression.
     */
    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiAccountCountersResponse {
        // A missing or non-object "response" gives null, so parse returns with no field changed.
        val response = source.optJSONObject(VKApiAccountCountersResponse.FIELD_RESPONSE)
        if(response != null) {
            // The has check skips absent keys. A present key whose value can't be coerced to an
            // int makes getInt throw JSONException after the earlier counters are already set; for
            // example, {"friends":3,"messages":"x"} sets friends to 3 and then throws at messages.
            if(response.has(FIELD_FRIENDS)) {
                friends = response.getInt(FIELD_FRIENDS)
            }
            if(response.has(FIELD_FRIENDS_SUGGESTIONS)) {
                friendsSuggestions = response.getInt(FIELD_FRIENDS_SUGGESTIONS)
            }
            if(response.has(FIELD_MESSAGES)) {
                messages = response.getInt(FIELD_MESSAGES)
            }
            if(response.has(FIELD_PHOTOS)) {
                photos = response.getInt(FIELD_PHOTOS)
            }
            if(response.has(FIELD_VIDEOS)) {
                videos = response.getInt(FIELD_VIDEOS)
            }
            if(response.has(FIELD_GIFTS)) {
                gifts = response.getInt(FIELD_GIFTS)
            }
            if(response.has(FIELD_EVENTS)) {
                events = response.getInt(FIELD_EVENTS)
            }
            if(response.has(FIELD_GROUPS)) {
                groups = response.getInt(FIELD_GROUPS)
            }
            if(response.has(FIELD_NOTIFICATIONS)) {
                notifications = response.getInt(FIELD_NOTIFICATIONS)
            }
        }
        return this
    }

    /**
     * Reads the nine ints in exactly the order writeToParcel wrote them.
     */
    constructor(p: Parcel) {
        this.friends = p.readInt()
        this.friendsSuggestions = p.readInt()
        this.messages = p.readInt()
        this.photos = p.readInt()
        this.videos = p.readInt()
        this.gifts = p.readInt()
        this.events = p.readInt()
        this.groups = p.readInt()
        this.notifications = p.readInt()
    }

    companion object {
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
        @JvmField val CREATOR = object : Parcelable.Creator<VKApiAccountCountersResponse> {
            override fun createFromParcel(source: Parcel): VKApiAccountCountersResponse {
                return VKApiAccountCountersResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiAccountCountersResponse?> {
                // Fills the array with fresh zeroed instances rather than nulls.
                return Array<VKApiAccountCountersResponse?>(size) { VKApiAccountCountersResponse() }
            }
        }
    }
}
