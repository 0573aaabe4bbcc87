/*
 * A singleton holds the lock screen class and, through its inner AppLock, the PIN in private
 * preferences. enableAppLock must run first: until it sets the context, AppLock finds no
 * preferences, so no PIN counts as set, setPasscode does nothing and every check fails.
 */
package app.lock

import android.app.Activity
import android.content.Context
import java.security.MessageDigest

/**
 * Holds the lock screen class and the app lock, which keeps the PIN (as a SHA-256 digest) in its
 * own preferences.
 */
class AppLockManager private constructor() {

    var context: Context? = null
        private set

    var lockActivity: Class<out Activity>? = null
        private set

    private val appLock = AppLock()

    fun enableAppLock(context: Context, activityClass: Class<out Activity>) {
        // The application context is stored, not the caller's, so the singleton does not hold on
        // to a passed-in activity.
        this.context = context.applicationContext
        lockActivity = activityClass
    }

    fun getAppLock(): AppLock = appLock

    inner class AppLock {

        var isCancelled: Boolean = false
            private set

        fun setCancelled(cancelled: Boolean) {
            isCancelled = cancelled
        }

        fun isPasscodeSet(): Boolean = prefs()?.contains(KEY_PASSCODE) == true

        fun setPasscode(passcode: String?) {
            val editor = prefs()?.edit() ?: return
            // Removing the key is what makes isPasscodeSet return false again.
            if (passcode == null) editor.remove(KEY_PASSCODE) else editor.putString(KEY_PASSCODE, digest(passcode))
            editor.apply()
        }

        /**
         * With no stored PIN, getString gives null, which never equals a digest, so the check is
         * false.
         */
        fun checkPasscode(passcode: String): Boolean = prefs()?.getString(KEY_PASSCODE, null) == digest(passcode)

        private fun prefs() = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Each byte becomes two lowercase hex digits, so the stored string is always 64
         * characters.
         */
        private fun digest(passcode: String): String =
            MessageDigest.getInstance("SHA-256").digest(passcode.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PREFS_NAME = "app_lock"
        private const val KEY_PASSCODE = "passcode"

        private val instance = AppLockManager()

        @JvmStatic
        fun getInstance(): AppLockManager = instance
    }
}
