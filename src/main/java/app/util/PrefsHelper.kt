/*
 * Wraps one preference store, opened with the package name and mode 0, in typed get, put and
 * remove calls. Scoped variants append "id" plus the current user id from APIManager to the key,
 * so each account keeps its own value; unscoped variants use the key as given. A scoped value is
 * found again only by a scoped call made while the same user id is current. Three named getters
 * read fixed account-scoped flags.
 */
package app.util

import android.content.Context
import android.util.Log
import api.APIManager
import app.kontakt.extensions.getPreferences
import app.kontakt.extensions.isOffline as isOfflineMode

@Suppress("unused")
object PrefsHelper {

    // util-level preference helpers for commonly repeated patterns

    fun containsScopedKey(context: Context, key: String): Boolean {
        // Tests presence only, so an entry stored as false or 0 still counts. Key "sync" for user
        // 12 looks up "syncid12".
        val userId = APIManager.getUserId()
        return context.getPreferences(context.packageName, 0).contains("${key}id$userId")
    }

    fun getScopedBoolean(context: Context, key: String, default: Boolean): Boolean {
        val userId = APIManager.getUserId()
        // Another account's value under the same key is never returned, since its stored name ends
        // in a different id; the default is used instead.
        return context.getPreferences(context.packageName, 0).getBoolean("${key}id$userId", default)
    }

    fun getBoolean(context: Context, key: String, default: Boolean): Boolean {
        // Unscoped, so every account reads and writes the same entry.
        return context.getPreferences(context.packageName, 0).getBoolean(key, default)
    }

    /**
     * Read an integer from the global app preferences without user-id scoping.
     */
    fun getInt(context: Context, key: String, default: Int): Int {
        return context.getPreferences(context.packageName, 0).getInt(key, default)
    }

    fun getString(context: Context, key: String, default: String? = null): String? {
        // The default may be null, so unless the caller passes one, a missing key yields null.
        return context.getPreferences(context.packageName, 0).getString(key, default)
    }

    /**
     * Read a string set from global preferences without user-id scoping.
     */
    fun getStringSet(context: Context, key: String): Set<String>? {
        // There is no default parameter: a missing key yields null.
        return context.getPreferences(context.packageName, 0).getStringSet(key, null)
    }

    fun getScopedInt(context: Context, key: String, default: Int): Int {
        val userId = APIManager.getUserId()
        return context.getPreferences(context.packageName, 0).getInt("${key}id$userId", default)
    }

    fun getScopedString(context: Context, key: String): String? {
        val userId = APIManager.getUserId()
        // A missing entry yields null; the overload below lets the caller choose a fallback.
        return context.getPreferences(context.packageName, 0).getString("${key}id$userId", null)
    }

    fun getScopedString(context: Context, key: String, defaultValue: String): String? {
        val userId = APIManager.getUserId()
        return context.getPreferences(context.packageName, 0).getString("${key}id$userId", defaultValue)
    }

    fun getScopedStringSet(context: Context, key: String): Set<String>? {
        val userId = APIManager.getUserId()
        return context.getPreferences(context.packageName, 0).getStringSet("${key}id$userId", null)
    }

    // Common convenience getters (account-scoped keys)
    fun isIncognitoPopupDisabled(context: Context): Boolean {
        // Goes through applicationContext, so any Context reaches the same store. The flag counts
        // as not disabled until a scoped put stores true.
        return getScopedBoolean(context.applicationContext, "disableIncognitoPopup", false)
    }

    fun isIncognitoToastDisabled(context: Context): Boolean {
        return getScopedBoolean(context.applicationContext, "disableIncognitoToast", false)
    }

    fun isOnlineAndPopupDisabled(context: Context): Boolean {
        return getScopedBoolean(context.applicationContext, "disableOnlineAndPopup", false)
    }

    fun isEnabledInApp(context: Context): Boolean {
        // Not a preference read: it returns the isOffline extension, imported here as
        // isOfflineMode, evaluated on the application context.
        return context.applicationContext.isOfflineMode()
    }

    fun putScopedBoolean(context: Context, key: String, value: Boolean) {
        val userId = APIManager.getUserId()
        // The entry is bound to whichever user is current at call time, so after an account switch
        // it stays under the old id.
        context.getPreferences(context.packageName, 0).edit().putBoolean("${key}id$userId", value).apply()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        context.getPreferences(context.packageName, 0).edit().putBoolean(key, value).apply()
    }

    /**
     * Write an integer to the global app preferences without user-id scoping.
     */
    fun putInt(context: Context, key: String, value: Int) {
        context.getPreferences(context.packageName, 0).edit().putInt(key, value).apply()
    }

    fun putString(context: Context, key: String, value: String?) {
        context.getPreferences(context.packageName, 0).edit().putString(key, value).apply()
    }

    /**
     * Write a string set to global preferences without user-id scoping.
     */
    fun putStringSet(context: Context, key: String, set: Set<String>?) {
        context.getPreferences(context.packageName, 0).edit().putStringSet(key, set).apply()
    }

    fun putScopedInt(context: Context, key: String, value: Int) {
        val userId = APIManager.getUserId()
        context.getPreferences(context.packageName, 0).edit().putInt("${key}id$userId", value).apply()
    }

    fun putScopedLong(context: Context, key: String, value: Long) {
        // Only ArrayIndexOutOfBoundsException, from the id lookup or the write, is caught and
        // logged. In that case the value is not stored, and any other exception still propagates.
        try {
            val userId = APIManager.getUserId()
            context.getPreferences(context.packageName, 0).edit().putLong("${key}id$userId", value).apply()
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.e("PrefsHelper", e.message ?: "")
        }
    }

    fun putScopedString(context: Context, key: String, value: String?) {
        // Handled like putScopedLong. The value may be null and is passed on unchanged.
        try {
            val userId = APIManager.getUserId()
            context.getPreferences(context.packageName, 0).edit().putString("${key}id$userId", value).apply()
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.e("PrefsHelper", e.message ?: "")
        }
    }

    fun putScopedStringSet(context: Context, key: String, set: Set<String>?) {
        val userId = APIManager.getUserId()
        context.getPreferences(context.packageName, 0).edit().putStringSet("${key}id$userId", set).apply()
    }

    fun removeScopedEntry(context: Context, uid: Int, key: String) {
        val prefs = context.getPreferences(context.packageName, 0)
        // The id is taken as an argument, so another account's entry can be cleared: uid 3 with
        // key "sync" removes "syncid3".
        val mapKey = "${key}id$uid"
        // Checking contains first avoids opening an editor when nothing is stored.
        if (prefs.contains(mapKey)) {
            prefs.edit().remove(mapKey).apply()
        }
    }

    fun removeScoped(context: Context, key: String) {
        // Same as removeScopedEntry, but with the current user id.
        val uid = APIManager.getUserId()
        val prefs = context.getPreferences(context.packageName, 0)
        val mapKey = "${key}id$uid"
        if (prefs.contains(mapKey)) {
            prefs.edit().remove(mapKey).apply()
        }
    }
}
