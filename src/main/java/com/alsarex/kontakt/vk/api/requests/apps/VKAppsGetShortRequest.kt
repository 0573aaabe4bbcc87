/*
 * Builds an apps.get call for a list of app IDs with extended fixed at 0, and parses the reply
 * into lightweight app records plus a map of user profiles. Friend-related parameters go out only
 * when returnFriends is true. VKAppsGetShortResponse reads the response object and turns each
 * items entry into a VKApiAppShort. It turns each profiles entry into a User keyed by its id.
 */
package com.alsarex.kontakt.vk.api.requests.apps

import com.alsarex.kontakt.model.User
import com.vk.api.sdk.requests.VKRequest
import com.vk.sdk.api.model.Identifiable

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Short version of VKAppsGetRequest
 */
class VKAppsGetShortRequest(appIds: List<Int>?, platform: String, returnFriends: Boolean, fields: String, nameCase: String) : VKRequest<VKAppsGetShortRequest.VKAppsGetShortResponse>("apps.get") {

    init {
        // A null appIds fails here with IllegalArgumentException.
        require(appIds != null)
        addParam("app_ids", appIds)
        addParam("platform", platform)
        addParam("extended", 0)
        if (returnFriends) {
            addParam("return_friends", 1)
            addParam("fields", fields)
            addParam("name_case", nameCase)
        }
    }

    override fun parse(r: JSONObject): VKAppsGetShortResponse {
        return VKAppsGetShortResponse(r)
    }

    class VKApiAppShort(r: JSONObject) : Identifiable {
        val appId: Int
        val title: String
        val icon_278: String
        val icon_139: String
        val icon_150: String
        val icon_75: String
        val friends: List<Int>
        val installed: Boolean

        init {
            // Missing numeric or boolean fields fall back to 0 and false through the opt getters.
            appId = r.optInt("id")
            title = r.optString("title") ?: ""
            icon_278 = r.optString("icon_278") ?: ""
            icon_139 = r.optString("icon_139") ?: ""
            icon_150 = r.optString("icon_150") ?: ""
            icon_75 = r.optString("icon_75") ?: ""
            installed = r.optBoolean("installed")

            // A missing friends array gives an empty list, while an entry that cannot be read as
            // an integer makes getInt throw.
            val friendsArray = r.optJSONArray("friends")
            friends = friendsArray?.let {
                    val list = ArrayList<Int>()
                    for(i in 0 until it.length()) {
                        list.add(it.getInt(i))
                    }
                    list
                } ?: emptyList()

        }

        /**
         * Picks the first non-empty icon in the order 150, 139, 278, 75. For example, with
         * icon_150 empty and icon_139 set, icon_139 is returned; with none set the result is an
         * empty string.
         */
        val iconUrl: String
        get() {
            if (icon_150.length > 0) {
                return icon_150
            }
            else if (icon_139.length > 0) {
                return icon_139
            }
            else if (icon_278.length > 0) {
                return icon_278
            }
            else if (icon_75.length > 0) {
                return icon_75
            }
            return ""
        }

        override fun getId(): Int = appId
    }

    class VKAppsGetShortResponse(r: JSONObject) {
        var count: Int = 0
        var items: List<VKApiAppShort> = emptyList()
        var profiles: HashMap<Int, User> = HashMap()

        init {
            // With no "response" object, items and profiles stay empty and count stays 0.
            val response = r.optJSONObject("response")
            response?.let {
                // count is taken as the server reports it, not computed from items, so the two can
                // differ.
                count = it.optInt("count")
                val itemsArray = it.optJSONArray("items")
                itemsArray?.let {
                    val appsList = ArrayList<VKApiAppShort>()
                    for(i in 0 until itemsArray.length()) {
                        // Entries that are not JSON objects come back null here and are skipped.
                        val appObject = itemsArray.optJSONObject(i)
                        appObject?.let {
                            val app = VKApiAppShort(it)
                            appsList.add(app)
                        }
                    }
                    items = appsList
                }

                val profilesArray = it.optJSONArray("profiles")
                profilesArray?.let {
                    for(i in 0 until profilesArray.length()) {
                        val userObject = profilesArray.optJSONObject(i)
                        val user = User(userObject)
                        // When two profiles share an id, the later one replaces the earlier in the
                        // map.
                        profiles[user.id] = user
                    }
                }
            }
        }
    }
}
