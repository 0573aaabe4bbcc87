/*
 * Sends account.setOffline with no parameters and reports true when the reply's response integer
 * is 1. A missing response throws JSONException.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

open class VKAccountSetOfflineRequest : VKRequest<Boolean>("account.setOffline") {

    @Throws(JSONException::class)
    override fun parse(r: JSONObject): Boolean {
        //If successful returns 1
        return r.getInt("response") == 1
    }

}
