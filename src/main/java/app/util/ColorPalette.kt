package app.util

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R

/**
 * Colours offered by the colour pickers (resource ids) and the avatar gradients (colour values).
 */
object ColorPalette {
    private val mainColors = intArrayOf(
            R.color.blue_500, R.color.red_500, R.color.orange_500, R.color.yellow_600, R.color.green_300,
            R.color.teal_500, R.color.purple_300, R.color.pink_300, R.color.brown_300, R.color.blue_grey_500)

    private val shades = mapOf(
            R.color.blue_500 to intArrayOf(R.color.blue_200, R.color.blue_300, R.color.blue_500, R.color.blue_800),
            R.color.red_500 to intArrayOf(R.color.red_300, R.color.red_500),
            R.color.blue_grey_500 to intArrayOf(R.color.grey_500, R.color.blue_grey_500, R.color.grey_700, R.color.grey_900))

    private val avatarGradients = listOf(
            listOf(0xFF64B5F6.toInt(), 0xFF1565C0.toInt()),
            listOf(0xFFE57373.toInt(), 0xFFD32F2F.toInt()),
            listOf(0xFF81C784.toInt(), 0xFF388E3C.toInt()),
            listOf(0xFFFFB74D.toInt(), 0xFFF57C00.toInt()),
            listOf(0xFFBA68C8.toInt(), 0xFF7B1FA2.toInt()),
            listOf(0xFF4DB6AC.toInt(), 0xFF00796B.toInt()),
            listOf(0xFFF06292.toInt(), 0xFFC2185B.toInt()))

    /**
     * Resource ids of the main colours.
     */
    fun getPalette(context: Context): IntArray = mainColors

    /**
     * Resource ids of the shades of the main colour whose value is [paletteKey]; empty when no
     * main colour has that value.
     */
    fun getColors(context: Context, paletteKey: Int): IntArray {
        val main = mainColors.firstOrNull { ContextCompat.getColor(context, it) == paletteKey } ?: return IntArray(0)
        return shades[main] ?: intArrayOf(main)
    }

    fun getColorCount(context: Context, paletteKey: Int): Int = getColors(context, paletteKey).size

    fun getOpacity(color: Int): Int = when (Color.alpha(color)) {
        255 -> PixelFormat.OPAQUE
        0 -> PixelFormat.TRANSPARENT
        else -> PixelFormat.TRANSLUCENT
    }

    /**
     * The same name always gets the same two gradient colours.
     */
    fun colorsFor(name: String): List<Int> = avatarGradients[Math.floorMod(name.hashCode(), avatarGradients.size)]
}
