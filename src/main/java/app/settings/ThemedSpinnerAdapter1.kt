/*
 * An ArrayAdapter over a string array, using the spinner_field_item layout. It colors the text of
 * the closed spinner with the theme's mainTextColor, falling back to getSelectedColor when the
 * theme lacks it.
 */
package app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R

class ThemedSpinnerAdapter1(private val themeContext: Context, items: Array<String>) : ArrayAdapter<String>(themeContext, R.layout.spinner_field_item, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            // Set the text color for spinner items
            val a = themeContext.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor))
            (view as? TextView)?.setTextColor(a.getColor(0, themeContext.getSelectedColor()))
            // Frees the TypedArray once the color is read. A root view that is not a TextView
            // keeps its color.
            a.recycle()

            return view
        }
}
