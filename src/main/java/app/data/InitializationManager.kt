package app.data

import android.content.Context
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the ads SDK once per process; screens that open before it has finished start it
 * themselves.
 */
object InitializationManager {

    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    suspend fun initialize(context: Context) {
        if (initialized) return
        withContext(Dispatchers.IO) {
            MobileAds.initialize(context)
        }
        initialized = true
    }
}
