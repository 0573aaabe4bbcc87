/*
 * Turns a JSON array of status objects into a list of WatchingStatus and parcels that list.
 * Parsing starts from a bare array rather than a response object, so the caller must pull the
 * array out of the enclosing reply first.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.WatchingStatus
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONArray

class KontactWatchingEventsResponse : VKApiModel, Parcelable {

    var activities: VKList<WatchingStatus> = VKList()

    constructor() : super()
    constructor(from: JSONArray) : super() {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(activities, flags)
    }

    /**
     * Appends to activities rather than replacing it, so calling parse twice on one instance keeps
     * both batches; an empty array adds nothing.
     */
    fun parse(source: JSONArray): KontactWatchingEventsResponse {
        for (i in 0..(source.length() - 1)) {
            activities.add(WatchingStatus(source.optJSONObject(i)))
        }

        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"

        @JvmField
        val CREATOR: Parcelable.Creator<KontactWatchingEventsResponse> = object : Parcelable.Creator<KontactWatchingEventsResponse> {
            override fun createFromParcel(source: Parcel): KontactWatchingEventsResponse {
                return KontactWatchingEventsResponse(source)
            }

            override fun newArray(size: Int): Array<KontactWatchingEventsResponse?> {
                return Array(size) { KontactWatchingEventsResponse() }
            }
        }
    }

    constructor(parcel: Parcel) : this() {
        // A null read keeps the empty list created by this().
        activities = parcel.readParcelable<VKList<WatchingStatus>>(VKList::class.java.classLoader) ?: activities
    }
}
