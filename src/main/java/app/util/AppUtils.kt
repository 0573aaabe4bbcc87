/*
 * Collects stateless helpers for an Android app: unit conversion, duration and date formatting,
 * colour filters, file copying for uploads, sticker-pack preference rewriting, and balanced
 * partitioning of integer sequences. The only shared state is the scale factor, written by
 * setScale and read by scaleByFactor. The date helpers treat any timestamp below 1_000_000_000_000
 * as seconds and convert it to milliseconds before formatting. formatTimestamp hands off to
 * formatDateTime, and resolveFileForUpload to copyUriToCache. splitSequence first fills a pivot
 * table with computeSplitTable, then walks that table backwards to cut the groups.
 */
package app.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import app.kontakt.extensions.addPaidStickerPack
import app.kontakt.extensions.getPaidStickerPacks
import com.alsarex.kontakt.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import androidx.documentfile.provider.DocumentFile
import okhttp3.OkHttpClient
import org.ocpsoft.prettytime.PrettyTime
import kotlin.math.max
import kotlin.math.roundToInt

object AppUtils {
    /**
     * Defaults to 1, so scaleByFactor returns its input unchanged until setScale is called.
     */
    private var scale: Float = 1f

    // Table of best split points: for each prefix length and part count, the index of the last split.
    private fun computeSplitTable(
        arr: IntArray,
        parts: Int
    ): Array<Int> {
        // Row i, column j holds the smallest possible largest-group sum when arr[0..i] is cut into
        // j+1 groups.
        val floors = IntArray(arr.size * parts)
        val pivots = Array((arr.size - 1) * (parts - 1)) { 0 }
        val searchRows = parts - 1

        for (i in 0..< (arr.size - 1) * (parts - 1)) {
            pivots[i] = 0
        }

        // Column 0 becomes the running prefix sums, for example [1,2,3,4] gives 1,3,6,10.
        for (i in arr.indices) {
            val prevSum = if (i == 0) 0 else floors[(i - 1) * parts]
            floors[i * parts] = arr[i] + prevSum
        }

        // Row 0 is a single element, so any number of groups over it costs arr[0].
        for (i in 0..< parts) {
            floors[i] = arr[0]
        }

        for (i in 1..< arr.size) {
            for (j in 1..< parts) {
                var min: Int = Int.MAX_VALUE
                var bestPivot: Int = 0
                for (k in 0..< i) {
                    // Tries putting arr[0..k] into j groups and arr[k+1..i] into the last group,
                    // whose sum is the prefix-sum difference.
                    val currentMax = max(floors[k * parts + j - 1], floors[i * parts] - floors[k * parts])
                    // Ties keep the earliest k, because only a strictly smaller maximum replaces
                    // it.
                    if (k == 0 || currentMax < min) {
                        min = currentMax
                        bestPivot = k
                    }
                }
                floors[i * parts + j] = min
                // Stores the last index of the preceding groups. For [1,2,3,4] with 2 parts, the
                // pivots are [0,1,2].
                pivots[(i - 1) * searchRows + j - 1] = bestPivot
            }
        }

        return pivots
    }

    fun setScale(value: Float) {
        scale = value
    }

    /**
     * Key bytes repeat by index modulo the key length, so applying the same key twice gives back
     * the original bytes.
     */
    fun xorBytes(a: ByteArray, key: ByteArray): ByteArray {
        return ByteArray(a.size).also {
            for (i in a.indices) {
                it[i] = (a[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
        }
    }

    fun xorString(s: String, key: String): String {
        return String(xorBytes(s.toByteArray(), key.toByteArray()))
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // Rounds to the nearest pixel. For example, 16dp at density 2.75 gives 44.
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    fun dpIntToPx(context: Context, dp: Int): Int {
        return Math.round(dp *  context.resources.displayMetrics.density)
    }

    /**
     * Truncates instead of rounding. At 420 dpi the factor is 2.625, so 10 gives 26.
     */
    fun floatDpiToPx(dpi: Float, context: Context): Int {
        val defaultDpi = 160
        var dpiValue = context.resources.displayMetrics.densityDpi.toFloat()
        dpiValue /= defaultDpi.toFloat()
        val px = (dpi * dpiValue).toInt()
        return px
    }

    fun scaleByFactor(size: Int): Int {
        // For example, size 10 with scale 1.5 gives 15.
        return (size * scale).roundToInt()
    }

    /**
     * Returns "MM:SS" under an hour and "HH:MM:SS" otherwise. For example, 3_725_000 ms gives
     * "01:02:05". Hours of 10 or more are not padded.
     */
    fun formatDuration(rawMillis: Long): String {
        var ms = rawMillis
        val msInSecond = 1000
        val msInMinute = 60 * msInSecond
        val msInHour = 60 * msInMinute
        var result = ""
        val hours = ms / msInHour
        ms %= msInHour
        val minutes = ms / msInMinute
        ms %= msInMinute
        val seconds = ms / msInSecond

        if (hours > 0) {
            if (hours < 10) {
                result += "0"
            }
            result = result + hours + ":"
        }

        if (minutes < 10) {
            result += "0"
        }

        result = result + minutes + ":"
        if (seconds < 10) {
            result += "0"
        }

        result += seconds

        return result
    }

    fun formatSeconds(seconds: Int): String {
        // Multiplies by a Long, so large second counts do not overflow Int arithmetic.
        return formatDuration(seconds * 1000L)
    }

    fun copyUriToCache(context: Context, uri: Uri): File? {
        // Used when the document's name cannot be read.
        var filename = "document"
        try {
            val doc = DocumentFile.fromSingleUri(context, uri)
            if (doc == null || !doc.exists()) {
                return null
            }
            val name = doc.name
            if (name != null) {
                filename = name
            }
        } catch (ignored: Exception) {
        }
        // Taking File(filename).name drops any directory parts, so the copy lands directly in
        // cacheDir. A file with the same name there is overwritten.
        val output = File(context.cacheDir.path + "/" + File(filename).name)
        try {
            // Returns null if no stream can be opened or the copy throws.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { FileOutputStream(output).use { out -> input.copyTo(out) } }
        } catch (e: Exception) {
            return null
        }
        return output
    }

    fun resolveFileForUpload(context: Context, uri: Uri, file: File): File? {
        // Below Android Q the given file is used as is. From Q on, content URIs are copied into
        // the cache first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return file
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return copyUriToCache(context, uri)
        }
        return file
    }

    fun formatDateLabel(context: Context, timestamp: Long): String {
        if (timestamp <= 0L) return ""
        // Values below 10^12 are treated as seconds. For example, 1_700_000_000 becomes
        // 1_700_000_000_000 ms.
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        val now = Calendar.getInstance()
        val msg = Calendar.getInstance()
        msg.time = Date(ts)
        return if (msg.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // DAY_OF_WEEK starts at 1 for Sunday, so subtracting 1 indexes a zero-based weekday
            // array. MONTH is already zero-based.
            var day = context.resources.getStringArray(R.array.weeks)[msg.get(Calendar.DAY_OF_WEEK) - 1]
            day += ", " + msg.get(Calendar.DAY_OF_MONTH)
            day += (" " + context.resources.getStringArray(R.array.months)[msg.get(Calendar.MONTH)].lowercase(Locale.getDefault()))
            day
        } else {
            // Dates from other years are shown as day, lowercase month name and year, without the
            // weekday.
            var day = msg.get(Calendar.DAY_OF_MONTH).toString()
            day += (" " + context.resources.getStringArray(R.array.months)[msg.get(Calendar.MONTH)].lowercase(Locale.getDefault()))
            day += (" " + msg.get(Calendar.YEAR))
            day
        }
    }

    fun formatRelativeDay(context: Context, timestamp: Long): String {
        if (timestamp <= 0L) return ""
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        val now = Calendar.getInstance()
        val msg = Calendar.getInstance()
        msg.time = Date(ts)

        val sameYear = msg.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        // Patterns are built without an explicit locale, so month names follow the device default.
        if (!sameYear) return SimpleDateFormat("d MMM yyyy").format(Date(ts))

        val sameMonth = msg.get(Calendar.MONTH) == now.get(Calendar.MONTH)
        if (!sameMonth) return SimpleDateFormat("d MMM").format(Date(ts))

        if (msg.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
            return SimpleDateFormat("H:mm").format(Date(ts))
        }
        // Compares only the day of the month, so the previous day is named only when it falls in
        // the current month. Any other date falls through to "d MMM".
        if (msg.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) - 1) {
            return context.getString(R.string.yesterday)
        }
        return SimpleDateFormat("d MMM").format(Date(ts))
    }

    fun formatTime(timestamp: Long): String {
        if (timestamp <= 0L) return ""
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        val msg = Calendar.getInstance()
        msg.time = Date(ts)
        return SimpleDateFormat("H:mm").format(Date(ts))
    }

    fun formatDateTime(context: Context, timestamp: Long): String {
        if (timestamp <= 0L) return ""
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        val now = Calendar.getInstance()
        val msg = Calendar.getInstance()
        msg.time = Date(ts)
        if (msg.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // Today and yesterday get the lowercase word plus the localized "at" text and H:mm.
            // Other days this year get "d MMM H:mm".
            return if (msg.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                val at = context.resources.getString(R.string.at_text)
                if (msg.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                    context.getString(R.string.today).lowercase(Locale.getDefault()) +
                            " $at " + SimpleDateFormat("H:mm").format(Date(ts))
                } else if (msg.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) - 1) {
                    context.getString(R.string.yesterday).lowercase(Locale.getDefault()) +
                            " $at " + SimpleDateFormat("H:mm").format(Date(ts))
                } else {
                    SimpleDateFormat("d MMM H:mm").format(Date(ts))
                }
            } else {
                SimpleDateFormat("d MMM H:mm").format(Date(ts))
            }
        }
        return SimpleDateFormat("d MMM yyyy H:mm").format(Date(ts))
    }

    fun formatTimestamp(context: Context, timestamp: Long): String {
        if (timestamp <= 0L) return ""

        val time = System.currentTimeMillis()
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        // Future timestamps and anything older than 3 hours (10_800_000 ms) go to formatDateTime.
        // Only the recent window gets relative text plus the clock time.
        if (ts > time) {
            return formatDateTime(context, ts)
        } else if (time - ts < 3 * 60 * 60 * 1000) {
            val dt = Date(ts)
            return PrettyTime().format(dt) + " (" + SimpleDateFormat("H:mm").format(dt) + ")"
        } else {
            return formatDateTime(context, ts)
        }
    }

    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(color, hsv)
        // Scales the HSV value by 0.85. The colour rebuilt from HSV is fully opaque.
        hsv[2] *= 0.85f
        return android.graphics.Color.HSVToColor(hsv)
    }

    fun formatElapsed(timestamp: Long): String {
        if (timestamp <= 0L) return ""
        val time = System.currentTimeMillis()
        val ts = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        // Future timestamps get an absolute date, because relative text is only used for past
        // times.
        if (ts > time) {
            return SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(ts))
        } else {
            val dt = Date(ts)
            return PrettyTime().format(dt)
        }
    }

    /**
     * Both inputs go through the same seconds-to-milliseconds rule. Calendar fields are compared
     * in the default time zone.
     */
    fun isSameDay(timestamp1: Long, timestamp2: Long): Boolean {
        val t1 = if (timestamp1 < 1_000_000_000_000L) timestamp1 * 1000 else timestamp1
        val t2 = if (timestamp2 < 1_000_000_000_000L) timestamp2 * 1000 else timestamp2
        val c1 = Calendar.getInstance()
        c1.time = Date(t1)
        val c2 = Calendar.getInstance()
        c2.time = Date(t2)
        return c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
    }

    fun scaleColorAlpha(color: Int, alpha: Float): Int {
        // Multiplies only the existing alpha. For example, alpha 200 with factor 0.5 gives 100.
        return android.graphics.Color.argb(
            Math.round(android.graphics.Color.alpha(color) * alpha),
            android.graphics.Color.red(color),
            android.graphics.Color.green(color),
            android.graphics.Color.blue(color)
        )
    }

    fun createTintFilter(tint: Int): PorterDuffColorFilter {
        // Tint is a signed percentage. For example, 40 gives a white overlay with alpha 40*255/100
        // = 102 drawn over the image. Zero or negative values give a black layer clipped to the
        // image.
        return if (tint > 0) {
            PorterDuffColorFilter(android.graphics.Color.argb(tint * 255 / 100, 255, 255, 255), android.graphics.PorterDuff.Mode.SRC_OVER)
        } else {
            PorterDuffColorFilter(android.graphics.Color.argb(-1 * tint * 255 / 100, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun createHttpBuilder(timeout: Int): OkHttpClient.Builder {
        // Returns the builder, not a client, so callers can add options before build(). Both
        // timeouts use the same number of seconds.
        return OkHttpClient.Builder().connectTimeout(timeout.toLong(), TimeUnit.SECONDS).readTimeout(timeout.toLong(), TimeUnit.SECONDS)
    }

    fun resetPaidStickers(context: Context) {
        val id2package: Map<Int, Int> = mapOf(17 to 1, 16 to 2, 15 to 3, 14 to 4, 13 to 5, 12 to 6, 11 to 7, 10 to 8, 4 to 9, 2 to 10)
        // The current packs are read first. Then the stored string is overwritten, and each mapped
        // id is added back.
        val pp = context.getPaidStickerPacks()

        PrefsHelper.putString(context, "paid_stickers_packs", "")
        // Ids missing from the table become 1, and toSet adds each resulting pack only once.
        pp.map{ id2package[it] ?: 1 }.toSet().forEach {
            context.addPaidStickerPack(it)
        }
    }

    fun resourceUri(resId: Int): Uri {
        return Uri.Builder().scheme("res").path(resId.toString()).build()
    }

    fun isOlderThanMillis(timestamp: Long, maxAge: Long): Boolean {
        // Uses the absolute difference, so timestamps further than maxAge in the future also
        // count. Both values are in milliseconds.
        return Math.abs(System.currentTimeMillis() - timestamp) > maxAge
    }

    fun isOlderThanSeconds(timestamp: Long, maxAge: Long): Boolean {
        // Expects a timestamp in seconds and compares it with the current epoch second.
        return Math.abs(System.currentTimeMillis() / 1000 - timestamp) > maxAge
    }

    // Splits the sequence into contiguous groups whose sums are as balanced as possible.
    fun splitSequence(sequence: IntArray, parts: Int): ArrayList<IntArray> {
        val arr = sequence
        val n = arr.size
        var k = parts

        if (k <= 0) return ArrayList<IntArray>()
        // With at least as many parts as elements, each element becomes its own group, so fewer
        // than parts groups can come back.
        if (k >= n) return arr.map { intArrayOf(it) }.toCollection(ArrayList(arr.size))
        if (n == 1) return arrayListOf(arr)

        val rawParts = computeSplitTable(arr, k)
        val dividers = ArrayList<IntArray>()
        // After decrementing, k equals the row width of the pivot table. div marks the last index
        // of the group being cut, starting from the end.
        k--
        var div = n - 1
        var i = k - 1
        while (i >= 0) {
            // div below 1 means the earlier pivots have already reached index 0, so this group
            // gets no elements.
            if (div < 1) {
                dividers.add(intArrayOf())
            } else {
                // Looks up the pivot for prefix arr[0..div] split into i+2 groups. Its successor
                // starts the current group, and the pivot becomes the new end.
                val row = (div - 1) * k + i
                val left = rawParts[row] + 1
                val size = div - left + 1
                val newDivider = IntArray(size) { arr[(left + it)] }
                dividers.add(newDivider)
                div = rawParts[row]
            }
            i--
        }

        // Whatever remains from index 0 through div forms the first group. Groups were collected
        // from last to first, so reversing restores order. For example, [1,2,3,4] with 2 parts
        // gives [[1,2,3],[4]].
        dividers.add(IntArray(div + 1) { arr[it] })
        dividers.reverse()
        return dividers
    }
}
