/*
 * Pairs a User with a group id and carries both through a Parcel. The user is written as a nested
 * Parcelable before the int, so the Parcel constructor must read them back in that order. getId
 * reports the user's id, not the group id.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class RequestGroupUser : VKApiModel, Identifiable, Parcelable {
    var user: User
    var groupId: Int = 0

    override fun getId(): Int {
        return user.id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.user, flags)
        dest.writeInt(this.groupId)
    }

    constructor(user: User, groupId: Int) {
        this.user = user
        this.groupId = groupId
    }

    constructor(`in`: Parcel) {
        // If the nested user reads back as null, a default User() takes its place, so the non-null
        // property always holds a value.
        this.user = `in`.readParcelable<User>(User::class.java.classLoader) ?: User()
        this.groupId = `in`.readInt()
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<RequestGroupUser> = object : Parcelable.Creator<RequestGroupUser> {
            override fun createFromParcel(`in`: Parcel): RequestGroupUser {
                return RequestGroupUser(`in`)
            }

            override fun newArray(size: Int): Array<RequestGroupUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
