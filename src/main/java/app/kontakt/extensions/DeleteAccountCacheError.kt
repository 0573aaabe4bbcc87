/*
 * Error callback for the account-deletion cleanup that logs the exception message.
 */
package app.kontakt.extensions

import android.util.Log

internal object DeleteAccountCacheError : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("KontactExt", "Error clearCache: ${e.message}")
    }
}
