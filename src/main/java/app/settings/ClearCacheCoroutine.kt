/*
 * Starts the per-user Realm cleanup on the main dispatcher and suspends the caller until that call
 * returns.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCacheCoroutine(
    private val fragment: SettingsFragment,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            ClearUserRealmCoroutine(fragment).invoke()
        }
    }
}
