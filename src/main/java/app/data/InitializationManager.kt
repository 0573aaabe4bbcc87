package app.data

import ads.init.AdInitializer
import ads.init.AdmobAdInitializer
import ads.init.YandexAdInitializer
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the ad SDKs once per process; screens that open before it has finished start it
 * themselves.
 */
object InitializationManager {

    @Volatile
    private var initialized = false

    private val initializers: List<AdInitializer> = listOf(AdmobAdInitializer(), YandexAdInitializer())

    fun isInitialized(): Boolean = initialized

    suspend fun initialize(context: Context) {
        if (initialized) return
        withContext(Dispatchers.IO) {
            initializers.forEach { it.initialize(context) }
        }
        initialized = true
    }
}
