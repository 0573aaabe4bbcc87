/*
 * Models a change in a friend's status: which user it concerns, whether it was added or deleted, a
 * value, a date and an optional user object. Instances come from JSON in either of two key
 * layouts, from a database storage record, or from a Parcel, and they can be written back to a
 * Parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.database.WatchingStatusStorage
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class WatchingStatus : VKApiModel, Identifiable {
    /**
     * Stays -1 unless the object is built from a storage record or a Parcel.
     */
    var activityId: Int = -1
    var userId: Int = 0
    var type: String? = null
    var value: Int = 0
    var date: Long = 0
    var user: User? = null

    constructor() {
    }

    /**
     * Accepts two layouts, and the friend_vk_id, operation and check_date keys take priority over
     * userId, type and date. An operation of 1 becomes "added" and any other number becomes
     * "deleted".
     */
    constructor(jsonObject: JSONObject) {
        if (jsonObject.has("friend_vk_id")) {
            userId = jsonObject.optInt("friend_vk_id")
        } else if (jsonObject.has("userId")) {
            userId = jsonObject.optInt("userId")
        }
        if (jsonObject.has("operation")) {
            type = if (jsonObject.optInt("operation") == 1) "added" else "deleted"
        } else if (jsonObject.has("type")) {
            type = jsonObject.optString("type")
        }

        if (jsonObject.has("check_date")) {
            date = jsonObject.optLong("check_date")
        } else if (jsonObject.has("date")) {
            date = jsonObject.optLong("date")
        }

        if (jsonObject.has("value")) {
            value = jsonObject.optInt("value")
        }

        if (jsonObject.has("user"))
            user = User(jsonObject.optJSONObject("user"))
    }

    /**
     * The user id serves as identity, so two statuses for the same friend share an id.
     */
    override fun getId(): Int {
        return userId
    }

    /**
     * Copies the stored fields; user is left null and date is widened to Long.
     */
    constructor(watchingStatus: WatchingStatusStorage) {
        activityId = watchingStatus.id
        userId = watchingStatus.friendId
        type = watchingStatus.type
        value = watchingStatus.value
        date = watchingStatus.date.toLong()
    }

    /**
     * Reads in the same order writeToParcel writes, ending with the nullable user.
     */
    constructor(parcel: Parcel) : this() {
        activityId = parcel.readInt()
        userId = parcel.readInt()
        type = parcel.readString()
        value = parcel.readInt()
        date = parcel.readLong()
        user = parcel.readParcelable(User::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(activityId)
        parcel.writeInt(userId)
        parcel.writeString(type)
        parcel.writeInt(value)
        parcel.writeLong(date)
        parcel.writeParcelable(user, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WatchingStatus> {
            override fun createFromParcel(parcel: Parcel): WatchingStatus {
                return WatchingStatus(parcel)
            }

            override fun newArray(size: Int): Array<WatchingStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
