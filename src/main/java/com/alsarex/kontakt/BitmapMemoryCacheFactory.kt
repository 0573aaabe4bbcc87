/*
 * Creates a new BitmapMemoryCache on every invoke, as a plain function.
 */
package com.alsarex.kontakt

internal object BitmapMemoryCacheFactory : Function0<BitmapMemoryCache> {
    override fun invoke(): BitmapMemoryCache {
        return BitmapMemoryCache()
    }
}
