/*
 * Describes one ban entry: whether the banned side is a group or a user profile, plus the ban's
 * admin, date, reason, comment and end date. The type string decides which nested object is parsed
 * from JSON, written to a Parcel and read back. The Parcel constructor and writeToParcel must
 * therefore branch on it the same way and keep the same field order.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class GroupBanned : VKApiModel {

    var type: String = ""
    var group: Group? = null
    var profile: User? = null
    var banInfoAdminId: Int = 0
    var banInfoDate: Long = 0
    var banInfoReason: Int = 0
    var banInfoComment: String = ""
    var banInfoEndDate: Long = 0

    constructor() : super()

    constructor(parcel: Parcel) : super() {
        type = parcel.readString() ?: type

        // Any type other than group or profile reads no nested object, which matches writeToParcel
        // writing none in that case.
        when(type) {
            "group" -> group = parcel.readParcelable(Group::class.java.classLoader)
            "profile" -> profile = parcel.readParcelable(User::class.java.classLoader)
        }

        banInfoAdminId = parcel.readInt()
        banInfoDate = parcel.readLong()
        banInfoReason = parcel.readInt()
        banInfoComment = parcel.readString() ?: banInfoComment
        banInfoEndDate = parcel.readLong()
    }

    constructor(jsonObject: JSONObject) : super() {
        type = jsonObject.optString("type")

        when(type) {
            "group" -> jsonObject.optJSONObject("group")?.let { group = Group(it) }
            "profile" -> jsonObject.optJSONObject("profile")?.let { profile = User(it) }
        }

        // Without a ban_info object, all ban fields keep their defaults. Inside it, each missing
        // key keeps the current value.
        jsonObject.optJSONObject("ban_info")?.let {
            banInfoAdminId = it.optInt("admin_id", banInfoAdminId)
            banInfoDate = it.optLong("date", banInfoDate)
            banInfoReason = it.optInt("reason", banInfoReason)
            banInfoComment = it.optString("comment", banInfoComment)
            banInfoEndDate = it.optLong("end_date", banInfoEndDate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)

        // The nested object sits between the type string and the ban fields, so the reader must
        // know the type before it can find the ban fields.
        when(type) {
            "group" -> dest.writeParcelable(group, flags)
            "profile" -> dest.writeParcelable(profile, flags)
        }
        dest.writeInt(banInfoAdminId)
        dest.writeLong(banInfoDate)
        dest.writeInt(banInfoReason)
        dest.writeString(banInfoComment)
        dest.writeLong(banInfoEndDate)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GroupBanned> = object : Parcelable.Creator<GroupBanned> {
            override fun createFromParcel(parcel: Parcel): GroupBanned {
                return GroupBanned(parcel)
            }

            override fun newArray(size: Int): Array<GroupBanned?> {
                // Unlike the other models here, newArray returns an array of nulls.
                return arrayOfNulls(size)
            }
        }
    }
}
