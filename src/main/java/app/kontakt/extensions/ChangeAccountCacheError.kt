/*
 * Error callback for the account-switch cache clear that logs the exception message.
 */
package app.kontakt.extensions

import android.util.Log

internal object ChangeAccountCacheError : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("KontactExt", "Error clearCache: ${e.message}")
    }
}
