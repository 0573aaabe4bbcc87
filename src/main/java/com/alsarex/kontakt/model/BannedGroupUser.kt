/*
 * Pairs a GroupBanned record with the id of the group it belongs to, so both can travel together
 * in a Parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel

class BannedGroupUser(var banned: GroupBanned, var groupId: Int) : VKApiModel() {

    /**
     * Kotlin evaluates these arguments left to right, so the banned record is read before the
     * group id, matching writeToParcel. A null record becomes an empty GroupBanned.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<GroupBanned>(GroupBanned::class.java.getClassLoader()) ?: GroupBanned(),
        parcel.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(banned, flags)
        parcel.writeInt(groupId)
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<BannedGroupUser> = object : Parcelable.Creator<BannedGroupUser> {
            override fun createFromParcel(parcel: Parcel): BannedGroupUser {
                return BannedGroupUser(parcel)
            }

            // Unlike the other models here, the slots are left null.
            override fun newArray(size: Int): Array<BannedGroupUser?> {
                return arrayOfNulls(size)
            }
        }
    }

}
