/*
 * A generic execute call that runs the given VKScript code with optional named arguments and
 * returns the raw JSON object unchanged from parse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

class VKExecuteRequest(code: String, args: Map<String, Any>? = null) : VKRequest<JSONObject>("execute") {
    init {
        addParam("code", code)
        // Only Int, Long and String arguments are passed on; other types are skipped
        if (args != null) {
            args.forEach {
                when (it.value) {
                    is Int -> addParam(it.key, it.value as Int)
                    is Long -> addParam(it.key, it.value as Long)
                    is String -> addParam(it.key, it.value as String)
                }
            }
        }
    }

    /**
     * No model mapping happens here; callers read fields from the object themselves.
     */
    override fun parse(r: JSONObject): JSONObject = r
}
