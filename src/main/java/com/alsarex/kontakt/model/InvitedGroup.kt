/*
 * Adds an optional owner to Group: the owner constructors set it, and the JSON constructors fill
 * the group through the inherited parse.
 */
package com.alsarex.kontakt.model

import com.vk.sdk.api.model.VKApiOwner
import org.json.JSONObject

class InvitedGroup : Group {
    var owner: VKApiOwner? = null

    constructor(owner: VKApiOwner) : super() {
        this.owner = owner
    }

    /**
     * The owner stays null when this constructor is used.
     */
    constructor(jsonObject: JSONObject) : super() {
        super.parse(jsonObject)
    }

    constructor(from: JSONObject, owner: VKApiOwner) : super() {
        super.parse(from)
        this.owner = owner
    }
}
