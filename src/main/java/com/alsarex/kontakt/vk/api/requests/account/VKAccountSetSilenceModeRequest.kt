/*
 * Sends account.setSilenceMode with only the options given and returns the raw reply.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKAccountSetSilenceModeRequest(
        time: Int? = null,
        peerId: Long = 0,
        sound: Boolean? = null
) : VKRequest<JSONObject>("account.setSilenceMode") {

    init {
        // A peerId of 0 means no peer_id is sent.
        if (peerId != 0L)
            addParam("peer_id", peerId)
        if (time != null)
            addParam("time", time)
        if (sound != null)
            // sound is sent as 1 or 0.
            addParam("sound", if (sound) 1 else 0)
    }

    override fun parse(r: JSONObject): JSONObject {
        return r
    }
}
