/*
 * Wraps an optional Message, parcels it as one nested parcelable, and uses its id as its own.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class DeletedMessage() : VKApiModel(), Identifiable {

    var message: Message? = null

    /**
     * Gives 0 when no message is set, as with the no-argument constructor.
     */
    override fun getId(): Int = message?.id ?: 0

    constructor(message: Message) : this() {
        this.message = message
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(message, flags)
    }

    constructor(source: Parcel) : this() {
        message = source.readParcelable(Message::class.java.classLoader)
    }

    /**
     * The companion object itself is named CREATOR, which puts the static CREATOR field on the
     * class and lets the Parcel constructor be found.
     */
    companion object CREATOR : Parcelable.Creator<DeletedMessage> {

        override fun createFromParcel(source: Parcel): DeletedMessage {
            return DeletedMessage(source)
        }

        override fun newArray(size: Int): Array<DeletedMessage?> {
            return arrayOfNulls(size)
        }
    }
}
