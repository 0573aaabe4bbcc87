package cache

import android.content.Context
import java.io.File
import java.io.InputStream

class LottieCache(context: Context) {
    private val dir = File(context.cacheDir, "lottie")

    private fun file(url: String) = File(dir, Integer.toHexString(url.hashCode()) + ".json")

    private fun partFile(url: String) = File(dir, Integer.toHexString(url.hashCode()) + ".part")

    fun isCached(url: String): Boolean = file(url).exists()

    fun fileFor(url: String): File? = file(url).takeIf { it.exists() }

    fun save(url: String, input: InputStream) {
        dir.mkdirs()
        partFile(url).outputStream().use { input.copyTo(it) }
    }

    fun markCached(url: String) {
        partFile(url).renameTo(file(url))
    }
}
