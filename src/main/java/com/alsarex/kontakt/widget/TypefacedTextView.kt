/*
 * Text view that, only in the layout editor's preview, loads a typeface from the font/ asset
 * folder named by its styled attribute; at run time init sets no typeface.
 */
package com.alsarex.kontakt.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.alsarex.kontakt.R

class TypefacedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {


	init {
		if (isInEditMode) {
			val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView)
			val str = styledAttributes.getString(0)
			if (str != null) {
				typeface = Typeface.createFromAsset(context.assets, "font/$str")
			}
			// Recycled whether or not a name was found.
			styledAttributes.recycle()
		}
	}
}
