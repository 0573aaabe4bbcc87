/*
 * Clears the account's Realm data on the IO dispatcher, then refreshes the fragment's settings
 * section back on the caller's context.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogOutCoroutine(
    private val fragment: SettingsFragment,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            LogOutRealmCoroutine().invoke()
        }
        fragment.showSection()
    }
}
