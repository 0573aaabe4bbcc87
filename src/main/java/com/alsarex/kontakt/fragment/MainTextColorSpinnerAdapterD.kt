/*
 * Spinner adapter that sets the text color of each closed row from the theme's mainTextColor
 * attribute, falling back to the ThemeUtils default color.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.navigation.ThemeUtils

class MainTextColorSpinnerAdapterD(private val context: Context, items: Array<String>, context1: Context, textViewResourceId: Int, objects: Array<String>) : ArrayAdapter<String>(context1, textViewResourceId, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val attrs = intArrayOf(R.attr.mainTextColor)
        // Reads the attribute through context, not through context1, which the ArrayAdapter uses.
        val ta = this.context.theme.obtainStyledAttributes(attrs)
        if (v is TextView) {
            v.setTextColor(ta.getColor(0, ThemeUtils.getDefaultColor(this.context)))
        }
        // Released after every call, whatever type of view the row is.
        ta.recycle()
        return v
    }
}
