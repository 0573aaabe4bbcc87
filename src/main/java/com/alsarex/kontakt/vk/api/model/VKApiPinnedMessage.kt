/*
 * Wraps one PinnedMessage read from the "response" object of a VK reply, tagging it with a chat id
 * the caller supplies rather than one read from this JSON. Parcel transport writes and reads just
 * that one field, and a null pinnedMessage is written and read back as null.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.PinnedMessage
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONException
import org.json.JSONObject

class VKApiPinnedMessage : VKApiModel {
    var pinnedMessage: PinnedMessage? = null

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(source: JSONObject, chatId: Int): VKApiModel {
        val obj = source.optJSONObject("response")
        if (obj != null) {
            pinnedMessage = PinnedMessage(obj, chatId)
        }
        return this
    }


    constructor()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(chatId: Int, source: JSONObject) {
        parse(source, chatId)
    }

    constructor(parcel: Parcel) {
        pinnedMessage = parcel.readParcelable(PinnedMessage::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(pinnedMessage, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiPinnedMessage> = object : Parcelable.Creator<VKApiPinnedMessage> {
            override fun createFromParcel(source: Parcel): VKApiPinnedMessage {
                return VKApiPinnedMessage(source)
            }

            override fun newArray(size: Int): Array<VKApiPinnedMessage?> {
                return Array<VKApiPinnedMessage?>(size) { VKApiPinnedMessage() }
            }
        }
    }
}
