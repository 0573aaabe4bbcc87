/*
 * parse turns a subscriptions answer into signed ids plus a total count. The JSON constructor runs
 * it once. parse appends to items rather than replacing them, so a second call on the same object
 * adds the entries again. writeToParcel emits count, then the list size, then each id.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

/**
 * Subscriptions of a user (users.getSubscriptions with extended=1) as source ids: a user's id as
 * is, a community's id negated.
 */
class VKApiSubscriptionsResponse : VKApiModel {

    var items: ArrayList<Int> = ArrayList()
    var count: Int = 0

    constructor()

    override fun parse(source: JSONObject): VKApiSubscriptionsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            if (items != null) {
                for (idx in 0 until items.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // parse.
                    val item = items.optJSONObject(idx) ?: continue
                    val id = item.optInt("id")
                    // For example, {"type":"profile","id":5} gives 5 and {"type":"page","id":5}
                    // gives -5. Any type other than "profile", including a missing one, is
                    // negated. A missing id is read as 0.
                    this.items.add(if (item.optString("type") == "profile") id else -id)
                }
            }
            // Without a count field, count keeps its previous value, which is 0 on a new object.
            if (response.has(FIELD_COUNT))
                this.count = response.optInt(FIELD_COUNT)
        }
        return this
    }

    constructor(from: JSONObject): super() {
        parse(from)
    }

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(count)
        dest.writeInt(items.size)
        for (item in items) {
            dest.writeInt(item)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_RESPONSE = "response"
    }
}
