/*
 * Parses one privacy setting from a JSON object. The init block reads the key, title, type and
 * section first, because type decides how the categories and value are parsed. A binary setting
 * has no category list and a single "true" or "false" value. Any other setting stores its category
 * and a list of owner ids, with allowed recording which owner list was seen last. The companion
 * holds the JSON field names and the known category strings and keys.
 */
package com.alsarex.kontakt.model

import org.json.JSONArray
import org.json.JSONObject

class PrivacySetting(json: JSONObject) {
    var allowed: Boolean = false
    var category: String? = null

    var key: String = ""
    var title: String = ""
    var value: List<String> = emptyList()
    var section: String = ""
    var type: String = ""

    var supportedCategories: List<String>? = null

    private fun jsonArrayToList(array: JSONArray): List<String> {
        val list = ArrayList<String>()
        var i = 0
        while (i < array.length()) {
            list.add(array.getString(i))
            ++i
        }
        return list
    }

    /**
     * A missing supported_categories array on a non-binary setting makes getJSONArray throw.
     */
    private fun parseCategories(json: JSONObject): List<String>? {
        if (type == BINARY_TYPE) {
            return null
        }

        val supportedCategories = json.getJSONArray(SUPPORTED_CATEGORIES)
        return jsonArrayToList(supportedCategories)
    }

    private fun parseValue(json: JSONObject): List<String> {
        val valueObj = json.getJSONObject(VALUE)
        if (type == BINARY_TYPE) {
            // A binary value becomes a one-element list holding "true" or "false"; category and
            // allowed keep their defaults.
            return listOf(valueObj.getBoolean("is_enabled").toString())
        }

        val list = ArrayList<String>()

        if (valueObj.has("category")) {
            category = valueObj.getString("category")
        }

        if (valueObj.has("owners")) {
            val owners = valueObj.getJSONObject("owners")
            if (owners.has("allowed")) {
                // An allowed list overrides any category read above with "some".
                category = PrivacySetting.CATEGORY_SOME
                val allowed = owners.getJSONArray("allowed")
                list.addAll(jsonArrayToList(allowed))
                this.allowed = true
            }
            // When both lists exist, excluded ids are appended after the allowed ones and allowed
            // ends false; for example, allowed ["1","2"] with excluded ["3"] gives ["1","2","3"]
            // and false.
            if (owners.has("excluded")) {
                val excluded = owners.getJSONArray("excluded")
                list.addAll(jsonArrayToList(excluded))
                this.allowed = false
            }
        }

        return list
    }

    init {
        key = json.getString(KEY)
        title = json.getString(TITLE)
        // type must be set before the two parsers run, since both compare it with BINARY_TYPE.
        type = json.getString(TYPE)
        section = json.getString(SECTION)
        supportedCategories = parseCategories(json)
        value = parseValue(json)
    }

    companion object {
        /**
         * Apart from the category and key strings, these constants are the JSON field names read
         * during parsing.
         */
        const val BINARY_TYPE = "binary"
        const val VALUE = "value"
        const val CATEGORY_NOBODY = "nobody"
        val NON_FRIEND_SELECTABLE_TYPES = arrayOf(BINARY_TYPE)
        private const val COMPANY_MESSAGES_KEY = "company_messages"
        private const val FRIENDS_REQUEST_KEY = "friends_requests"
        private const val PAGE_ACCESS_KEY = "page_access"
        private const val HIDDEN_FRIENDS_KEY = "hidden_friends"
        private const val CONTACT_AVATAR_KEY = "contact_avatar"
        val NON_FRIEND_SELECTABLE_KEYS = arrayOf(FRIENDS_REQUEST_KEY, PAGE_ACCESS_KEY, COMPANY_MESSAGES_KEY)
        val CATEGORY_REQUESTS = arrayOf(PAGE_ACCESS_KEY, COMPANY_MESSAGES_KEY, CONTACT_AVATAR_KEY, HIDDEN_FRIENDS_KEY)
        const val CATEGORY_ONLY_ME = "only_me"
        const val CATEGORY_BLUR = "blur"
        const val CATEGORY_LETTERS = "letters"
        const val CATEGORY_HIDDEN_FRIENDS = "hidden_friends_only"
        const val CATEGORY_NONE = "none"
        const val CATEGORY_SOME = "some"
        const val CLOSED_PROFILE = "closed_profile"
        val NON_FRIEND_SELECTABLE_CATEGORIES = arrayOf(CATEGORY_ONLY_ME, CATEGORY_NONE, CATEGORY_NOBODY, CATEGORY_HIDDEN_FRIENDS, CATEGORY_BLUR, CATEGORY_LETTERS)
        const val SUPPORTED_CATEGORIES = "supported_categories"
        const val KEY = "key"
        const val TITLE = "title"
        const val TYPE = "type"
        const val SECTION = "section"
    }
}
