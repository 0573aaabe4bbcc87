/*
 * Contract for ad SDK setup: it suspends until setup ends and returns whether it succeeded.
 */
package ads.init

import android.content.Context

interface AdInitializer {
    suspend fun initialize(context: Context): Boolean
}
