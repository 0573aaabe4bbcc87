package app.util2

import android.content.Context

/**
 * Reads one color attribute from the current theme and yields -1 when the attribute is undefined.
 */
fun Context.themeColor(attrRes: Int): Int {
    // This is the returned value from Theme.obtainStyeldAttributes.
    // It's returned inside a TypedArray
    val attrs = intArrayOf(attrRes)
    val typedArray = theme.obtainStyledAttributes(attrs)
    // extracting the results
    val color = typedArray.getColor(0, -1)
    // let your typedArray know it can be recycled
    typedArray.recycle()
    return color
}
