/*
 * Maps each keyword to a list of short sticker references. The map is built from a bare JSON array
 * with a parse mode, from a versioned JSON object whose version is used as the mode, or from an
 * existing map. toJson writes version 1 with integer flags, so reading that output back selects
 * mode 1, which matches those flags.
 */
package com.alsarex.kontakt.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KStickersKeywords() {
    private val stickersKeywords: HashMap<String, List<KStickerShortInfo>> = HashMap()

    @Throws(JSONException::class)
    private fun init(array: JSONArray, mode: Int) {
        for (i in 0..array.length() - 1) {
            val obj = array.getJSONObject(i)
            val keyword = obj.getString(KStickersKeywords.KEY_KEYWORD)
            val stickersJsonArr = obj.getJSONArray(KStickersKeywords.KEY_STICKERS)

            val stickers: MutableList<KStickerShortInfo> = ArrayList()

            for (i in 0..stickersJsonArr.length() - 1) {
                val stickerShortInfoJson = stickersJsonArr.getJSONObject(i)
                val stickerShortInfo = KStickerShortInfo()
                stickers.add(stickerShortInfo.fromRJson(stickerShortInfoJson, mode))

            }
            stickersKeywords.put(keyword, stickers)
        }
    }

    /**
     * Returns null for a keyword that was never loaded.
     */
    operator fun get(key: String): List<KStickerShortInfo>? {
        return stickersKeywords[key]
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()

        val keywordsJsonArray = JSONArray()

        // Iteration follows HashMap order, so the order of keywords in the output array is not
        // fixed.
        for ((key, value) in stickersKeywords) {
            val keywordJson = JSONObject()
            keywordJson.put(KEY_KEYWORD, key)
            val stickers = JSONArray()
            for (sticker in value) {
                stickers.put(sticker.toJson())
            }
            keywordJson.put(KEY_STICKERS, stickers)
            keywordsJsonArray.put(keywordJson)
        }

        json.put(KEY_VERSION, KStickersKeywords.FORMAT_VERSION)
        json.put(KEY_KEYWORDS, keywordsJsonArray)
        return json
    }

    @Throws(JSONException::class)
    constructor(array: JSONArray, mode: Int = 0) : this() {
        init(array, mode)
    }

    @Throws(JSONException::class)
    constructor(j: JSONObject) : this() {
        // The version doubles as the parse mode. Version 1 reads integer flags, while version 0
        // reads isVk as a boolean.
        val version = j.getInt(KEY_VERSION)
        val keywordsArr = j.getJSONArray(KEY_KEYWORDS)
        init(keywordsArr, version)
    }

    /**
     * The map entries are copied, but each list is stored as given and is not copied.
     */
    constructor(initValues: Map<String, List<KStickerShortInfo>>) : this() {
        stickersKeywords.putAll(initValues)
    }

    private companion object {
        private const val KEY_KEYWORDS: String = "keywords"
        private const val KEY_KEYWORD: String = "k"
        private const val KEY_STICKERS: String = "ss"
        private const val KEY_VERSION: String = "version"
        private const val FORMAT_VERSION: Int = 1
    }
}
