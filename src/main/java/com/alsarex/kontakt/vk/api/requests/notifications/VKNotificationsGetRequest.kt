/*
 * Builds the notifications.get request, sending a count, a fixed start_time and an optional
 * cursor, and parses the reply into VKApiAnswersResponse using the held Context.
 */
package com.alsarex.kontakt.vk.api.requests.notifications

import android.content.Context
import android.text.TextUtils

import com.alsarex.kontakt.vk.api.model.VKApiAnswersResponse
import com.vk.api.sdk.requests.VKRequest

import java.lang.ref.WeakReference

import org.json.JSONObject

class VKNotificationsGetRequest(
        val weakContext: WeakReference<Context>,
        count: Int = 100,
        startFrom: String? = null)
    : VKRequest<VKApiAnswersResponse>("notifications.get") {

    init {
        addParam("count", count)
        addParam("start_time", 631152000)
        // TextUtils.isEmpty is true for both null and "", so start_from is only sent for a
        // non-empty cursor.
        if (!TextUtils.isEmpty(startFrom)) addParam("start_from", startFrom)
    }

    /**
     * If the Context was already collected, weakContext.get() passes null to the response
     * constructor.
     */
    override fun parse(r: JSONObject): VKApiAnswersResponse =
            VKApiAnswersResponse(weakContext.get(), r)

}
