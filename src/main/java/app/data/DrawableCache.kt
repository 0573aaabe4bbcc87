/*
 * Holds shared placeholder and error drawables and resolves the standard padding size.
 */
package app.data

import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.alsarex.kontakt.R

object DrawableCache {

    private var cachedWidth: Int = -1
    private var cachedHeight: Int = -1
    private var cachedPadding: Int = -1

    var placeholderDrawable: Drawable? = null
    var errorDrawable: Drawable? = null

    fun resolvePadding(resources: Resources): Int {
        // -1 marks an unset value, so the padding dimension is read from resources.
        if (cachedPadding == -1) {
            return resources.getDimensionPixelSize(R.dimen.padding_normal)
        }
        return cachedPadding
    }

}
