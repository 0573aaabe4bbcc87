/*
 * Turns a byte count into text in 1024-based units: whole bytes below 1024, one decimal place
 * above.
 */
package app.util2

import android.content.Context
import com.alsarex.kontakt.R

fun Context.formatFileSize(size: Long): String =
    when {
        size < KB -> String.format("%d " + getString(R.string.bytes), size)
        // 1536 bytes gives 1.5 followed by the kb string.
        size < MB -> String.format("%.1f " + getString(R.string.kb), size / 1024f)
        size < GB -> String.format("%.1f " + getString(R.string.mb), size / 1024f / 1024f)
        else -> String.format("%.1f ${getString(R.string.gb)}", size / 1024f / 1024f / 1024f)
    }

const val KB = 1024L
const val MB = KB * KB
const val GB = KB * MB
