/*
 * Wraps one Chat built from the "response" object of a JSON reply and passes it through a Parcel
 * as a nullable Parcelable.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Chat
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONException
import org.json.JSONObject

class VKApiGetChatResponse : VKApiModel {
	var chat : Chat? = null

	constructor()

	@Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
	constructor(source: JSONObject) {
		parse(source)
	}

	constructor(`in`: Parcel) {
		// Reads back the single Parcelable written by writeToParcel, so chat may come back null.
		chat = `in`.readParcelable(Chat::class.java.classLoader)
	}

	override fun describeContents(): Int {
		return 0
	}

	@Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
	override fun parse(source: JSONObject): VKApiModel {
		// The base parse runs before the chat is built, and the exceptions listed in @Throws
		// propagate to callers.
		super.parse(source)

		val response = source.optJSONObject("response")
		if (response != null)
			// Without a response object, chat stays null or keeps the value from an earlier parse.
			this.chat = Chat(response)

		return this
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeParcelable(chat, flags)
	}

	companion object {
		@JvmField
		var CREATOR: Parcelable.Creator<VKApiGetChatResponse> = object : Parcelable.Creator<VKApiGetChatResponse> {
			override fun createFromParcel(source: Parcel): VKApiGetChatResponse {
				return VKApiGetChatResponse(source)
			}

			override fun newArray(size: Int): Array<VKApiGetChatResponse?> {
				return Array(size) { VKApiGetChatResponse() }
			}
		}
	}
}
