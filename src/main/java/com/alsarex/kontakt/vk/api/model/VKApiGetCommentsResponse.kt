/*
 * Parses a page of comments from a JSON "response" object. User profiles and groups are read first
 * into maps keyed by id, then each comment is built with access to those maps, and the parents
 * stack of the first comment is kept alongside real_offset and count. Only items, real_offset and
 * count are written to a Parcel, so profiles, groups and parentsStack are empty on an instance
 * rebuilt from one. The Parcel constructor reads the three values in the order writeToParcel
 * writes them.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class VKApiGetCommentsResponse : VKApiModel {
	var items: VKList<Comment> = VKList()
	var profiles: HashMap<Int, User> = HashMap()
	var groups: HashMap<Int, Group> = HashMap()
	var parentsStack: ArrayList<Int> = ArrayList()
	var real_offset: Int = 0
	var count: Int = 0

	constructor()

	@Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
	constructor(source: JSONObject) {
		parse(source)
	}

	constructor(`in`: Parcel) {
		items = `in`.readParcelable(VKList::class.java.classLoader) ?: items
		real_offset = `in`.readInt()
		count = `in`.readInt()
	}

	override fun describeContents(): Int {
		return 0
	}

	@Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
	override fun parse(source: JSONObject): VKApiModel {
		super.parse(source)

		val response = source.optJSONObject("response")

		if (response != null) {
			val profilesArray = response.optJSONArray("profiles")
			if (profilesArray != null) {
				for (i in 0 until profilesArray.length()) {
					User(profilesArray.optJSONObject(i)).let {
						// A later entry with the same id replaces an earlier one.
						profiles[it.id] = it
					}
				}
			}

			val groupsArray = response.optJSONArray("groups")
			if (groupsArray != null) {
				for (i in 0 until groupsArray.length()) {
					Group(groupsArray.optJSONObject(i)).let {
						groups[it.id] = it
					}
				}
			}

			// Items are built after both maps are filled, because each Comment receives profiles
			// and groups when it is constructed.
			val itemArray = response.optJSONArray("items")
			if (itemArray != null) {
				// the parents stack is taken from the first comment only
				val parentsStackArray = itemArray.optJSONObject(0)?.optJSONArray(PARENTS_STACK)

				if (parentsStackArray != null) {
					for (i in 0 until parentsStackArray.length()) {
						// Ids are appended to parentsStack without clearing it, so a second parse
						// extends the earlier stack.
						parentsStack.add(parentsStackArray.getInt(i))
					}
				}

				for (i in 0 until itemArray.length()) {
					Comment(
						itemArray.optJSONObject(i),
						profiles,
						groups
					).let {
						items.add(it)
					}
				}
			}

			// Each value is set only when its key exists, so a missing key keeps 0 or the value
			// from a previous parse.
			if (response.has("real_offset"))
				real_offset = response.optInt("real_offset")

			if (response.has("count"))
				count = response.optInt("count")
		}

		return this
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeParcelable(items, flags)
		dest.writeInt(real_offset)
		dest.writeInt(count)
	}

	companion object {
		private const val PARENTS_STACK = "parents_stack"

		@JvmField
		var CREATOR: Parcelable.Creator<VKApiGetCommentsResponse> = object : Parcelable.Creator<VKApiGetCommentsResponse> {
			override fun createFromParcel(source: Parcel): VKApiGetCommentsResponse {
				return VKApiGetCommentsResponse(source)
			}

			override fun newArray(size: Int): Array<VKApiGetCommentsResponse?> {
				return Array(size) { VKApiGetCommentsResponse() }
			}
		}
	}
}
