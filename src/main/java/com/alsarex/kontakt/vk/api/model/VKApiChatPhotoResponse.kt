/*
 * Holds the chat and message id taken from a "response" object. It passes both through a Parcel,
 * chat first and then message_id.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Chat
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiChatPhotoResponse : VKApiModel {
    var chat: Chat? = null
    var message_id: Int = 0

    constructor()

    /**
     * Reads chat before message_id to mirror writeToParcel; chat comes back null if it was written
     * as null.
     */
    constructor(`in`: Parcel) {
        chat = `in`.readParcelable(Chat::class.java.classLoader)
        message_id = `in`.readInt()
    }

    constructor(source: JSONObject) {
        parse(source)
    }

    override fun describeContents(): Int = 0

    /**
     * Each field is replaced only when its key or object is present. On a fresh instance with no
     * response object, chat stays null and message_id stays 0. Returns this.
     */
    override fun parse(source: JSONObject): VKApiModel {
        val response = source.optJSONObject("response")
        if (response != null) {
            if (response.has("message_id")) {
                this.message_id = response.optInt("message_id")
            }
            val chatJSON = response.optJSONObject("chat")
            if (chatJSON != null) {
                this.chat = Chat(chatJSON)
            }
        }
        return this
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(chat, flags)
        dest.writeInt(message_id)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKApiChatPhotoResponse> = object : Parcelable.Creator<VKApiChatPhotoResponse> {
            override fun createFromParcel(source: Parcel): VKApiChatPhotoResponse = VKApiChatPhotoResponse(source)
            // newArray fills every slot with an empty instance instead of null.
            override fun newArray(size: Int): Array<VKApiChatPhotoResponse?> = Array(size, { VKApiChatPhotoResponse() })
        }
    }
}
