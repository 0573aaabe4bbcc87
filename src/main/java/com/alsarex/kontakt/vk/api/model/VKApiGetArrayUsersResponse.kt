/*
 * Turns a JSON reply whose "response" is an array of user objects into a VKList of User, and
 * passes the list through a Parcel. Here response is read as an array, so a reply carrying an
 * object under that key yields no users.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiGetArrayUsersResponse : VKApiModel {
	var items: VKList<User> = VKList()

	constructor()

	constructor(from: JSONObject) {
		parse(from)
	}

	constructor(parcel: Parcel) {
		items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeParcelable(items, flags)
	}

	override fun parse(source: JSONObject): VKApiGetArrayUsersResponse {
		val response = source.optJSONArray(FIELD_RESPONSE)

		if (response != null) {
			for (i in 0 until response.length()) {
				// Users are appended without clearing, so parsing twice into one instance keeps
				// the first batch ahead of the second.
				items.add(User(response.optJSONObject(i)))
			}
		}

		return this
	}

	companion object {
		const val FIELD_RESPONSE = "response"

		@JvmField
		var CREATOR: Parcelable.Creator<VKApiGetArrayUsersResponse> = object : Parcelable.Creator<VKApiGetArrayUsersResponse> {
			override fun createFromParcel(source: Parcel): VKApiGetArrayUsersResponse {
				return VKApiGetArrayUsersResponse(source)
			}

			override fun newArray(size: Int): Array<VKApiGetArrayUsersResponse?> {
				return Array(size) { VKApiGetArrayUsersResponse() }
			}
		}
	}
}
