/*
 * Success callback for the account-deletion cleanup that writes an info log entry.
 */
package app.kontakt.extensions

import android.util.Log

internal object DeleteAccountCacheSuccess : () -> Unit {
    override fun invoke() {
        Log.i("KontactExt", "Success clearCache")
    }
}
