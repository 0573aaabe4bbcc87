/*
 * Sends account.unregisterDevice with no parameters and reports success only when the reply's
 * response field equals 1.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKAccountUnregisterDevice(): VKRequest<Boolean>("account.unregisterDevice") {

    override fun parse(r: JSONObject): Boolean {
        return r.getInt("response") == 1
    }
}
