/*
 * Collects integer ids from the objects of a JSON "response.items" array, along with the
 * response's count, and writes both to a Parcel. Each item adds its "user_id" if present,
 * otherwise its "id", and items with neither are skipped, so the list can be shorter than the
 * array. count comes from the response rather than the list, so it can differ from items.size.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONException
import org.json.JSONObject

class VKApiGetArrayIdsResponse : VKApiModel {
	var items: ArrayList<Int> = ArrayList()
	var count: Int = 0

	constructor()
	
	@Throws(JSONException::class)
	constructor(from: JSONObject) {
		parse(from)
	}

	/**
	 * Must mirror writeToParcel: a size, an int array of that length, then the count, because readIntArray
	 * fills a preallocated array and needs the written length to match it.
	 */
	constructor(parcel: Parcel) {
		val size = parcel.readInt()
		val intArray = IntArray(size)
		parcel.readIntArray(intArray)
		count = parcel.readInt()

		items = ArrayList()
		for (i in 0 until size) {
			items.add(intArray[i])
		}

	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(items.size)
		dest.writeIntArray(items.toIntArray())
		dest.writeInt(count)
	}

	@Throws(JSONException::class)
	override fun parse(source: JSONObject): VKApiGetArrayIdsResponse {
		val response = source.optJSONObject(FIELD_RESPONSE)
		if (response != null) {
			val dialogs = response.optJSONArray(FIELD_ITEMS)
			// Clearing happens before the null check, so a response without items leaves the list
			// empty. A missing response object leaves the earlier contents untouched.
			items.clear()
			if (dialogs != null) {
				for (i in 0 until dialogs.length()) {
					val user = dialogs.optJSONObject(i)
					when {
						// user_id takes precedence: an item {"user_id":7,"id":3} adds 7, and an
						// item {"id":3} adds 3.
						user.has(FIELD_USER_ID) -> items.add(user.getInt(FIELD_USER_ID))
						user.has(FIELD_ID) -> items.add(user.getInt(FIELD_ID))
					}
				}
			}

			// A missing count keeps the current value, which is 0 for a fresh object.
			count = response.optInt(FIELD_COUNT, count)
		}
		return this
	}

	companion object {
		const val FIELD_RESPONSE = "response"
		const val FIELD_USER_ID = "user_id"
		const val FIELD_ID = "id"
		const val FIELD_COUNT = "count"
		const val FIELD_ITEMS = "items"

		@JvmField
		val CREATOR: Parcelable.Creator<VKApiGetArrayIdsResponse> = object : Parcelable.Creator<VKApiGetArrayIdsResponse> {
			override fun createFromParcel(source: Parcel): VKApiGetArrayIdsResponse {
				return VKApiGetArrayIdsResponse(source)
			}

			override fun newArray(size: Int): Array<VKApiGetArrayIdsResponse?> {
				return Array(size) { VKApiGetArrayIdsResponse() }
			}
		}
	}
}
