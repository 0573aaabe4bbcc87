package com.alsarex.kontakt

import android.graphics.Bitmap
import app.cache.MemoryCache

// Bitmaps are weighed by their byte count, up to 4 MiB in total
internal class BitmapMemoryCache : MemoryCache<String, Bitmap>(
    1024 * 1024 * 4
) {
    /**
     * This is the size of one entry. For example, a 100×100 ARGB_8888 bitmap counts 40,000 bytes.
     */
    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.getByteCount()
    }
}
