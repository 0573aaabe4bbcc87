/*
 * Keeps the auth tokens of several accounts as one JSON array string under the "tokens" key
 * through PrefsHelper. saveToken reads the current login from the login preferences and turns it
 * into an AuthToken. It then either replaces the entry with the same userId or appends the token,
 * while removeToken drops one entry. Both load the whole list, change it and write all of it back.
 * AuthToken converts between the string map of the login preferences and the JSON objects stored
 * in the list.
 */
package app.data

import android.content.Context
import android.content.SharedPreferences
import app.util.PrefsHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TokenStore {

    /**
     * Nothing is written when the login preferences lack access_token or user_id, because
     * fromPreferences then returns null.
     */
    fun saveToken(context: Context) {
        val sharedPreferences = context.applicationContext.getSharedPreferences("com.vkontakte.android_pref_name", 0)
        val token = AuthToken.fromPreferences(sharedPreferences)
        if (token != null) {
            val tokens = loadTokens(context)
            var existingIndex = -1
            for (i in tokens.indices) {
                if (tokens[i].userId == token.userId) {
                    existingIndex = i
                    break
                }
            }
            if (existingIndex >= 0) {
                tokens[existingIndex] = token
            } else {
                tokens.add(token)
            }
            PrefsHelper.putString(context.applicationContext, "tokens", serializeTokens(tokens))
        }
    }

    fun loadTokens(context: Context): ArrayList<AuthToken> {
        // Read under the same unscoped key that saveToken and removeToken write: the list holds
        // every account's token.
        val stored = PrefsHelper.getString(context.applicationContext, "tokens")
        // A missing or empty value, or text that JSONArray cannot parse, gives an empty list
        // instead of an exception.
        if (stored == null || stored.isEmpty()) {
            return ArrayList<AuthToken>()
        }
        try {
            return parseTokens(JSONArray(stored))
        } catch (ex: JSONException) {
            return ArrayList<AuthToken>()
        }
    }

    fun parseTokens(tokensJsonArray: JSONArray): ArrayList<AuthToken> {
        val tokens = ArrayList<AuthToken>()
        val length = tokensJsonArray.length()
        for (i in 0 until length) {
            val jsonObject = tokensJsonArray.optJSONObject(i)
            tokens.add(AuthToken(jsonObject))
        }
        return tokens
    }

    /**
     * Keeps list order. Because saveToken replaces entries in place, accounts stay in the order
     * they were first saved.
     */
    fun serializeTokens(tokens: ArrayList<AuthToken>): String {
        val jsonArray = JSONArray()
        for (token in tokens) {
            jsonArray.put(token.toJson())
        }
        return jsonArray.toString()
    }

    /**
     * The list is written back even when no token matches, so unreadable stored data is replaced
     * by an empty array.
     */
    fun removeToken(context: Context?, userId: Int) {
        if (context == null) return
        val tokens = loadTokens(context)
        var index = -1
        for (i in tokens.indices) {
            if (tokens[i].userId == userId) {
                index = i
                break
            }
        }
        if (index >= 0) {
            tokens.removeAt(index)
        }
        PrefsHelper.putString(context.applicationContext, "tokens", serializeTokens(tokens))
    }

    /**
     * Uses two key schemes. The map constructor and saveToPrefs use the login-preference keys such
     * as access_token and user_id, while the JSON constructor and toJson use short keys such as
     * uid, token and expDate.
     */
    class AuthToken {
        val userId: Int?
        private val accessToken: String
        private val secret: String?
        private val created: Long
        private var httpsRequired: Boolean
        private var expirationDate: Long

        // Builds a token from the string values stored in the login preferences.
        constructor(params: Map<String, String>) {
            // httpsRequired starts true and turns false only when https_required is present with a
            // value other than "1", such as "0".
            httpsRequired = true
            if (params.containsKey("user_id")) {
                // parseInt throws NumberFormatException for a non-numeric user_id, as parseLong
                // does for created and expires_in below.
                userId = Integer.parseInt(params["user_id"] ?: "0")
            } else {
                userId = 0
            }
            accessToken = if (params.containsKey("access_token")) params["access_token"] ?: "" else ""
            secret = if (params.containsKey("secret")) params["secret"] else null
            if (params.containsKey("https_required")) {
                httpsRequired = "1" == params["https_required"]
            }
            if (params.containsKey("created")) {
                val createdValue = params["created"]
                created = if (createdValue != null) java.lang.Long.parseLong(createdValue) else System.currentTimeMillis()
            } else {
                created = System.currentTimeMillis()
            }
            // Stays 0 without expires_in; otherwise the stored value is kept as is, not added to
            // created.
            expirationDate = 0L
            if (params.containsKey("expires_in")) {
                val expiresValue = params["expires_in"]
                expirationDate = if (expiresValue != null) java.lang.Long.parseLong(expiresValue) else -1L
            }
        }

        constructor(jsonObject: JSONObject) {
            httpsRequired = true
            userId = jsonObject.optInt("uid")
            accessToken = jsonObject.optString("token")
            // optString yields an empty string for a missing key, and toJson drops a null secret,
            // so a null secret comes back as an empty string.
            secret = jsonObject.optString("secret")
            created = jsonObject.optLong("created")
            // optBoolean returns false for a missing "https" key, so the default here is false,
            // unlike true in the map constructor.
            httpsRequired = jsonObject.optBoolean("https")
            expirationDate = jsonObject.optLong("expDate")
        }


        /**
         * Writes each field as a string under the keys the map constructor reads; apply saves
         * asynchronously.
         */
        fun saveToPrefs(prefs: SharedPreferences) {
            val editor = prefs.edit()
            editor.putString("access_token", accessToken)
            editor.putString("secret", secret)
            editor.putString("https_required", if (httpsRequired) "1" else "0")
            editor.putString("created", created.toString())
            editor.putString("expires_in", expirationDate.toString())
            editor.putString("user_id", userId.toString())
            editor.apply()
        }

        fun toJson(): JSONObject {
            val token = JSONObject()
            token.put("uid", userId)
            token.put("token", accessToken)
            token.put("secret", secret)
            token.put("created", created)
            token.put("https", httpsRequired)
            token.put("expDate", expirationDate)
            return token
        }

        companion object AuthTokenFactory {
            /**
             * Reads every preference as a string; without both access_token and user_id the result
             * is null.
             */
            fun fromPreferences(preferences: SharedPreferences?): AuthToken? {
                if (preferences == null) {
                    return null
                }
                val params = HashMap<String, String>()
                for (key in preferences.all.keys) {
                    val value = preferences.getString(key, "")
                    if (value != null) {
                        params[key] = value
                    }
                }
                if (!params.containsKey("access_token") || !params.containsKey("user_id")) {
                    return null
                }
                return AuthToken(params)
            }
        }
    }
}
