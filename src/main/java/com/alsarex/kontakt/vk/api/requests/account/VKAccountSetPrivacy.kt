/*
 * Builds an account.setPrivacy call from one PrivacySetting. It sends the setting's key and a list
 * that starts with the category, if any, followed by the setting's entries.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.model.PrivacySetting
import com.vk.api.sdk.requests.VKRequest

class VKAccountSetPrivacy : VKRequest<Any> {

    constructor() : super("account.setPrivacy")

    companion object {
        private val CATEGORY = "category"
    }

    private fun setupParams(key: String, value: MutableList<String>) {
        addParam("key", key)
        addParam("value", value)
    }

    constructor (privacySetting: PrivacySetting) : this() {
        val key = privacySetting.key
        val value = mutableListOf<String>()

        val category = privacySetting.category
        if (!category.isNullOrEmpty())
            value.add(category)

        // Keys listed in CATEGORY_REQUESTS skip the entries and send only the category list, under
        // the "category" parameter instead of "value".
        if (PrivacySetting.CATEGORY_REQUESTS.contains(key)) { // requests
            addParam("key", key)
            addParam(CATEGORY, value)
            return
        }

        if (!privacySetting.value.isEmpty()) {
            // Denied entries of non-binary settings are prefixed with "-"
            val intention = if (!privacySetting.allowed && privacySetting.type != "binary") "-" else ""
            // For example, category "c" with entries "5" and "7", not allowed and of a non-binary
            // type, gives the list c, -5, -7.
            value.addAll(privacySetting.value.map { intention + it })
        }

        setupParams(key, value)
    }
}
