/*
 * Success callback for the account-switch cache clear that writes an info log entry.
 */
package app.kontakt.extensions

import android.util.Log

internal object ChangeAccountCacheSuccess : () -> Unit {
    override fun invoke() {
        Log.i("KontactExt", "Success clearCache")
    }
}
